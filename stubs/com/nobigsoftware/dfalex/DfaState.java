/*
 * Stand-in for the dfalex library (com.nobigsoftware.dfalex), which no registry serves here: only
 * what the timer parsers call.
 */
package com.nobigsoftware.dfalex;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A state of the automaton: for each pattern, the positions in it that the characters so far can
 * have reached. States are made as they are first reached and kept, so each is made once.
 */
public class DfaState<M> {
	private final List<Pattern> patterns;
	private final List<M> matches;
	/** one bit set a pattern: bit i set when its first i parts can have been read */
	private final BitSet[] positions;
	private final Map<Character, DfaState<M>> next = new HashMap<>();
	private final Map<String, DfaState<M>> known;
	private final M match;

	DfaState(List<Pattern> patterns, List<M> matches, BitSet[] positions) {
		this.patterns = patterns;
		this.matches = matches;
		this.known = new HashMap<>();
		if (positions == null) {
			positions = new BitSet[patterns.size()];
			for (int i = 0; i < positions.length; i++) {
				positions[i] = new BitSet();
				positions[i].set(0);
			}
		}
		this.positions = positions;
		this.match = close();
	}

	private DfaState(DfaState<M> from, BitSet[] positions) {
		this.patterns = from.patterns;
		this.matches = from.matches;
		this.known = from.known;
		this.positions = positions;
		this.match = close();
	}

	/**
	 * Adds the positions past optional repeats, and returns the first pattern read to its end.
	 */
	private M close() {
		M found = null;
		for (int p = patterns.size() - 1; p >= 0; p--) {
			List<Object> parts = patterns.get(p).parts;
			for (int i = 0; i < parts.size(); i++) {
				if (positions[p].get(i) && parts.get(i) instanceof CharRange) {
					positions[p].set(i + 1);
				}
			}
			if (positions[p].get(parts.size())) {
				found = matches.get(p);
			}
		}
		return found;
	}

	public DfaState<M> getNextState(char c) {
		DfaState<M> state = next.get(c);
		if (state != null) {
			return state;
		}
		BitSet[] nextPositions = new BitSet[patterns.size()];
		for (int p = 0; p < patterns.size(); p++) {
			List<Object> parts = patterns.get(p).parts;
			nextPositions[p] = new BitSet();
			for (int i = positions[p].nextSetBit(0); i >= 0 && i < parts.size(); i = positions[p].nextSetBit(i + 1)) {
				Object part = parts.get(i);
				if (part instanceof CharRange && ((CharRange) part).contains(c)) {
					nextPositions[p].set(i);
				} else if (part instanceof Character && (Character) part == c) {
					nextPositions[p].set(i + 1);
				}
			}
		}
		state = known.computeIfAbsent(toKey(nextPositions), k -> new DfaState<>(this, nextPositions));
		next.put(c, state);
		return state;
	}

	public M getMatch() {
		return match;
	}

	private static String toKey(BitSet[] positions) {
		StringBuilder sb = new StringBuilder();
		for (BitSet bitSet : positions) {
			sb.append(bitSet).append(';');
		}
		return sb.toString();
	}
}
