/*
 * Abstract base for map screens built on the Google Maps MapActivity, sharing the same navigation,
 * options menu, logout and loader logic as the other base activities. onCreate and onResume
 * register this activity through GarvaroApp.setContext so the app context follows the screen in
 * front. Forward navigation, finish and back press clear the JSON and binary task queues and pick
 * opposite slide animations. Subclasses supply the map layout; isRouteDisplayed is answered here
 * with false.
 */
package com.garvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.maps.MapActivity;
import com.garvaro.app.GarvaroApp;
import com.garvaro.dto.Account;
import com.garvaro.mobbconnect.BinaryTaskPool;
import com.garvaro.mobbconnect.GCMBroadcastManager;
import com.garvaro.mobbconnect.JsonTaskPool;
import com.garvaro.mobbconnect.Request;

public abstract class MobbMapActivity extends MapActivity {

	protected LinearLayout loader;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	/**
	 * Every finish, including the one in logOut, also runs navigateBack.
	 */
	@Override
	public void finish() {
		super.finish();
		navigateBack();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GarvaroApp.setContext(this);
    }

	@Override
	protected void onResume() {
		super.onResume();

		GarvaroApp.setContext(this);
		
		// Assigned on each resume after the subclass has set its layout; null if that layout lacks
		// a loader view.
		loader = (LinearLayout) findViewById(R.id.loader);
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		navigateBack();
	}
	
	private void navigateBack(){
		overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
		
		BinaryTaskPool.clearQueue();
		JsonTaskPool.getInstance().clearQueue();
	}
	
	/**
	 * Always returns true, so menu items with unmatched ids are treated as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.logout:
			GCMBroadcastManager.getInstance().unregister(this);
			logOut();
			break;
		case R.id.settings:
			navigateTo(SettingsActivity.class);
			break;
		case R.id.news:
			navigateTo(NewsActivity.class);
			break;
		default:
			break;
		}

		return true;
	}

	public void navigateTo(Class<? extends Activity> activity) {
		navigateTo(activity, new Bundle());
	}

	/**
	 * Both task queues are cleared before the new screen starts; options are copied in as extras,
	 * and this map screen stays below it.
	 */
	public void navigateTo(Class<? extends Activity> activity, Bundle options) {
		JsonTaskPool.getInstance().clearQueue();
		BinaryTaskPool.clearQueue();
		
		Intent intent = new Intent(this, activity);
		intent.putExtras(options);
		startActivity(intent);

		overridePendingTransition(R.anim.appear_from_right, R.anim.disappear_to_left);  
	} 


	
	/**
	 * Safe to call from a worker thread because the change is posted with runOnUiThread; a missing
	 * loader makes it a no-op, and hiding keeps the loader's space.
	 */
	public void setLoaderVisibility(final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loader != null) {
					if (visible) {
						loader.setVisibility(View.VISIBLE);
					} else {
						loader.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		
	}

	
	/**
	 * Clears the account and request cookie, then finishes this screen and opens AuthActivity.
	 */
	public void logOut() {
		Account.getInstance().clear();
		Request.clearCookie();
		
		Intent i = new Intent(this, AuthActivity.class);
		finish();
		startActivity(i);
	}
	
	/**
	 * Required by MapActivity; false states that this screen shows no route.
	 */
	protected boolean isRouteDisplayed() {
        return false;
    }
}
