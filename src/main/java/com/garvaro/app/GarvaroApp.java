/*
 * Keeps process-wide state in static fields that onCreate fills: the current Context, a location
 * manager with its chosen provider, and the open image cache DAO. Static helpers use these fields
 * to show or hide a loader, send the user back to login, and report the device position as a
 * Location or a GeoPoint. The helpers need onCreate to have run, since the location fields are
 * null before it.
 */
package com.garvaro.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.garvaro.activity.AuthActivity;
import com.garvaro.activity.ChannelPagerActivity;
import com.garvaro.activity.MobbActivity;
import com.garvaro.activity.MobbMapActivity;
import com.garvaro.activity.PrivateChatActivity;
import com.garvaro.dao.ImageCacheDao;
import com.garvaro.dto.Account;
import com.garvaro.mobbconnect.Request;
import com.garvaro.test.HttpTest;

public class GarvaroApp extends Application {
    private static final String appName = "Garvaro";

    private static Context context;
    private static LocationManager locationManager;
    private static String locationProvider;
    public static ImageCacheDao imageCacheDao;

    public GarvaroApp() {
        // Runs at construction, before onCreate has set context, the database or the location
        // fields.
        runTests();
    }

    public static String getAppName(){
        return appName;
    }

    private void runTests() {
        HttpTest.test();
    }
    
    @Override
    public void onCreate() {
    	// Clears every key in "runtime_preferences" on each process start, so values stored there
    	// last for one run of the app only.
    	SharedPreferences settings = getApplicationContext().getSharedPreferences("runtime_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
	    editor.clear();
	    editor.commit();
	 	GarvaroApp.setContext(getApplicationContext());	
	 	//database
	 	imageCacheDao = new ImageCacheDao(this);
	 	imageCacheDao.open();
	 	initLocationManager();
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context _context) {
        context = _context;
    }

    public static void relogin(){
        Account.getInstance().clear();
        Request.clearCookie();
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is the application context
        // rather than an Activity.
        Intent intent = new Intent(context, AuthActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void hideLoader() {
        // Acts only when the last context passed to setContext is one of these activity types;
        // with any other context nothing changes.
        if (context instanceof  MobbActivity) {
            ((MobbActivity) context).setLoaderVisibility(false);
        }
        if (context instanceof MobbMapActivity) {
            ((MobbMapActivity) context).setLoaderVisibility(false);
        }
    }

    public static void showLoader() {
        if (context instanceof  MobbActivity &&
                !(context instanceof PrivateChatActivity) &&
                !(context instanceof ChannelPagerActivity)) {
            ((MobbActivity) context).setLoaderVisibility(true);
        }
        if (context instanceof MobbMapActivity) {
            ((MobbMapActivity) context).setLoaderVisibility(true);
        }
    }

    public static Location getMyLocation() {
        Location myLocation = locationManager.getLastKnownLocation(locationProvider);
        // With no fix, an empty Location for the same provider is returned instead of null; its
        // latitude and longitude are 0.
        if (myLocation == null) {
            myLocation = new Location(locationProvider);
            Log.e("Garvaro/GarvaroApp", "no last known location");
        }
        return myLocation;
    }

    public static GeoPoint getMyLocationGeoPoint() {
        Location myLoc = getMyLocation();
        // GeoPoint takes microdegrees: a latitude of 48.858 becomes (int)(48.858*1E6) = 48858000,
        // and the cast truncates toward zero.
        GeoPoint myLocGeoPoint = new GeoPoint((int)(myLoc.getLatitude()*1E6), (int)(myLoc.getLongitude()*1E6));
        return myLocGeoPoint;
    }

    private void initLocationManager() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // Passing true limits the choice to enabled providers; if none fits, the null result is
        // replaced so locationProvider is never null.
        locationProvider = locationManager.getBestProvider(criteria, true);
        if (locationProvider == null) locationProvider = "";
    }
}
