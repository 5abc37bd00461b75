package com.vg.util;

import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * A CompositeSubscription where some entries also have a key. clear() unsubscribes everything and
 * stays usable; after unsubscribe() every later add is unsubscribed at once. Thread-safe.
 */
public class SubscriptionMap {
    private final Map<String, Subscription> keyed = new HashMap<>();
    private final CompositeSubscription all = new CompositeSubscription();

    public void add(Subscription s) {
        all.add(s);
    }

    public void addAll(Subscription... subscriptions) {
        all.addAll(subscriptions);
    }

    /**
     * Stores s under key; the subscription previously stored under key is unsubscribed.
     */
    public void replace(String key, Subscription s) {
        Subscription previous;
        synchronized (keyed) {
            previous = s == null ? keyed.remove(key) : keyed.put(key, s);
        }
        if (previous != null && previous != s) {
            all.remove(previous);
            previous.unsubscribe();
        }
        if (s != null) {
            all.add(s);
        }
    }

    /**
     * The subscription stored under key, or null.
     */
    public Subscription get(String key) {
        synchronized (keyed) {
            return keyed.get(key);
        }
    }

    public void clear() {
        synchronized (keyed) {
            keyed.clear();
        }
        all.clear();
    }

    public void unsubscribe() {
        synchronized (keyed) {
            keyed.clear();
        }
        all.unsubscribe();
    }
}
