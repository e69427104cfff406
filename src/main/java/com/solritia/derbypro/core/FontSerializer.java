/*
 * Writes a JavaFX Font as a JSON object with its family, a bold flag, an italic flag and its size.
 * Bold and italic are not read from the font directly but inferred from substrings of its style
 * name.
 */
package com.solritia.derbypro.core;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

class FontSerializer extends JsonSerializer<Font> {
	final static String FAMILY = "family";
	final static String BOLD = "bold";
	final static String ITALIC = "italic";
	final static String SIZE = "size";

	@Override
	public void serialize(Font font, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
			throws IOException {
		jsonGenerator.writeStartObject();
		jsonGenerator.writeStringField(FAMILY, font.getFamily());

		// WARNING: if custom font styles are used, this will not work
		String style = font.getStyle();
		FontWeight fontWeight = FontWeight.NORMAL;
		// The match is case-sensitive: a style of "Bold Italic" sets both flags true, while
		// "Regular" or "bold" leaves bold false.
		if (style.contains("Bold")) {
			fontWeight = FontWeight.BOLD;
		}
		jsonGenerator.writeBooleanField(BOLD, fontWeight == FontWeight.BOLD);

		FontPosture fontPosture = FontPosture.REGULAR;
		if (style.contains("Italic")) {
			fontPosture = FontPosture.ITALIC;
		}
		jsonGenerator.writeBooleanField(ITALIC, fontPosture == FontPosture.ITALIC);

		// The size is written as a double, for example 12.0 for a 12-point font.
		jsonGenerator.writeNumberField(SIZE, font.getSize());

		jsonGenerator.writeEndObject();
	}

}
