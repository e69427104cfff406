/*
 * Stand-in for the dfalex library (com.nobigsoftware.dfalex), which no registry serves here: only
 * what the timer parsers call.
 */
package com.nobigsoftware.dfalex;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects patterns with the result each one matches to.
 */
public class DfaBuilder<M> {
	private final List<Pattern> patterns = new ArrayList<>();
	private final List<M> matches = new ArrayList<>();

	public void addPattern(Pattern pattern, M match) {
		patterns.add(pattern);
		matches.add(match);
	}

	/**
	 * The start state. Where two patterns end at the same character, the one added first wins.
	 */
	public DfaState<M> build(Object ambiguityResolver) {
		return new DfaState<>(new ArrayList<>(patterns), new ArrayList<>(matches), null);
	}
}
