// Stand-in for Google Maps v1 (com.google.android.maps): not the real library; the activity
// base class that screens holding a MapView extend.
package com.google.android.maps;

import android.app.Activity;

/**
 * A plain Activity that asks its subclass whether it shows a route.
 */
public abstract class MapActivity extends Activity {

	/**
	 * The real MapActivity also has isLocationDisplayed, which this stub leaves out.
	 */
	protected abstract boolean isRouteDisplayed();
}
