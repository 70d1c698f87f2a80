package com.qualedex.naga.task;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds items returned for every key plus items mapped to a specific key
 */
class ItemStore<T> {

    private Multimap<Long, T> cache = ArrayListMultimap.create();

    /**
     * Keeps insertion order and stores each common item only once.
     */
    private Set<T> items = new LinkedHashSet<>();


    /**
     * Maps one item to the given key
     */
    public void put(long key, T value) {
        cache.put(key, value);
    }

    /**
     * Adds one item that is returned for every key
     */
    public void add(T value) {
        items.add(value);
    }

    /**
     * Removes the item from the common items and from every key
     */
    public void remove(T value) {
        items.remove(value);
        cache.values().removeAll(Collections.singletonList(value));
    }

    /**
     * Returns the common items followed by the items mapped to the given key
     */
    public List<T> collect(long key) {

        // A new list on every call, so callers may change it. Common items come first, in the
        // order they were added.
        List<T> fromCache = new ArrayList<>();
        fromCache.addAll(items);
        fromCache.addAll(cache.get(Long.valueOf(key)));

        return fromCache;
    }
}
