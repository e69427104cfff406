/*
 * Stand-in for the dfalex library (com.nobigsoftware.dfalex), which no registry serves here: only
 * what the timer parsers call.
 */
package com.nobigsoftware.dfalex;

/**
 * A range of characters, first to last inclusive.
 */
public final class CharRange {
	public static final CharRange ALL = new CharRange(Character.MIN_VALUE, Character.MAX_VALUE);

	private final char first;
	private final char last;

	private CharRange(char first, char last) {
		this.first = first;
		this.last = last;
	}

	boolean contains(char c) {
		return c >= first && c <= last;
	}
}
