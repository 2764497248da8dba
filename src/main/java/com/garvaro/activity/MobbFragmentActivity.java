/*
 * Base class for support-library FragmentActivity screens, repeating the navigation, options menu,
 * logout and loader handling of the plain-activity base. onCreate and onResume both hand this
 * activity to GarvaroApp.setContext so the app-wide context tracks the foreground screen. Each
 * forward navigation, finish and back press clears the JSON and binary task queues, with a
 * left-sliding animation forward and a right-sliding one back. Subclasses must set their content
 * view in onCreate for the loader lookup in onResume to find anything.
 */
package com.garvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.garvaro.app.GarvaroApp;
import com.garvaro.dto.Account;
import com.garvaro.mobbconnect.BinaryTaskPool;
import com.garvaro.mobbconnect.GCMBroadcastManager;
import com.garvaro.mobbconnect.JsonTaskPool;
import com.garvaro.mobbconnect.Request;

public class MobbFragmentActivity extends FragmentActivity {
	
	protected LinearLayout loader;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	/**
	 * Routing finish through navigateBack means logout and subclass back buttons also clear queues
	 * and animate.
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
		// Null when the subclass layout has no view with the loader id; setLoaderVisibility checks
		// for that.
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
	 * Returns true for every item, so unmatched ids are also consumed here.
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
	 * Queues are cleared before the target starts, and the options bundle becomes its extras; the
	 * current screen is not finished.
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
	 * The visibility change always runs on the UI thread, so worker-thread callbacks may call this
	 * directly; hidden uses INVISIBLE, keeping the space.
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
	 * Account and cookie are cleared before finish, so the login screen starts with no session
	 * data held here.
	 */
	public void logOut() {
		Account.getInstance().clear();
		Request.clearCookie();
		
		Intent i = new Intent(this, AuthActivity.class);
		finish();
		startActivity(i);
	}
}
