/*
 * Jackson deserializer for Double that parses the token text with Double.parseDouble, returning
 * null for empty text; text that does not parse is logged and the NumberFormatException rethrown.
 */
package com.wellebex.jrescloud.rpc.def.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  deserialize double类型反序列化
 *  空字符串返回null
 */
public class DoubleJsonDeserializer extends JsonDeserializer<Double>{
	private static final Logger log = LoggerFactory.getLogger(DoubleJsonDeserializer.class);
	
	@Override
	public Double deserialize(JsonParser p, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		String value =p.getText();
	    try {
	    	// parseDouble also accepts exponent forms, so "1e3" reads as 1000.0.
	    	return value == null || value.length() == 0 ? null : Double.parseDouble(value);
	    } catch (NumberFormatException e) {
			log.warn("Failed to convert string {} to double type",value,e);
			throw e;
		}
	}
}
