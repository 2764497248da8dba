/*
 * Hosts the app's screens as fragments in one container, switching them by FragmentConfig and
 * keeping a back stack of configs. navigateTo and the back methods go through showFragment, which
 * records history, clears the task pool queues and calls doShowFragment. doShowFragment saves the
 * outgoing fragment's state and picks a cached or new instance per class. setFragment then commits
 * that instance with the config's arguments, animations and saved state. The activity also offers
 * location, a loading overlay, error toasts and log-out.
 */
package com.garvaro.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garvaro.app.GarvaroApp;
import com.garvaro.dao.InterestDao;
import com.garvaro.dto.Account;
import com.garvaro.fragment.FragmentConfig;
import com.garvaro.fragment.ResultProvider;
import com.garvaro.mobbconnect.BinaryTaskPool;
import com.garvaro.mobbconnect.GCMBroadcastManager;
import com.garvaro.mobbconnect.JsonTaskPool;
import com.garvaro.mobbconnect.Request;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ViewSwitcherActivity extends FragmentActivity
{
	/**
	 * One instance per fragment class, created on the first visit and reused after that.
	 */
	private final Map<Class<? extends Fragment>, Fragment> fragmentsCache = new HashMap<Class<? extends Fragment>, Fragment>();
	private RelativeLayout fragmentContainer;
	private LinearLayout loader;
	private Fragment currentFragment;
	private LocationManager locationManager;
	private Class<? extends Fragment> currentFragmentType;
	private FragmentConfig currentConfig;
	private String locationProvider;
	/**
	 * Configs of screens left by forward navigation; stepBack and navigateBackwards pop them.
	 */
	private Stack<FragmentConfig> navigationStack = new Stack<FragmentConfig>();
	/**
	 * Last saved instance state per fragment class, applied when that class is shown again.
	 */
	Map<Class<? extends Fragment>, Fragment.SavedState> states = new HashMap<Class<? extends Fragment>, Fragment.SavedState>();
	
	InterestDao interestDao;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_switcher);	  
		GarvaroApp.setContext(this);
		GCMBroadcastManager.getInstance().register(this);
		fragmentContainer = (RelativeLayout)findViewById(R.id.fragmentContainer);
		loader = (LinearLayout)findViewById(R.id.loader);
		initLocationManager();
	}
		
	private void showFragment(FragmentConfig fragmentConfig, boolean addToStack)
	{
		// Compared by reference: passing the config that is already current does nothing.
		if(currentConfig != fragmentConfig)
		{
			// Nothing shown yet leaves nothing to go back to, so going back then finishes.
			if(addToStack && currentConfig != null) 
			{
				navigationStack.push(currentConfig);
			}
			// Both task pool queues are cleared before the switch.
			BinaryTaskPool.clearQueue();
			JsonTaskPool.getInstance().clearQueue();
			doShowFragment(fragmentConfig);					
		}
	}
	
	// Reuses a cached fragment instance of the requested type or creates a new one
	private void doShowFragment(FragmentConfig fragmentConfig)
	{
		saveCurrentFragmentState();
		Class<? extends Fragment> fragmentType = fragmentConfig.getFragment();
		// When the type is cached and already current, no transaction runs, yet the new config
		// still becomes currentConfig below.
		if(fragmentsCache.containsKey(fragmentType))
		{
			if(currentFragmentType != fragmentType)
			{
				setFragment(fragmentsCache.get(fragmentType), fragmentConfig);
			}
		}
		else
		{
			try
			{
				// Needs a public no-argument constructor. On failure the error is logged and
				// nothing is cached, but the type and config are still recorded as current.
				Fragment newFragment = fragmentType.newInstance();
				fragmentsCache.put(fragmentType, newFragment);
				setFragment(newFragment, fragmentConfig);
			}
			catch (Exception e)
			{
				Log.e("Garvaro/ViewSwitcherActivity", e.getStackTrace().toString());
			}
		}
		
		currentFragmentType = fragmentType;
		currentConfig = fragmentConfig;
	}
	
	private void saveCurrentFragmentState()
	{
		if(currentFragment != null)
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			try
			{
				// saveFragmentInstanceState throws IllegalStateException when the fragment is not
				// in this manager. In that case the class keeps its earlier saved state, if it has
				// one.
				states.put(currentFragmentType, fragmentManager.saveFragmentInstanceState(currentFragment));
			}
			catch(IllegalStateException e) 
			{
				Log.e("Garvaro/ViewSwitcherActivity", e.getMessage());
			}
		}
	}
	
	private void setFragment(Fragment fragment, FragmentConfig config)
	{
		try
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			if(config.isAnimationSet()) 
			{
				fragmentTransaction.setCustomAnimations(config.getEnterAnimation(), config.getExitAnimation());
			}
			if(fragment instanceof ResultProvider)
			{
				((ResultProvider)fragment).setResultListener(config.getResultListener());
			}
			if(config.hasParameters())
			{
				fragment.setArguments(config.getParameters());
			}
			Fragment.SavedState lastState = states.get(config.getFragment());
			if(null != lastState)
			{
				fragment.setInitialSavedState(lastState);
			}
			// The first fragment is added to the empty container; later ones replace whatever it
			// holds.
			if(fragmentContainer.getChildCount() > 0)
			{
				fragmentTransaction.replace(R.id.fragmentContainer, fragment);
			}
			else
			{
				fragmentTransaction.add(R.id.fragmentContainer, fragment);
			}
			// commit throws IllegalStateException once the activity has saved its state. The catch
			// logs it, and currentFragment keeps its old value.
			fragmentTransaction.commit();
			currentFragment = fragment;
			// Runs after commit, so a reversed animation set by the back methods is used once and
			// the config animates forward on its next use.
			config.setStraightAnimation();
		}
		catch(IllegalStateException e)
		{
			Log.e("ViewSwitcherActivity", e.getMessage());
		}
	}
	
	public void navigateTo(FragmentConfig fragmentConfig)
	{
		showFragment(fragmentConfig, true);
	}
	
	public void navigateTo(FragmentConfig fragmentConfig, boolean addToStack)
	{
		showFragment(fragmentConfig, addToStack);
	}
	
	/**
	 * Pops steps configs and shows only the last one popped, without pushing the current screen.
	 * Example: with the stack [A, B, C] and steps 2, it pops C, then pops and shows B, leaving
	 * [A]. If the stack empties before the final step, nothing is shown; unlike navigateBackwards,
	 * it never finishes.
	 */
	public void stepBack(int steps)
	{
		while(steps > 0)
		{
			if(!navigationStack.empty())
			{
				FragmentConfig config = navigationStack.pop();
				if(steps == 1) 
				{
					config.setReversedAnimation();
					showFragment(config, false);
				}
			}
			--steps;
		}
	}

	/**
	 * Shows the previous screen with the reversed animation, or finishes the activity when no
	 * history is left.
	 */
	public void navigateBackwards()
	{
		if(!navigationStack.empty())
		{
			FragmentConfig config = navigationStack.pop();
			config.setReversedAnimation();
			showFragment(config, false);
		}
		else
		{
			finish();
		}
	}

	public void logOut()
	{
		Account.getInstance().clear();
		Request.clearCookie();
		Intent loginIntent = new Intent(this, AuthActivity.class);
		finish();
		startActivity(loginIntent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private void initLocationManager()
	{
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With enabledOnly true, getBestProvider returns null when it finds no enabled provider,
		// and the empty name replaces that null.
		locationProvider = locationManager.getBestProvider(criteria, true);
		if (locationProvider == null) locationProvider = "";
	}

	public Location getMyLocation()
	{
		Location myLocation = locationManager.getLastKnownLocation(locationProvider);
		// Without a last fix, the result is a new Location named after the provider, with latitude
		// and longitude 0.
		if (myLocation == null)
		{
			myLocation = new Location(locationProvider);
			Log.e("ViewSwitcherActivity", "no last known location");
		}
		return myLocation;
	}
	
	public void setLoaderVisibility(final boolean visible)
	{
		// Posted to the UI thread so background callbacks can call it. INVISIBLE keeps the
		// overlay's layout space.
		runOnUiThread(new Runnable()
		{	
			@Override
			public void run()
			{
				if(null != loader)
				{
					if(visible) loader.setVisibility(View.VISIBLE);
					else loader.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	public void showError(final String error)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(ViewSwitcherActivity.this, error, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Stores the bundle on the current config, so a screen must have been shown first;
	 * currentConfig starts null.
	 */
	public void saveFragmentState(Bundle state) 
	{
		currentConfig.setState(state);
	}
	
	public Bundle getFragmentState()
	{
		return currentConfig.getState();
	}
	
	public Fragment getCurrentFragment()
	{
		return currentFragment;
	}
}
