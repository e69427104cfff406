/*
 * Jackson mix-in for a color type. It writes and reads only red, green, blue and opacity under
 * those names, and leaves out the derived hue, saturation, brightness and opaque flag.
 */
package com.solritia.derbypro.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

interface ColorMixIn {

	@JsonProperty("red")
	double getRed();

	@JsonProperty("green")
	double getGreen();

	@JsonProperty("blue")
	double getBlue();

	@JsonProperty("opacity")
	double getOpacity();

	@JsonIgnore
	double getHue();

	@JsonIgnore
	double getSaturation();

	@JsonIgnore
	double getBrightness();

	@JsonIgnore
	boolean isOpaque();
	
}
