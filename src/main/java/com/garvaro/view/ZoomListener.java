/*
 * Callback that MobbMapView invokes when a touch ends at a different zoom level.
 */
package com.garvaro.view;

public interface ZoomListener {
	public void onChanged();
}
