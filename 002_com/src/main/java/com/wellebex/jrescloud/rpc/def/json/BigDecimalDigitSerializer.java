/*
 * Jackson serializer that writes a BigDecimal field rounded to the scale set by
 * @SerializeBigDecimalDigit. createContextual reads the property's annotation into a per-property
 * instance, with digit 0 when it is absent. serialize rounds half-up only when the value has more
 * fraction digits than digit, strips trailing zeros and writes the plain string as a number token.
 */
package com.wellebex.jrescloud.rpc.def.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * BigDecimal序列化
 */
public class BigDecimalDigitSerializer extends StdSerializer<BigDecimal> implements ContextualSerializer {

	private static final long serialVersionUID = -925389743211877110L;
	
	/**
	 * Fraction digits to keep; instances built without an annotation use 0, which rounds to whole
	 * numbers.
	 */
	private int digit;
	
	protected BigDecimalDigitSerializer() {
		super(BigDecimal.class);
	}

	protected BigDecimalDigitSerializer(int digit) {
		super(BigDecimal.class);
		this.digit = digit;
	}

	/* (non-Javadoc)
	 * @see com.fasterxml.jackson.databind.ser.ContextualSerializer#createContextual(com.fasterxml.jackson.databind.SerializerProvider, com.fasterxml.jackson.databind.BeanProperty)
	 */
	@Override
	public JsonSerializer<?> createContextual(SerializerProvider prov, BeanProperty property)
			throws JsonMappingException {
		SerializeBigDecimalDigit d =null;
		if(null!=property){
			d=property.getAnnotation(SerializeBigDecimalDigit.class);
		}
		int i=0;
		if(null !=d){
			i=d.digit();
		}
		return new BigDecimalDigitSerializer(i);
	}

	/* (non-Javadoc)
	 * @see com.fasterxml.jackson.databind.ser.std.StdSerializer#serialize(java.lang.Object, com.fasterxml.jackson.core.JsonGenerator, com.fasterxml.jackson.databind.SerializerProvider)
	 */
	@Override
	public void serialize(BigDecimal value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		if(value==null){
			gen.writeNull();
			return;
		}
		// With digit 2, 3.14159 is written as 3.14, 2.500 as 2.5 and 1.005 as 1.01.
		if(value.scale()<=digit){
			// toPlainString undoes the exponent form that stripping can produce, so 100, stripped
			// to 1E+2, is still written as 100.
			gen.writeNumber((value.stripTrailingZeros().toPlainString()));
		}else{
			gen.writeNumber((value.setScale(digit, RoundingMode.HALF_UP).stripTrailingZeros()).toPlainString());
		}
	}

   
}
