package com.solritia.derbypro.core;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import javafx.beans.property.SimpleObjectProperty;

@SuppressWarnings("rawtypes")
class SimpleObjectPropertyDeserializer extends JsonDeserializer<SimpleObjectProperty> {

	/**
	 * Reads no tokens. It wraps whatever the parser reports as its current value in a new
	 * property.
	 */
	@Override
	public SimpleObjectProperty deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
		return new SimpleObjectProperty(jsonParser.getCurrentValue());
	}

}
