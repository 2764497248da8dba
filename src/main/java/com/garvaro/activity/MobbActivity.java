/*
 * Base class for plain activities, giving them shared navigation, the options menu, logout and a
 * loading indicator. onCreate and onResume both pass this activity to GarvaroApp.setContext, so
 * the app-wide context follows the screen in front. Forward navigation, finish and back press each
 * clear the JSON and binary task pools' queues, and forward and backward moves use opposite slide
 * animations. The loader view is looked up on every resume and stays null on layouts without one.
 */
package com.garvaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

public class MobbActivity extends Activity {

	protected LinearLayout loader;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	/**
	 * Overridden so every finish, including logout and subclass back buttons, also runs
	 * navigateBack's animation and queue clearing.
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

		// Looked up after the subclass has set its content view in onCreate; findViewById gives
		// null if the layout has no loader, which setLoaderVisibility allows.
		loader = (LinearLayout) findViewById(R.id.loader);
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		navigateBack();
	}
	
	/**
	 * Sets the right-sliding exit animation and drops queued JSON and binary requests when this
	 * screen is left.
	 */
	private void navigateBack(){
		overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
		
		BinaryTaskPool.clearQueue();
		JsonTaskPool.getInstance().clearQueue();
	}
	
	/**
	 * Reports every item as handled, including ids not matched here.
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
	 * Clears both task queues before starting the target with options as its extras; this activity
	 * stays on the back stack.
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
	 * Callable from any thread, since the change is posted to the UI thread; does nothing when no
	 * loader was found. INVISIBLE keeps the loader's layout space.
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
	 * Clears the stored account and the request cookie first, then finishes this screen (running
	 * navigateBack) and opens AuthActivity.
	 */
	public void logOut() {
		Account.getInstance().clear();
		Request.clearCookie();
		
		Intent i = new Intent(this, AuthActivity.class);
		finish();
		startActivity(i);
	}
}
