package com.solritia.commons;

import java.util.Objects;

/**
 * A key of a {@link TypedMap}: keys with equal values are the same key, whatever the type they
 * are for.
 */
@Deprecated
public class TypedKey<T, K> {
	private final K key;

	public TypedKey(K key) {
		this.key = key;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TypedKey && Objects.equals(key, ((TypedKey<?, ?>) o).key);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(key);
	}
}
