// Stand-in for Guava's ArrayListMultimap, under the name the app's code uses; built on java.util.
package com.a.a.b;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Each key's values are kept in the order they were put.
 */
public class j<K, V> implements l<K, V> {

    private final Map<K, List<V>> map = new HashMap<K, List<V>>();

    /**
     * create
     */
    public static <K, V> j<K, V> p() {
        return new j<K, V>();
    }

    @Override
    public void a(K key, V value) {
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<V>();
            map.put(key, values);
        }
        values.add(value);
    }

    @Override
    public Collection<V> b(K key) {
        List<V> values = map.get(key);
        return (values == null) ? Collections.<V>emptyList() : values;
    }

    @Override
    public Collection<V> e() {
        return new AbstractCollection<V>() {
            @Override
            public Iterator<V> iterator() {
                final Iterator<List<V>> lists = map.values().iterator();
                return new Iterator<V>() {
                    private Iterator<V> values = Collections.<V>emptyList().iterator();
                    private Iterator<V> lastValues;

                    @Override
                    public boolean hasNext() {
                        while (!values.hasNext() && lists.hasNext()) {
                            values = lists.next().iterator();
                        }
                        return values.hasNext();
                    }

                    @Override
                    public V next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        lastValues = values;
                        return values.next();
                    }

                    @Override
                    public void remove() {
                        lastValues.remove();
                    }
                };
            }

            @Override
            public int size() {
                int size = 0;
                for (List<V> values : map.values()) {
                    size += values.size();
                }
                return size;
            }
        };
    }
}
