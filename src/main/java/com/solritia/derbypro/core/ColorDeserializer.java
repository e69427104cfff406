/*
 * Jackson calls this for Color values; it reads the whole JSON object as a tree and builds the
 * colour from four numeric fields.
 */
package com.solritia.derbypro.core;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import javafx.scene.paint.Color;

/**
 * Reads the red, green, blue and opacity that {@link ColorMixIn} writes.
 */
class ColorDeserializer extends JsonDeserializer<Color> {

	@Override
	public Color deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
			throws IOException {
		JsonNode node = jsonParser.getCodec().readTree(jsonParser);

		// A missing field makes get return null and this throw NullPointerException; each value
		// must be within 0 to 1 or the Color constructor throws IllegalArgumentException.
		return new Color(node.get("red").asDouble(), node.get("green").asDouble(), node.get("blue").asDouble(),
				node.get("opacity").asDouble());
	}
}
