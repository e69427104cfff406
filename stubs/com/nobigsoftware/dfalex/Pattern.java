/*
 * Stand-in for the dfalex library (com.nobigsoftware.dfalex), which no registry serves here: only
 * what the timer parsers call.
 */
package com.nobigsoftware.dfalex;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of parts, each a literal character or a {@link CharRange} repeated zero or more times.
 */
public class Pattern {
	final List<Object> parts;

	private Pattern(List<Object> parts) {
		this.parts = parts;
	}

	public static Pattern maybeRepeat(CharRange range) {
		List<Object> parts = new ArrayList<>();
		parts.add(range);
		return new Pattern(parts);
	}

	public Pattern then(String text) {
		List<Object> parts = new ArrayList<>(this.parts);
		for (char c : text.toCharArray()) {
			parts.add(c);
		}
		return new Pattern(parts);
	}
}
