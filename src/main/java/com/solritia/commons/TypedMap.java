/*
 * A thin wrapper over a HashMap keyed by TypedKey; keySet returns the map's own key view, so
 * removals through it remove entries.
 */
package com.solritia.commons;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Deprecated
public class TypedMap<K, T> {
    private final Map<TypedKey<T, K>, T> map = new HashMap<TypedKey<T, K>, T>();

    public void put(TypedKey<T, K> key, T property) {
        map.put(key, property);
    }

    public T get(TypedKey<T, K> key) {
        return map.get(key);
    }

    public Set<TypedKey<T, K>> keySet() {
        return map.keySet();
    }
}
