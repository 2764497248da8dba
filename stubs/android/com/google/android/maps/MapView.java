// Stand-in for Google Maps v1 (com.google.android.maps): not the real library; a plain View that
// keeps a centre and zoom level, projects with Web Mercator (256-pixel tiles, world width
// 256 * 2^zoom pixels), draws a plain background with its overlays on top (no tiles, no network),
// pans on drag, zooms on a two-finger pinch and passes taps to its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view without map imagery: only the overlays are drawn, over a solid background.
 */
public class MapView extends View {
	static final int MIN_ZOOM = 1;
	/**
	 * The zoom limits are fixed here, whereas in the real library the maximum zoom level depends
	 * on the map mode and on the area at the centre.
	 */
	static final int MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05112878;
	private static final double EQUATOR_METERS = 40075016.686;
	private static final int BACKGROUND = 0xFFEEEAE2;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private final int touchSlop;
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = MIN_ZOOM;

	// drag state, from ACTION_DOWN
	private float downX, downY;
	private double downCenterX, downCenterY;
	private boolean dragging;
	// pinch state, from the second finger's ACTION_POINTER_DOWN; pinchSpan is 0 when not pinching
	private double pinchSpan;
	private int pinchZoom;

	public MapView(Context context, AttributeSet attrs) {
		// Neither constructor checks the context, whereas the real MapView throws
		// IllegalArgumentException unless it is created inside a MapActivity.
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** The API key is ignored. */
	public MapView(Context context, String apiKey) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/** The overlays, drawn in list order; taps go to them from the last one down. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/** A projection that always follows the view's current size, centre and zoom. */
	public Projection getProjection() {
		return projection;
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	int setZoom(int level) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		invalidate();
		return zoomLevel;
	}

	/**
	 * Sets the largest zoom level at which the view, around its current centre, covers both spans.
	 * Does nothing while the view has no size.
	 */
	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int w = getWidth(), h = getHeight();
		if (w <= 0 || h <= 0) {
			return;
		}
		int zoom = MAX_ZOOM;
		for (; zoom > MIN_ZOOM; zoom--) {
			double size = worldSize(zoom);
			double cy = latToY(center.getLatitudeE6(), size);
			double lonSpan = w / size * 360e6;
			double latSpan = yToLatE6(cy - h / 2.0, size) - yToLatE6(cy + h / 2.0, size);
			if (lonSpan >= lonSpanE6 && latSpan >= latSpanE6) {
				break;
			}
		}
		setZoom(zoom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			// Only the pass with shadow false runs here, whereas the real MapView also calls each
			// overlay's draw with shadow true, for the shadows under its items.
			overlay.draw(canvas, this, false);
		}
	}

	/**
	 * A drag moves the centre with the finger; a touch that stays within the slop is a tap. A pinch
	 * changes the zoom by one level per doubling or halving of the fingers' distance.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		double size = worldSize(zoomLevel);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downCenterX = lonToX(center.getLongitudeE6(), size);
			downCenterY = latToY(center.getLatitudeE6(), size);
			dragging = false;
			pinchSpan = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (ev.getPointerCount() == 2) {
				pinchSpan = span(ev);
				pinchZoom = zoomLevel;
				dragging = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pinchSpan > 0) {
				if (ev.getPointerCount() >= 2) {
					setZoom(pinchZoom + (int) Math.round(Math.log(span(ev) / pinchSpan) / Math.log(2)));
				}
				break;
			}
			float dx = ev.getX() - downX, dy = ev.getY() - downY;
			if (!dragging && dx * dx + dy * dy > touchSlop * touchSlop) {
				dragging = true;
			}
			if (dragging) {
				setCenter(new GeoPoint(yToLatE6(downCenterY - dy, size), xToLonE6(downCenterX - dx, size)));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = projection.fromPixels(Math.round(ev.getX()), Math.round(ev.getY()));
				List<Overlay> copy = new ArrayList<Overlay>(overlays);
				for (int i = copy.size() - 1; i >= 0; i--) {
					if (copy.get(i).onTap(p, this)) {
						break;
					}
				}
				invalidate();
			}
			dragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return true;
	}

	private static double span(MotionEvent ev) {
		return Math.max(1, Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1)));
	}

	private static double worldSize(int zoom) {
		return 256.0 * (1L << zoom);
	}

	private static double lonToX(int lonE6, double size) {
		return (lonE6 / 1e6 + 180.0) / 360.0 * size;
	}

	private static double latToY(int latE6, double size) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latE6 / 1e6));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}

	private static int xToLonE6(double x, double size) {
		double lon = x / size * 360.0 - 180.0;
		lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		return (int) Math.round(lon * 1e6);
	}

	private static int yToLatE6(double y, double size) {
		y = Math.max(0, Math.min(size, y));
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
		return (int) Math.round(lat * 1e6);
	}

	/** Web Mercator projection around the view's centre pixel. */
	private class MercatorProjection implements Projection {

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			double size = worldSize(zoomLevel);
			double dx = lonToX(in.getLongitudeE6(), size) - lonToX(center.getLongitudeE6(), size);
			// the copy of the world nearest to the centre
			if (dx < -size / 2) {
				dx += size;
			} else if (dx >= size / 2) {
				dx -= size;
			}
			double dy = latToY(in.getLatitudeE6(), size) - latToY(center.getLatitudeE6(), size);
			if (out == null) {
				out = new Point();
			}
			out.set((int) Math.round(getWidth() / 2.0 + dx), (int) Math.round(getHeight() / 2.0 + dy));
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double size = worldSize(zoomLevel);
			double wx = lonToX(center.getLongitudeE6(), size) + x - getWidth() / 2.0;
			double wy = latToY(center.getLatitudeE6(), size) + y - getHeight() / 2.0;
			return new GeoPoint(yToLatE6(wy, size), xToLonE6(wx, size));
		}

		@Override
		public float metersToEquatorPixels(float meters) {
			return (float) (meters / EQUATOR_METERS * worldSize(zoomLevel));
		}
	}
}
