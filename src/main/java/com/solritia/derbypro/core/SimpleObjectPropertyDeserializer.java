package com.solritia.derbypro.core;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;

import javafx.beans.property.SimpleObjectProperty;

@SuppressWarnings("rawtypes")
class SimpleObjectPropertyDeserializer extends JsonDeserializer<SimpleObjectProperty> implements ContextualDeserializer {

	/**
	 * The type of the wrapped value, as the property being read declares it.
	 */
	private final JavaType valueType;

	SimpleObjectPropertyDeserializer() {
		this(TypeFactory.unknownType());
	}

	private SimpleObjectPropertyDeserializer(JavaType valueType) {
		this.valueType = valueType;
	}

	@Override
	public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
		JavaType type = ctxt.getContextualType();
		return type == null ? this : new SimpleObjectPropertyDeserializer(type.containedTypeOrUnknown(0));
	}

	/**
	 * Reads the value the serializer wrote, which is the wrapped value alone, and wraps it in a new
	 * property.
	 */
	@Override
	public SimpleObjectProperty deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
		return new SimpleObjectProperty(ctxt.readValue(jsonParser, valueType));
	}

}
