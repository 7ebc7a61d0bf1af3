/*
 * Holds pending items as a first-in, first-out queue in which no two items share a key supplied by
 * the KeyProvider. The LinkedHashMap's insertion order is the queue order: current peeks at the
 * head and removeCurrent takes it off. Every public method synchronizes on the queue.
 */
package com.prilenix.phototransfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/** Small synchronized FIFO protected by key-based deduplication. */
final class PendingPhotoQueue<T> {
    interface KeyProvider<T> {
        String keyOf(T value);
    }

    /**
     * Offering a key that is already queued neither replaces the item nor moves it, so the first
     * item offered for a key keeps its place.
     */
    private final LinkedHashMap<String, T> items = new LinkedHashMap<>();
    private final KeyProvider<T> keyProvider;

    PendingPhotoQueue(KeyProvider<T> keyProvider) {
        this.keyProvider = Objects.requireNonNull(keyProvider, "keyProvider");
    }

    synchronized boolean offer(T value) {
        Objects.requireNonNull(value, "item");
        String key = requireKey(value);
        if (items.containsKey(key)) return false;
        items.put(key, value);
        return true;
    }

    synchronized T current() {
        return items.isEmpty() ? null : items.values().iterator().next();
    }

    synchronized T removeCurrent() {
        if (items.isEmpty()) return null;
        String key = items.keySet().iterator().next();
        return items.remove(key);
    }

    /**
     * List order is kept, null elements are skipped and later duplicates are dropped; a blank key
     * throws after the old contents are already cleared, leaving only the items added before it.
     */
    synchronized void replaceAll(List<T> values) {
        items.clear();
        if (values == null) return;
        for (T value : values) {
            if (value != null) offer(value);
        }
    }

    synchronized List<T> snapshot() {
        // Copying under the lock lets callers iterate without holding it or seeing later changes.
        return Collections.unmodifiableList(new ArrayList<>(items.values()));
    }

    synchronized int size() {
        return items.size();
    }

    synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    synchronized void clear() {
        items.clear();
    }

    private String requireKey(T value) {
        String key = keyProvider.keyOf(value);
        // Keys made only of whitespace are rejected, but other keys are used untrimmed, so "a" and
        // " a" count as different.
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("Photo queue key must not be empty");
        }
        return key;
    }
}
