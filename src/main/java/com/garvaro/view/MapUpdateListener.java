/*
 * Declares a single no-argument update callback for listeners to implement.
 */
package com.garvaro.view;

public interface MapUpdateListener {
    public void update();
}
