// Stand-in for Google Maps v1 (com.google.android.maps): not the real library; converts between
// map positions and pixels of a MapView (see MapView for the Web Mercator maths).
package com.google.android.maps;

import android.graphics.Point;

/**
 * Pixel conversions for a MapView's current size, centre and zoom level.
 */
public interface Projection {

	/** Pixel of the point in view coordinates; fills and returns out, or a new Point when out is null. */
	Point toPixels(GeoPoint in, Point out);

	/** Map position under the given view pixel. */
	GeoPoint fromPixels(int x, int y);

	/** Length in pixels, at the current zoom level, of the given metres along the equator. */
	float metersToEquatorPixels(float meters);
}
