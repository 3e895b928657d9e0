/*
 * Jackson serializer that writes a Double as a plain number token formatted by DecimalFormat with
 * Locale.ROOT symbols: no grouping, at most 20 fraction digits and no trailing zeros, so 1.50 is
 * written as 1.5 and 2.0 as 2.
 */
package com.wellebex.jrescloud.rpc.def.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 *  double类型序列化
 *  使用DecimalFormat格式化double值后以数值形式输出
 */
public class DoubleJsonSerializer extends JsonSerializer<Double>{

	@Override
	public void serialize(Double value, JsonGenerator gen,
			SerializerProvider serializers) throws IOException,
			JsonProcessingException {
		 // A new format is made on each call because DecimalFormat is not thread-safe, so one
		 // shared instance could not serve concurrent serializations.
		 DecimalFormat decimalFormat = new DecimalFormat("####################.####################", DecimalFormatSymbols.getInstance(Locale.ROOT));
	     String text = (value == null ? null :decimalFormat.format(value));
	     if (text != null) {
	         gen.writeNumber(text);
	     }
	}
}
