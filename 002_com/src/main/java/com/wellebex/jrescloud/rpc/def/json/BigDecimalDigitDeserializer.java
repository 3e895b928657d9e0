/*
 * Jackson deserializer that rounds a BigDecimal field to the scale set by
 * @DeserializeBigDecimalDigit. createContextual builds a per-property instance carrying the
 * annotation's digit. deserialize then parses the token text, rounds half-up only when the text
 * has more fraction digits than digit, and strips trailing zeros in both cases.
 */
package com.wellebex.jrescloud.rpc.def.json;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigDecimalDigitDeserializer extends StdDeserializer<BigDecimal> implements ContextualDeserializer {

	private static final Logger log = LoggerFactory.getLogger(BigDecimalDigitDeserializer.class);
	
	private static final long serialVersionUID = 6330716142471946570L;
	
	/**
	 * Maximum number of fraction digits kept; it is 0 when there is no annotation, so such values
	 * are rounded to integers.
	 */
	private int digit;
	
	protected BigDecimalDigitDeserializer() {
		super(BigDecimal.class);
	}
	
	protected BigDecimalDigitDeserializer(int digit) {
		super(BigDecimal.class);
		this.digit = digit;
	}
	
	@Override
	public BigDecimal deserialize(JsonParser p, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		String value =p.getText();
		// Empty text yields null instead of a parse error.
		if(StringUtils.isEmpty(value)){
			return null;
		}
		try {
			BigDecimal bigDecimal=new BigDecimal(value);
			    // With digit 2, "1.20" (scale 2) becomes 1.2, while "1.505" (scale 3) rounds to
			    // 1.51. Stripping can make the scale negative, e.g. "100" becomes 1E+2, with the
			    // same numeric value.
			    if(bigDecimal.scale()<=digit){
			    	return (bigDecimal.stripTrailingZeros());
			    }else{
			       bigDecimal=bigDecimal.setScale(digit, RoundingMode.HALF_UP).stripTrailingZeros();
			       return bigDecimal;
			    }
		} catch (Exception e) {
			log.warn("Not a valid BigDecimal value {}", value);
			// The NumberFormatException is logged with the offending text and rethrown to Jackson.
			throw e;
		}
	}

	/* (non-Javadoc)
	 * @see com.fasterxml.jackson.databind.deser.ContextualDeserializer#createContextual(com.fasterxml.jackson.databind.DeserializationContext, com.fasterxml.jackson.databind.BeanProperty)
	 */
	@Override
	public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property)
			throws JsonMappingException {
		DeserializeBigDecimalDigit d =null;
		if(null!=property){
			d=property.getAnnotation(DeserializeBigDecimalDigit.class);
		}
		// A null property, as for a root value, is treated like a missing annotation.
		int i=0;
		if(null !=d){
			i=d.digit();
		}
		return new BigDecimalDigitDeserializer(i);
	}

}
