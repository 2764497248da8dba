// Stand-in for Google Maps v1 (com.google.android.maps): not the real library; an overlay that
// listens to the LocationManager, keeps the latest fix and draws it as a dot.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the device's position. Runnables given to runOnFirstFix run on the thread that delivers
 * the first fix (the main thread, for updates from enableMyLocation), or at once if a fix is known.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final MapView mapView;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private GeoPoint myLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	/** Listens to every enabled provider on the main looper; returns true if there was any. */
	public boolean enableMyLocation() {
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			locationManager.requestLocationUpdates(provider, 0, 0f, this, Looper.getMainLooper());
		}
		return !providers.isEmpty();
	}

	/** Stops the updates enableMyLocation started. */
	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/** The latest fix, or null before the first one. */
	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/** Runs the runnable at once if a fix is known (returning true), else on the first fix. */
	public boolean runOnFirstFix(Runnable runnable) {
		if (myLocation == null) {
			firstFixRunnables.add(runnable);
			return false;
		}
		runnable.run();
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		List<Runnable> toRun = new ArrayList<Runnable>(firstFixRunnables);
		firstFixRunnables.clear();
		// These run on the thread that delivered the fix, whereas the real MyLocationOverlay runs
		// them on a thread of its own, so UI work there must be posted back.
		for (Runnable runnable : toRun) {
			runnable.run();
		}
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || myLocation == null) {
			return;
		}
		Point p = mapView.getProjection().toPixels(myLocation, null);
		// Only a fixed-size dot is drawn, whereas the real overlay also draws a circle for the
		// fix's accuracy.
		float radius = 6 * mapView.getResources().getDisplayMetrics().density;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF3377DD);
		canvas.drawCircle(p.x, p.y, radius, paint);
	}
}
