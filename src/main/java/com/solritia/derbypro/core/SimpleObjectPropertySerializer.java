/*
 * Writes a SimpleObjectProperty as its wrapped value alone, so the JSON carries no trace of the
 * property wrapper.
 */
package com.solritia.derbypro.core;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import javafx.beans.property.SimpleObjectProperty;

@SuppressWarnings("rawtypes")
class SimpleObjectPropertySerializer extends JsonSerializer<SimpleObjectProperty> {

	@Override
	public void serialize(SimpleObjectProperty value, JsonGenerator gen, SerializerProvider serializers)
			throws IOException {
		// Jackson picks the serializer for the value's runtime type, and a null value is written
		// as JSON null.
		gen.writeObject(value.get());
	}

}
