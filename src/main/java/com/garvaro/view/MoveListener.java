/*
 * Callback that MobbMapView invokes each time a touch on the map ends.
 */
package com.garvaro.view;

public interface MoveListener {
	void move();
}
