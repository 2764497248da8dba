/*
 * Eager singleton wrapping one mutable map from an Integer key to interest lists; getCache hands
 * out that live map, so every caller reads and writes the same contents.
 */
package com.garvaro.dto;

import java.util.HashMap;
import java.util.List;

public class InterestCache {

    private static InterestCache ourInstance = new InterestCache();

    public static InterestCache getInstance() {
        return ourInstance;
    }

    HashMap<Integer, List<Interest>> interestCache = new HashMap<Integer, List<Interest>>();

    public HashMap<Integer, List<Interest>> getCache() {
        return interestCache;
    }

    private InterestCache() {
    }
}
