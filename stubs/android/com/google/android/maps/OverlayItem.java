// Stand-in for Google Maps v1 (com.google.android.maps): not the real library; one marker of an
// ItemizedOverlay, a point with an optional marker drawable of its own.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * A point on the map shown by an ItemizedOverlay. Without a marker of its own the overlay's
 * default marker is drawn.
 */
public class OverlayItem {
	private final GeoPoint point;
	private Drawable marker;

	/** The title and snippet are accepted but not shown by this stand-in. */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		// The title and snippet are dropped here, whereas the real OverlayItem keeps them for
		// getTitle and getSnippet.
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	/** The drawable's bounds place it relative to the item's point, which is at 0,0. */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** Returns the item's own marker, or null when it has none; the state bits are ignored. */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}
