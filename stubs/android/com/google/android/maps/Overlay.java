// Stand-in for Google Maps v1 (com.google.android.maps): not the real library; a layer that a
// MapView draws above its background and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Base of everything in MapView.getOverlays(). Both members do nothing by default.
 */
public abstract class Overlay {

	/** Draws this layer; the map calls it with shadow false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Called for a tap on the map; returns true when this layer handled it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
