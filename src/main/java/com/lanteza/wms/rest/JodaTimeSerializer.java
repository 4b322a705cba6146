/*
 * Jackson serializer that writes each Joda DateTime as a string formatted with one fixed pattern.
 */
package com.lanteza.wms.rest;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class JodaTimeSerializer extends JsonSerializer<DateTime>
{ 
	/**
	 * Joda formatters are immutable and thread-safe, so one static instance serves every
	 * concurrent serialization.
	 */
	private static DateTimeFormatter formatter = DateTimeFormat.forPattern(Utils.replace("", 126 + 24)); 

	@Override
	public void serialize(DateTime value, JsonGenerator gen, SerializerProvider provider) throws IOException, JsonProcessingException { 
		gen.writeObject(formatter.print(value)); 
	} 
}
