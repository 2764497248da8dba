/*
 * Shows a map whose points come in as pins, grouped into clusters and drawn on four item overlays
 * (posts, users, channels, clusters), plus an optional my-location overlay. putMapPins merges
 * incoming pins into the shared pins list, drops those outside the current domain, clusters the
 * rest with PathFinder and builds overlay items whose markers are inflated layouts rendered to
 * bitmaps. Zoom changes rebuild the overlays from that same list, while map moves outside the
 * domain start a 3-second timer that asks the update listener for fresh data. Post and user items
 * first show a placeholder and are swapped for an image-bearing item when a request succeeds. The
 * update listener must be set before a timer fires or a first fix arrives, since both call it.
 */
package com.garvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MyLocationOverlay;
import com.garvaro.MapOverlay;
import com.garvaro.MobbOverlayItem;
import com.garvaro.dto.MapPin;
import com.garvaro.dto.Profile;
import com.garvaro.fragment.OverlayClickListener;
import com.garvaro.mobbconnect.BinaryTaskPool;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.util.ImageUtils;
import com.garvaro.util.PathFinder;
import com.garvaro.view.MapUpdateListener;
import com.garvaro.view.MobbMapView;
import com.garvaro.view.MoveListener;
import com.garvaro.view.ZoomListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChannelsMapActivity extends MapActivity {

	private ImageButton peopleToggle,
						talksToggle,
						creatorButton;

	protected boolean isRouteDisplayed() {		
		return false;
	}

	private ImageView border;

	private MobbMapView map;
	
	/**
	 * All four overlays are built alike in initOverlays and differ only in which pin type
	 * createOverlays puts on them.
	 */
	private MapOverlay postOverlay;
	private MapOverlay channelOverlay;
	private MapOverlay userOverlay;
	private MapOverlay clusterOverlay;

	/**
	 * Bounds in microdegrees with x as longitude and y as latitude, matching the conversions in
	 * clearPinsForDomain and clearPinsForOverlay; null means nothing is trimmed.
	 */
	private Rect domain;
	/**
	 * Every pin received so far, before clustering; duplicates are kept out by MapPin.equals in
	 * mergePins.
	 */
	final private List<MapPin> pins = new ArrayList<MapPin>();
	
	private MapUpdateListener updateListener;
	
	private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.channels_map_fragment_activity);

		this.init();
	}

	private void initOverlays() {
		// One shared default drawable; each item later gets its own marker from getMarkerDrawable.
		Drawable p = getResources().getDrawable(R.drawable.channel_pin);
		postOverlay = new MapOverlay(p, this);
		channelOverlay = new MapOverlay(p, this);
		userOverlay = new MapOverlay(p, this);
		clusterOverlay = new MapOverlay(p, this);
		// Overlays are drawn in list order, so clusters end up above channels, channels above
		// users and users above posts.
		map.getOverlays().add(this.postOverlay);
		map.getOverlays().add(this.userOverlay);
		map.getOverlays().add(this.channelOverlay);
		map.getOverlays().add(this.clusterOverlay);
		// myLocation stays null while location services are off.
		if (this.myLocation != null) {
			map.getOverlays().add(this.myLocation);
		}
	}

	private void init() {
		border = (ImageView) findViewById(R.id.border);
		peopleToggle = (ImageButton)findViewById(R.id.peopleToggle);
		talksToggle = (ImageButton)findViewById(R.id.talksToggle);
		creatorButton = (ImageButton)findViewById(R.id.creatorButton);

		map = (MobbMapView) findViewById(R.id.map);
		// Must run before initOverlays, which adds myLocation only if this call created it.
		this.checkProviders(); // also sets up location
		this.initOverlays();
		
		this.map.setMoveListener(new MoveListener() {
			@Override
			public void move() {
				// Top is read from the bottom-right pixel and bottom from the top-left one, so in
				// a north-up view top holds the smaller latitude, as Rect.contains needs; for
				// example top 51,400,000 and bottom 51,600,000.
				final int top = map.getProjection().fromPixels(map.getWidth(), map.getHeight()).getLatitudeE6();
				final int left = map.getProjection().fromPixels(0, 0).getLongitudeE6();
				final int bottom = map.getProjection().fromPixels(0, 0).getLatitudeE6();
				final int right = map.getProjection().fromPixels(map.getWidth(), map.getHeight()).getLongitudeE6();
				final Rect current = new Rect(left, top, right, bottom);
				
				// Since && binds tighter than ||, a null domain schedules a timer even with no
				// listener set, while a set domain needs the view to leave it and a listener
				// present; waitForTimer keeps to one pending timer.
				if ((domain == null || !domain.contains(current) && updateListener != null) && !waitForTimer) {
					startTimer();
				}
			}
		});

		this.map.setZoomListener(new ZoomListener() {

			@Override
			public void onChanged() {
				onZoomChanged();
			}

		});
	}

	/**
	 * Clustering depends on the map projection, so a new zoom regroups the same pins; overlays are
	 * emptied first so old items are not left under the new ones.
	 */
	private void onZoomChanged() {
		
		clearOverlays();
		clearPinsForDomain();
		
		final List<MapPin> clustered = PathFinder.clusterize(map, pins, 50);
		
		createOverlays(clustered);
	}
	
	Timer timer;
	boolean waitForTimer;
	/**
	 * One-shot timer that calls the update listener 3000 ms after the first qualifying move; later
	 * moves in that window are ignored.
	 */
	private void startTimer() {
		this.timer = new Timer();
		// The flag is cleared only when the task runs, so the next move after that can schedule a
		// fresh timer. Each timer is cancelled once its task runs, or when the screen is destroyed.
		this.waitForTimer = true;
		this.timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the listener call is posted to the
				// UI thread below.
				timer.cancel();
				Runnable timerTask = new Runnable() {

					@Override
					public void run() {
						waitForTimer = false;
						updateListener.update();
					}

				};
				runOnUiThread(timerTask);
			}
			
		}, 3000);
	}

	private void checkProviders() {
		if (!isLocationEnabled()) {
			promptEnableLocationProvider();
		} else {
			this.setupLocation();
		}
	}

	/**
	 * Either the GPS or the network provider being on counts as enabled.
	 */
	private boolean isLocationEnabled() {
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || 
			   locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	/**
	 * Last point passed to Request.setMyLocation; fixes are compared against it, not against the
	 * previous fix.
	 */
	private GeoPoint previousMyLocation;
	
	private MyLocationOverlay myLocation = null;
	public void setupLocation() {
		myLocation = new MyLocationOverlay(this, map) {

			@Override
			public void onLocationChanged(Location location) {
				GeoPoint current = getMyLocation();
				if (current != null) {
					if (previousMyLocation != null) {
						final int latdiff = current.getLatitudeE6() - previousMyLocation.getLatitudeE6();
						final int longdiff = current.getLongitudeE6() - previousMyLocation.getLongitudeE6();
						
						// relative change of either coordinate
						if (Math.abs((double) latdiff / current.getLatitudeE6()) > 0.00001
								|| Math.abs((double) longdiff / current.getLongitudeE6()) > 0.00001) {
							Request.setMyLocation(current);
							previousMyLocation = current;
						}
					} else {
						Request.setMyLocation(current);
						previousMyLocation = current;
					}
				}
				// The parent still handles every fix, so the location dot moves even when nothing
				// is sent.
				super.onLocationChanged(location);
			}
			
		};

		myLocation.enableMyLocation();

		// Zoom is set at once; the centre follows on the first fix.
		this.map.getController().setZoom(16);

		// The runnable may run on a background thread or the calling one, so map calls are posted
		// to the UI thread either way.
		myLocation.runOnFirstFix(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						map.getController().setCenter(myLocation.getMyLocation());
						updateListener.update();
					}

				});
			}
		});
	}

	private void promptEnableLocationProvider() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// Settings opens the system location screen; Cancel just closes the dialog and leaves
		// myLocation null.
		dialog.setMessage("Currently all location services are switched off. Would you like to enable them?")
				.setPositiveButton("Settings",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								gotoLocationSettings();
								dialog.dismiss();
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = dialog.create();
		alert.show();
	}

	private void gotoLocationSettings() {
		Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(myIntent);
	}
	
	/**
	 * Items are collected in a first pass and removed in a second so the loop never removes from
	 * the collection it is walking; emptyOverlay then removes whatever remains, so the overlay
	 * ends empty.
	 */
	private void clearPinsForOverlay(MapOverlay overlay) {
		List<MobbOverlayItem> removed = new ArrayList<MobbOverlayItem>();
		
		Iterator<MobbOverlayItem> iter = overlay.getItems().iterator();
		while (iter.hasNext()) {
			final MobbOverlayItem postPin = iter.next();
			final int x = postPin.getPoint().getLongitudeE6();
			final int y = postPin.getPoint().getLatitudeE6();
			// A null domain keeps every item; otherwise its contains() is called on every item.
			if (domain != null && !domain.contains(x, y)) {
				removed.add(postPin);
			}
		}
		
		iter = removed.iterator();
		while (iter.hasNext()) {
			final MobbOverlayItem postPin = iter.next();
			overlay.removeOverlayItem(postPin);
		}
		
		emptyOverlay(overlay);
	}

	/**
	 * Removes all pins from an overlay.
	 */	
	private void emptyOverlay(MapOverlay overlay) {
		// Same two-pass pattern: copy everything, then remove from the overlay.
		List<MobbOverlayItem> removed = new ArrayList<MobbOverlayItem>();
		
		Iterator<MobbOverlayItem> iter = overlay.getItems().iterator();
		while (iter.hasNext()) {
			final MobbOverlayItem postPin = iter.next();
			removed.add(postPin);
		}
		
		iter = removed.iterator();
		while (iter.hasNext()) {
			final MobbOverlayItem pin = iter.next();
			overlay.removeOverlayItem(pin);
		}
	}

	/**
	 * Removes all pins outside the pin's domain; a null domain keeps them all.
	 */
	private void clearPinsForDomain() {
		
		List<MapPin> removed = new ArrayList<MapPin>();
		
		Iterator<MapPin> iter = pins.iterator();
		while (iter.hasNext()) {
			final MapPin postPin = iter.next();
			// Degrees are turned into microdegrees by truncation, e.g. 13.4049999 becomes
			// 13,404,999, the same scale the domain uses.
			final int x = (int)(1E6 * postPin.getLongitude());
			final int y = (int)(1E6 * postPin.getLatitude());
			if (domain != null && !domain.contains(x, y)) {
				removed.add(postPin);
			}
		}
		
		iter = removed.iterator();
		while (iter.hasNext()) {
			final MapPin postPin = iter.next();
			pins.remove(postPin);
		}
	}

	private void clearOverlays() {
		clearPinsForOverlay(this.postOverlay);
		clearPinsForOverlay(this.channelOverlay);
		clearPinsForOverlay(this.userOverlay);
		clearPinsForOverlay(this.clusterOverlay);
	}

	/**
	 * Read by later trims; changing it does not itself trim anything.
	 */
	public void setDomain(final Rect domain) {
		this.domain = domain;
	}
	
	/**
	 * Puts a collection of pins on the map.
	 * @param mapPins
	 * @param domain Bounds for which pins are relevant, used to remove irrelevant pins from the map.
	 */
	public void putMapPins(final List<MapPin> mapPins, final Rect domain) {

		Log.d("Garvaro/ChannelsMapActivity: started putting ", System.currentTimeMillis() + " ");

		// A null domain skips both clearing steps, so current overlay items and pins stay and new
		// clusters are added alongside them.
		if (domain != null) {
			clearOverlays();
			clearPinsForDomain();
		}
		
		mergePins(mapPins);
		
		// Called before createOverlays issues new image requests.
		BinaryTaskPool.clearQueue();
				
		List<MapPin> clustered = PathFinder.clusterize(map, pins, 50);
		
		createOverlays(clustered);
		
		Log.d("Garvaro/ChannelsMapActivity: finished putting ", System.currentTimeMillis() + " ");
	}
	
	/**
	 * Linear contains check per new pin, so merging costs about pins times new pins comparisons.
	 */
	private void mergePins(List<MapPin> newpins) {
		Iterator<MapPin> iter = newpins.iterator();
		while (iter.hasNext()) {
			final MapPin pin = iter.next();
			if (!pins.contains(pin)) {
				pins.add(pin);
			}
		}
	}
	
	
	/**
	 * Dispatches on the pin type string; a type other than channel, post, user or cluster gets no
	 * item.
	 */
	private void createOverlays(List<MapPin> clustered) {
		Iterator<MapPin> iter = clustered.iterator();
		while (iter.hasNext()) {

			final MapPin mapPin = iter.next();
			final int lat = (int) (1E6 * mapPin.getLatitude());
			final int lon = (int) (1E6 * mapPin.getLongitude());

			final GeoPoint p = new GeoPoint(lat, lon);

			if (mapPin.getType().equals("channel")) {
				final MobbOverlayItem overlayItem = new MobbOverlayItem(p);
				overlayItem.setMarker(this.getMarkerDrawable(mapPin, null));

				final int ih = overlayItem.getMarker(0).getIntrinsicHeight();
				final int iw = overlayItem.getMarker(0).getIntrinsicWidth();

				// Bounds (0, -height, width, 0) put the marker's bottom-left corner on the point,
				// e.g. a 60x80 marker spans x 0..60 and y -80..0, drawn above and to the right.
				overlayItem.getMarker(0).setBounds(0, -ih, iw, 0);
				overlayItem.setClickListener(new OverlayClickListener() {

					@Override
					public void onClick() {
						goToChannelFragment(mapPin.getChannel_id(), mapPin.getTopic());
					}

				});
				this.channelOverlay.addOverlayItem(overlayItem);
			}

			if (mapPin.getType().equals("post")) {
				final MobbOverlayItem overlayItem = new MobbOverlayItem(p);
				overlayItem.setMarker(getMarkerDrawable(mapPin, null));

				final int ih = overlayItem.getMarker(0).getIntrinsicHeight();
				final int iw = overlayItem.getMarker(0).getIntrinsicWidth();

				overlayItem.getMarker(0).setBounds(0, -ih, iw, 0);

				// The placeholder is shown at once. On each success (the loading image, then the
				// downloaded one) the item shown is replaced by one carrying that bitmap and a click
				// listener, as long as it is still on the overlay. On error the placeholder stays.
				this.postOverlay.addOverlayItem(overlayItem);

				RequestCallback callback = new RequestCallback() {
					private MobbOverlayItem shown = overlayItem;

					@Override
					public void onSuccess(Response response) {
						// Not after the overlays were cleared, reclustered or rebuilt.
						if (postOverlay.getItems().contains(shown)) {
							postOverlay.removeOverlayItem(shown);
							shown = getOverlayItem(mapPin, response.getBitmap());
							postOverlay.addOverlayItem(shown);
						}
					}

					@Override
					public void onError(MobbError error) {
						Log.e(getClass().getName(), error.getMessage());
					}
				};

				// The placeholder item is already on the overlay; the callback swaps it only if it
				// is still there.
				Request.getBinaryResource(mapPin.getPhoto(), callback);
			}

			if (mapPin.getType().equals("user")) {
				final MobbOverlayItem overlayItem = new MobbOverlayItem(p);
				overlayItem.setMarker(getMarkerDrawable(mapPin, null));

				final int ih = overlayItem.getMarker(0).getIntrinsicHeight();
				final int iw = overlayItem.getMarker(0).getIntrinsicWidth();

				overlayItem.getMarker(0).setBounds(0, -ih, iw, 0);

				this.userOverlay.addOverlayItem(overlayItem);

				RequestCallback callback = new RequestCallback() {
					private MobbOverlayItem shown = overlayItem;

					@Override
					public void onSuccess(Response response) {
						// Not after the overlays were cleared, reclustered or rebuilt.
						if (userOverlay.getItems().contains(shown)) {
							userOverlay.removeOverlayItem(shown);
							shown = getOverlayItem(mapPin, response.getBitmap());
							userOverlay.addOverlayItem(shown);
						}
					}

					@Override
					public void onError(MobbError error) {
						Log.e(getClass().getName(), error.getMessage());
					}
				};
				// A throwaway profile carrying only the pin's sex is passed along with the photo
				// to the avatar request.
				Profile userProfile = new Profile();
				userProfile.setSex(mapPin.getSex());
				Request.getAvatar(mapPin.getPhoto(), userProfile, callback);
			}

			if (mapPin.getType().equals("cluster")) {
				final MobbOverlayItem overlayItem = new MobbOverlayItem(p);
				overlayItem.setMarker(getMarkerDrawable(mapPin, null));

				final int ih = overlayItem.getMarker(0).getIntrinsicHeight();
				final int iw = overlayItem.getMarker(0).getIntrinsicWidth();

				overlayItem.getMarker(0).setBounds(0, -ih, iw, 0);

				// Only cluster items zoom on click; channel items open their channel and post and
				// user items get listeners later in getOverlayItem.
				overlayItem.setClickListener(new OverlayClickListener() {
					@Override
					public void onClick() {
						zoomToCluster(mapPin);
					}
				});

				this.clusterOverlay.addOverlayItem(overlayItem);
			}
		}

		map.invalidate();
	}
	
	/**
	 * Frames the bounding box of the cluster's member pins; needs at least one member, as
	 * Collections.max throws NoSuchElementException on an empty list.
	 */
	private void zoomToCluster(final MapPin cluster) {
		List<Double> longitudes = new ArrayList<Double>(cluster.getPins().size());
		List<Double> latitudes = new ArrayList<Double>(cluster.getPins().size());
		for (MapPin pin : cluster.getPins()) {
			longitudes.add(pin.getLongitude());
			latitudes.add(pin.getLatitude());
		}
		final int maxLongitude = (int)(Collections.max(longitudes) * 1E6);
		final int minLongitude = (int)(Collections.min(longitudes) * 1E6);
		final int maxLatitude = (int)(Collections.max(latitudes) * 1E6);
		final int minLatitude = (int)(Collections.min(latitudes) * 1E6);
		// Spans are in microdegrees, e.g. member latitudes 52.50 and 52.52 give a latitude span of
		// 20,000 and a centre latitude of 52,510,000.
		map.getController().zoomToSpan(Math.abs(maxLatitude - minLatitude), Math.abs(maxLongitude - minLongitude));
		map.getController().animateTo(new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2));
		
		// Reclusters right away against the new zoom rather than waiting for the zoom listener.
		onZoomChanged();
		
		map.invalidate();
	}
	
	private void goToProfileFragment(Integer userId) {
	}

	private void goToContentFragment(Integer contentId, Integer profileId) {
	}

	private void goToChannelFragment(Integer channelId, String channelName) {
	}
	
	/**
	 * Returns post or user pin as an OverlayItem
	 */
	public MobbOverlayItem getOverlayItem(final MapPin mapPin, final Bitmap bitmap) {
		final MobbOverlayItem overlayItem = new MobbOverlayItem(new GeoPoint(
				(int) (1E6 * mapPin.getLatitude()),
				(int) (1E6 * mapPin.getLongitude())));

		overlayItem.setMarker(getMarkerDrawable(mapPin, bitmap));

		final int ih = overlayItem.getMarker(0).getIntrinsicHeight();
		final int iw = overlayItem.getMarker(0).getIntrinsicWidth();

		overlayItem.getMarker(0).setBounds(0, -ih, iw, 0);

		if (mapPin.getType().equals("post")) {
			overlayItem.setClickListener(new OverlayClickListener() {

				@Override
				public void onClick() {
					goToContentFragment(mapPin.getPost_id(), mapPin.getUser_id());
				}

			});
		}

		if (mapPin.getType().equals("user")) {
			overlayItem.setClickListener(new OverlayClickListener() {

				@Override
				public void onClick() {
					goToProfileFragment(mapPin.getUser_id());
				}

			});
		}

		return overlayItem;
	}
	
	/**
	 * Returns android Marker Drawable
	 */
	public Drawable getMarkerDrawable(MapPin mapPin, Bitmap bitmap) {

		// Renders the layout off screen: measure with UNSPECIFIED so it takes its natural size,
		// lay it out at that size, then snapshot its drawing cache; returns null when no cache is
		// produced.
		BitmapDrawable markerImage = null;

		FrameLayout markerLayout = getMarkerLayout(mapPin, bitmap);

		markerLayout.setDrawingCacheEnabled(true);
		markerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());
		markerLayout.buildDrawingCache(true);

		Bitmap markerBitmap;
		if (markerLayout.getDrawingCache() != null) {
			// The cache is copied first because disabling the cache below drops its bitmap.
			markerBitmap = Bitmap.createBitmap(markerLayout.getDrawingCache());

			if (markerBitmap != null) {
				markerLayout.setDrawingCacheEnabled(false);
				markerImage = new BitmapDrawable(markerBitmap);
			}
		} else {
			Log.e("CustomMapMarkers", "Item * generateMarker *** getDrawingCache is null");
		}
		return markerImage;
	}
	
	/**
	 * Returns pin info layout
	 * This also includes the marker which will be created from bitmap
	 */
	public FrameLayout getMarkerLayout(MapPin mapPin, Bitmap bitmap) {

		FrameLayout markerLayout = null;

		if (mapPin.getType().equals("cluster")) {
			markerLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.cluster_pin, null, false);
			TextView clusterWeight = (TextView) markerLayout.findViewById(R.id.clusterWeight);
			clusterWeight.setText(mapPin.getWeight().toString());
		}

		if (mapPin.getType().equals("channel")) {
			markerLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.channel_pin, null, false);
			ImageView imgpin = (ImageView) markerLayout.findViewById(R.id.pin);

			// Categories 1 to 4 pick a pin image; any other value keeps the layout's own image.
			switch (mapPin.getCat_id()) {
			case 1:
				imgpin.setImageResource(R.drawable.channel_pin_chat);
				break;
			case 2:
				imgpin.setImageResource(R.drawable.channel_pin_pro);
				break;
			case 3:
				imgpin.setImageResource(R.drawable.channel_pin_dating);
				break;
			case 4:
				imgpin.setImageResource(R.drawable.channel_pin_event);
				break;
			}

		}

		if (mapPin.getType().equals("post")) {
			markerLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.post_pin, null, false);
			ImageView avatar = (ImageView) markerLayout.findViewById(R.id.post);
			if (bitmap != null) {
				// Post thumbnails get a corner radius of 10 and user avatars 45, for both the
				// downloaded and the fallback image.
				avatar.setImageBitmap(ImageUtils.getRoundedCornerBitmap(bitmap, 10));
			} else {
				// With no bitmap yet, the loading drawable stands in; for users the fallback is a
				// default avatar chosen by sex.
				avatar.setImageBitmap(ImageUtils.getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loading), 10));
			}
		}

		if (mapPin.getType().equals("user")) {
			markerLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.human_pin, null, false);
			ImageView avatar = (ImageView) markerLayout.findViewById(R.id.avatar);
			if (bitmap != null) {
				avatar.setImageBitmap(ImageUtils.getRoundedCornerBitmap(bitmap, 45));
			} else {
				avatar.setImageBitmap(ImageUtils.getRoundedCornerBitmap(ImageUtils.getAvatarForSex(mapPin.getSex()), 45));
			}
		}

		return markerLayout;
	}

	/**
	 * Returns degrees in the order top, left, bottom, right, read the same way as in the move
	 * listener, so index 0 holds the bottom-right pixel's latitude.
	 */
	public double[] getCorners() {
		double[] corners = new double[4];
		corners[0] = (double) map.getProjection().fromPixels(map.getWidth(), map.getHeight()).getLatitudeE6() / 1E6; //top
		corners[1] = (double) map.getProjection().fromPixels(0, 0).getLongitudeE6() / 1E6; //left
		corners[2] = (double) map.getProjection().fromPixels(0, 0).getLatitudeE6() / 1E6; //bottom
		corners[3] = (double) map.getProjection().fromPixels(map.getWidth(), map.getHeight()).getLongitudeE6() / 1E6; // right
		
		return corners;
	}

	public void setUpdateListener(MapUpdateListener updateListener) {
		this.updateListener = updateListener;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location updates, stopped in onPause, start again.
		if (myLocation != null) {
			myLocation.enableMyLocation();
		}
	}

	@Override
	protected void onPause() {
		// Stops location updates while the screen is not in front; onResume turns them back on.
		if (myLocation != null) {
			myLocation.disableMyLocation();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops a pending timer so its listener call cannot run after the screen is destroyed.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Removes every overlay, my-location included, then builds fresh ones; pending image callbacks
	 * look at the new overlays, where their items are absent, and so do nothing.
	 */
	public void clear() {
		if (!map.getOverlays().isEmpty()) {
			map.getOverlays().clear();
			map.invalidate();
		}
		pins.clear();
		initOverlays();
	}

	public void setMapHeight(int height) {
		// The map gets the given height minus 72dp and the border the full height, e.g. at density
		// 2.0 a height of 800 leaves the map 656 px.
		map.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, height - getViewPxHeight(72)));
		border.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, height));
	}
	
	private int getViewPxHeight(int dip) {
		Resources r = getResources();
		// Converts dp to pixels with the display density, rounded to the nearest pixel.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());

		return Math.round(px);
	}

	public ImageButton getTalksToggle() {
		return talksToggle;
	}

	public ImageButton getPeopleToggle() {
		return peopleToggle;
	}

	public ImageButton getCreatorButton() {
		return creatorButton;
	}

	public int getZoomLevel() {
		return map.getZoomLevel();
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}
	
}
