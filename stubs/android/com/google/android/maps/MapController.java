// Stand-in for Google Maps v1 (com.google.android.maps): not the real library; moves and zooms
// its MapView at once (no animation).
package com.google.android.maps;

/**
 * Changes the centre and zoom level of one MapView.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Sets the zoom level, kept within 1..21, and returns the level set. */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Picks the largest zoom level whose view span, around the current centre, covers both spans. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.zoomToSpan(latSpanE6, lonSpanE6);
	}

	/** Moves the centre to the point at once. */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}
}
