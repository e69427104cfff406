package com.solritia.derbypro.core;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

/**
 * Rebuilds a JavaFX Font from a JSON object whose family, bold, italic and size fields use the key
 * names in FontSerializer's constants. The booleans choose BOLD or NORMAL weight and ITALIC or
 * REGULAR posture.
 */
class FontDeserializer extends JsonDeserializer<Font> {

	@Override
	public Font deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
			throws IOException {
		JsonNode node = jsonParser.getCodec().readTree(jsonParser);

		// Size is read as an int, so a stored 12.5 comes back as a 12-point font.
		return Font.font(node.get(FontSerializer.FAMILY).asText(),
				node.get(FontSerializer.BOLD).asBoolean() ? FontWeight.BOLD : FontWeight.NORMAL,
				node.get(FontSerializer.ITALIC).asBoolean() ? FontPosture.ITALIC : FontPosture.REGULAR,
				node.get(FontSerializer.SIZE).asInt());
	}
}
