/*
 * Jackson deserializer for Double fields marked with @DeserializeDoubleDigit that rounds each
 * value half-up to a fixed number of decimal places. createContextual reads the property's
 * declared type and annotation into a per-property instance. deserialize parses the token text as
 * a BigDecimal, rounds it, then converts to double, so rounding is applied to the decimal text.
 * Empty text becomes 0.0 when the declared type is the primitive double and null otherwise.
 */
package com.wellebex.jrescloud.rpc.def.json;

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

public class DoubleDigitDeserializer extends StdDeserializer<Double> implements ContextualDeserializer{

	private static final Logger log = LoggerFactory.getLogger(DoubleDigitDeserializer.class);
	
	
	private static final long serialVersionUID = 3634967508388417640L;

	/**
	 * 精度位数
	 */
	private int digit;
	
	/**
	 * 基础类型标识 
	 * 
	 *   true primary类型（int long 等默认值都是0的基本类型），返回0
	 *   Double Float默认值是null，返回null
	 */
	private boolean isPrimitive;
	
	protected DoubleDigitDeserializer() {
		super(Double.class);
	}
	
	protected DoubleDigitDeserializer(int digit,boolean isPrimitive) {
		super(Double.class);
		this.digit = digit;
		this.isPrimitive=isPrimitive;
	}
	

 
	/* (non-Javadoc)
	 * @see com.fasterxml.jackson.databind.deser.std.StdDeserializer#deserialize(com.fasterxml.jackson.core.JsonParser, com.fasterxml.jackson.databind.DeserializationContext)
	 */
	@Override
	public Double deserialize(JsonParser jsonParser,
			DeserializationContext deserializationContext) throws IOException,
			JsonProcessingException {
		
	    String value =jsonParser.getText();
	    // A null or empty token text never reaches BigDecimal parsing.
	    if(value == null || value.length() == 0) {
	    	if(isPrimitive){
	    		return Double.valueOf(0.0);
	    	}else{
	    	    return null;
	    	}
	    }
	    try {
	    	BigDecimal decimal=new BigDecimal(value);
	        // Trailing zeros are added or removed to reach exactly digit places: with digit 2,
	        // "2.675" gives 2.68 and "3" gives 3.00, returned as 3.0.
	        decimal=decimal.setScale(digit, RoundingMode.HALF_UP);
	    	return decimal.doubleValue();
	    } catch (NumberFormatException e) {
			log.warn("Failed to convert string {} to double type",value,e);
			// The parse failure is logged with its text and rethrown unchanged.
			throw e;
		}
	}

	/* (non-Javadoc)
	 * @see com.fasterxml.jackson.databind.deser.ContextualDeserializer#createContextual(com.fasterxml.jackson.databind.DeserializationContext, com.fasterxml.jackson.databind.BeanProperty)
	 */
	@Override
	public JsonDeserializer<?> createContextual(
			DeserializationContext deserializationContext, BeanProperty beanProperty)
			throws JsonMappingException {
		DeserializeDoubleDigit d =null;
		boolean isPrimitiveType=false;
		if(null!=beanProperty){
			try{
				// If the property type cannot be read, the field is treated as boxed, so empty
				// text gives null.
				isPrimitiveType=beanProperty.getType().isPrimitive();
			}catch(Exception e){
				isPrimitiveType=false;
			}
			d=beanProperty.getAnnotation(DeserializeDoubleDigit.class);
		}
		int i=0;
		// Only a positive digit is used; 0 or a negative value leaves rounding at whole numbers.
		if(null !=d && d.digit()>0){
			i=d.digit();
		}
		
	    return new DoubleDigitDeserializer(i,isPrimitiveType);
	}

}
