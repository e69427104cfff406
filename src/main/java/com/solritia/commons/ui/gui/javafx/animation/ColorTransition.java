/*
 * A JavaFX Transition that, on each frame, sets the given paint property to a blend of the two
 * colours; its cycle duration follows the duration property, 400 ms until changed.
 */
package com.solritia.commons.ui.gui.javafx.animation;

import javafx.animation.Transition;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.Duration;

/**
 * Fades the colour property from fromColor to toColor over duration.
 */
public class ColorTransition extends Transition {
	/**
	 * invalidated runs on each later change, keeping the cycle duration in step; the initial value
	 * fires nothing, so the constructor copies it once.
	 */
	private final ObjectProperty<Duration> duration = new SimpleObjectProperty<Duration>(Duration.millis(400)) {
		@Override
		protected void invalidated() {
			setCycleDuration(get());
		}
	};
	private ObjectProperty<Paint> colorProperty;
	/**
	 * Both ends start black, so leaving one unset fades to or from black.
	 */
	private Color fromColor = Color.BLACK;
	private Color toColor = Color.BLACK;

	public ColorTransition() {
		setCycleDuration(duration.get());
	}

	@Override
	protected void interpolate(double fraction) {
		// colorProperty must be set before playing or this throws NullPointerException; fraction 0
		// gives fromColor, 1 gives toColor, 0.5 the midpoint of each channel.
		colorProperty.set(fromColor.interpolate(toColor, fraction));
	}

	public ObjectProperty<Duration> durationProperty() {
		return duration;
	}

	public void setColorProperty(ObjectProperty<Paint> colorProperty) {
		this.colorProperty = colorProperty;
	}

	public void setFromColor(Color fromColor) {
		this.fromColor = fromColor;
	}

	public void setToColor(Color toColor) {
		this.toColor = toColor;
	}
}
