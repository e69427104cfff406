/*
 * Parses dotted text into integer parts once, at construction, and compares versions numerically
 * part by part; toString gives back the trimmed text, not a normalized form.
 */
package com.solritia.commons.clientportal;

import java.util.Arrays;

/**
 * A dotted version number such as 1.2.10, compared part by part.
 */
public class Version {
	private final String text;
	private final int[] parts;

	public Version(String text) throws VersionParseException {
		this.text = text.trim();
		try {
			// A non-numeric or empty part, as in "1.a" or "1..2", or blank text makes parseInt
			// fail; split drops a trailing dot, so "1.2." parses.
			parts = Arrays.stream(this.text.split("\\.")).mapToInt(Integer::parseInt).toArray();
		} catch (NumberFormatException e) {
			throw new VersionParseException("Not a version: " + text);
		}
	}

	/**
	 * Missing parts count as 0, so 1.2 equals 1.2.0.
	 */
	public boolean isGreaterThan(Version version) {
		for (int i = 0; i < Math.max(parts.length, version.parts.length); i++) {
			int mine = i < parts.length ? parts[i] : 0;
			int theirs = i < version.parts.length ? version.parts[i] : 0;
			// For 1.10 against 1.9 the second parts 10 and 9 differ, so 1.10 is greater, unlike a
			// text compare.
			if (mine != theirs) {
				return mine > theirs;
			}
		}
		// All parts equal, as for 1.2 and 1.2.0, means not greater.
		return false;
	}

	@Override
	public String toString() {
		return text;
	}

	public static class VersionParseException extends Exception {
		private static final long serialVersionUID = 1L;

		public VersionParseException(String message) {
			super(message);
		}
	}
}
