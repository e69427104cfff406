package com.solritia.derbypro.core;

import java.util.Locale;

/**
 * The locales the language bundle has texts for.
 */
public enum SupportedLocale {
	ENGLISH_UNITED_STATES(Locale.US);

	private final Locale locale;

	private SupportedLocale(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}
}
