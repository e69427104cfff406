/*
 * Provides a button that shows a font property as text and opens the font selector dialog when
 * clicked, storing whatever font the dialog returns. The button text and its tooltip are both
 * derived from that one property, so the display follows every change to it.
 */
package com.solritia.commons.ui.gui.javafx;

import com.solritia.commons.ShouldNeverHappenException;

import java.io.IOException;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Font;

/**
 * A UI component that allows the user to select a
 * {@link #chosenFontProperty() font}  with the help
 * {@link FontSelectorDialogController#showFontSelectorDialog(Font, javafx.stage.Window) font selector dialog}.
 */
public class FontSelector extends Button {
	private ObjectProperty<Font> chosenFontProperty = new SimpleObjectProperty<>();
	
	/**
	 * Creates a new FontSelector.
	 */
	public FontSelector() {
		super();
		Tooltip tooltip = new Tooltip();
		// The tooltip is drawn in the chosen font itself and repeats the button text.
		tooltip.fontProperty().bind(chosenFontProperty);
		tooltip.textProperty().bind(textProperty());
		setTooltip(tooltip);
		// A null font gives empty text; otherwise the text is the name and size joined by a colon.
		textProperty().bind(Bindings.createStringBinding(() -> {
			if (chosenFontProperty.get() == null) {
				return "";
			}
			return (chosenFontProperty.get().getName() + ":" + chosenFontProperty.get().getSize());
		}, chosenFontProperty));
		setOnAction(event -> {
			Font font = null;
			try {
				font = FontSelectorDialogController.showFontSelectorDialog(chosenFontProperty.get(), getScene().getWindow());
			}catch (IOException e) {
				// The action handler cannot throw checked exceptions, so the dialog loading
				// failure is rethrown unchecked.
				throw new ShouldNeverHappenException(e);
			}
			// On cancel the dialog returns the current font, so the property keeps its value.
			chosenFontProperty.set(font);
		});
	}
	
	public ObjectProperty<Font> chosenFontProperty() {
		return chosenFontProperty;
	}
	public Font getChosenFont() {
		return chosenFontProperty.get();
	}
	public void setChosenFont(Font font) {
		chosenFontProperty.set(font);
	}
}
