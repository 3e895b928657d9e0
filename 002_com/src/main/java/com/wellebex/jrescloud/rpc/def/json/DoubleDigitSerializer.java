/*
 * Jackson serializer for Double fields marked with @SerializeDoubleDigit that writes each value
 * rounded half-up to exactly digit decimal places. The double first goes through DecimalFormat
 * with Locale.ROOT symbols, giving a plain decimal string with up to 20 fraction digits and no
 * grouping. That string is parsed into a BigDecimal, rounded and written as a number token.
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
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * double类型精度注解序列化类
 */
public class DoubleDigitSerializer extends StdSerializer<Double> implements ContextualSerializer{

	private static final long serialVersionUID = 3634967508388417640L;

	/**
	 * 精度位数
	 */
	private int digit;
	
	protected DoubleDigitSerializer() {
		super(Double.class);
	}

	protected DoubleDigitSerializer(int digit) {
		super(Double.class);
		this.digit = digit;
	}

	/* (non-Javadoc)
	 * @see com.fasterxml.jackson.databind.ser.ContextualSerializer#createContextual(com.fasterxml.jackson.databind.SerializerProvider, com.fasterxml.jackson.databind.BeanProperty)
	 */
	@Override
	public JsonSerializer<?> createContextual(SerializerProvider prov, BeanProperty property)
			throws JsonMappingException {
		SerializeDoubleDigit d =null;
		if(null!=property){
			d=property.getAnnotation(SerializeDoubleDigit.class);
		}
		// Without the annotation digit stays 0 and values are written as whole numbers.
		int i=0;
		if(null !=d){
			i=d.digit();
		}
		return new DoubleDigitSerializer(i);
	}

	/* (non-Javadoc)
	 * @see com.fasterxml.jackson.databind.ser.std.StdSerializer#serialize(java.lang.Object, com.fasterxml.jackson.core.JsonGenerator, com.fasterxml.jackson.databind.SerializerProvider)
	 */
	@Override
	public void serialize(Double value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		if(value==null){
			gen.writeNull();
			return;
		}
		else{
			// Locale.ROOT fixes '.' as the decimal separator, so the text BigDecimal parses does
			// not depend on the default locale.
			DecimalFormat decimalFormat = new DecimalFormat("####################.####################", DecimalFormatSymbols.getInstance(Locale.ROOT));
			BigDecimal bg=new BigDecimal(decimalFormat.format(value));
			// Unlike BigDecimalDigitSerializer, trailing zeros are kept: with digit 2, 1.5 is
			// written as 1.50, and with digit 0, 2.5 is written as 3.
			bg=bg.setScale(digit, RoundingMode.HALF_UP);
			gen.writeNumber(bg.toPlainString());
		}
		
	}

   
}
