// Stand-in for Guava's Multimap, under the name the app's code uses: each key maps to a list of
// values.
package com.a.a.b;

import java.util.Collection;

public interface l<K, V> {

    /**
     * put: adds a value to the key's values.
     */
    void a(K key, V value);

    /**
     * get: the key's values, empty (not null) when there are none.
     */
    Collection<V> b(K key);

    /**
     * values: every value of every key, as a view; removing from it removes from the map.
     */
    Collection<V> e();
}
