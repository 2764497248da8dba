/*
 * Shows three pages of interest editors, titled Hobby, Professional and Personal, in a ViewPager
 * with a title indicator. All pages share one list of selected interest ids owned by this
 * activity. The list starts from the "userInterests" integer list in the launching intent, and a
 * copy is kept as the baseline. getSelectedIds hands out the live list, so changes made through it
 * are what save compares. On confirm, save diffs the two lists and posts ids to add under "new"
 * and ids to remove under "delete"; the activity finishes only when the server reports success.
 */
package com.garvaro.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.garvaro.fragment.EditInterestsHobbyFragment;
import com.garvaro.fragment.EditInterestsPersonalFragment;
import com.garvaro.fragment.EditInterestsProfessionalFragment;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.view.TitlePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditInterestsPagerActivity extends MobbFragmentActivity {

	/**
	 * Must match the cases in getItem and getPageTitle; positions beyond them fall to the
	 * defaults.
	 */
	private static final int NUMBER_OF_PAGES = 3;

	private MyFragmentPagerAdapter mMyFragmentPagerAdapter;
	private ViewPager mViewPager;

	private EditInterestsHobbyFragment editInterestsHobbyFragment;
	private EditInterestsProfessionalFragment editInterestsProfessionalFragment;
	private EditInterestsPersonalFragment editInterestsPersonalFragment;

	/**
	 * The live selection, returned by reference from getSelectedIds, so edits through that list
	 * land here.
	 */
	private List<Integer> selectedIds = new ArrayList<Integer>();
	/**
	 * Baseline snapshot of the ids as they were on entry, compared against in save.
	 */
	private List<Integer> old = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_interests_pager_activity);

		// Reassigns the field, replacing the list created by the initializer.
		selectedIds = new ArrayList<Integer>();

		// The launcher must put an integer list under "userInterests"; only a null intent is
		// skipped.
		if (getIntent() != null) {
			selectedIds.addAll(getIntent().getExtras().getIntegerArrayList(
					"userInterests"));
		}

		old = new ArrayList<Integer>();
		// Copies the elements, so later edits to selectedIds leave the baseline unchanged.
		old.addAll(selectedIds);
		mViewPager = (ViewPager) findViewById(R.id.interestsViewPager);
		initMenu();
		mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(
				getSupportFragmentManager());
		mViewPager.setAdapter(mMyFragmentPagerAdapter);
		TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.titles);
		titleIndicator.setViewPager(mViewPager);
	}

	private void initMenu() {
		ActionMenu actionMenu = (ActionMenu) findViewById(R.id.editInterestsMenu);

		actionMenu.getTitle().setText("Interests");
		actionMenu
				.setProperties(ActionMenu.ActionMenuButtons.TWO_BUTTONS,
						ActionMenu.ActionMenuLayout.TITLE_CENTER);

		actionMenu.getFirstButton().setImageResource(
				R.drawable.back_actionmenu_button);
		actionMenu.getFirstButton().setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						goBack();
					}
				});

		actionMenu.getSecondButton().setImageResource(
				R.drawable.ok_actionmenu_button);
		actionMenu.getSecondButton().setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						save();
					}
				});
	}

	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String titleName;
			switch (position) {
			case 0:
				titleName = "Hobby";
				break;
			case 1:
				titleName = "Professional";
				break;
			case 2:
				titleName = "Personal";
				break;
			default:
				titleName = "Empty";
				break;
			}
			return titleName;
		}

		@Override
		public Fragment getItem(int index) {
			Fragment f = null;
			switch (index) {
			case 0:
				f = getEditInterestsHobbyFragment();
				break;
			case 1:
				f = getEditInterestsProfessionalFragment();
				break;
			case 2:
				f = getEditInterestsPersonalFragment();
				break;
			default:
				f = getEditInterestsHobbyFragment();
			}
			return f;
		}

		@Override
		public int getCount() {
			return NUMBER_OF_PAGES;
		}
	}

	/**
	 * Lazy creation keeps one fragment per page for each activity instance, so the adapter gets
	 * the same object on every call.
	 */
	private Fragment getEditInterestsHobbyFragment() {
		if (editInterestsHobbyFragment == null) {
			editInterestsHobbyFragment = EditInterestsHobbyFragment
					.newInstance();
		}
		return editInterestsHobbyFragment;
	}

	private Fragment getEditInterestsProfessionalFragment() {
		if (editInterestsProfessionalFragment == null) {
			editInterestsProfessionalFragment = EditInterestsProfessionalFragment
					.newInstance();
		}
		return editInterestsProfessionalFragment;
	}

	private Fragment getEditInterestsPersonalFragment() {
		if (editInterestsPersonalFragment == null) {
			editInterestsPersonalFragment = EditInterestsPersonalFragment
					.newInstance();
		}
		return editInterestsPersonalFragment;
	}

	private void goBack() {
		finish();
	}

	public List<Integer> getSelectedIds() {
		return selectedIds;
	}

	/**
	 * Computes the difference in both directions: old [1,2,3] and selected [2,3,4] give new [4]
	 * and delete [1]. contains scans each list, so the cost is proportional to the product of both
	 * sizes, and an id listed twice in selectedIds but absent from old is sent twice.
	 */
	private void save() {
		JSONArray newArray = new JSONArray();
		JSONArray deletedArray = new JSONArray();
		for (Integer i : selectedIds) {
			if (!old.contains(i)) {
				newArray.put(i);
			}
		}

		for (Integer i : old) {
			if (!selectedIds.contains(i)) {
				deletedArray.put(i);
			}
		}

		postInterests(newArray, deletedArray);

	}

	private void postInterests(JSONArray newArray, JSONArray deletedArray) {
		JSONObject data = new JSONObject();
		try {
			data.put("new", newArray);
			data.put("delete", deletedArray);
		} catch (JSONException ex) {
			Log.e(this.getClass().getName(), ex.getMessage());
		}
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		// The whole payload travels as one string parameter "data", for example
		// {"new":[4],"delete":[1]}.
		requestParams.put("data", data.toString());

		RequestCallback rc = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				// Only a successful post closes the screen; on error it stays open with only a log
				// entry, so OK can be pressed again.
				goBack();
			}

			@Override
			public void onError(MobbError error) {
				// Inside the anonymous callback, this.getClass() names the callback class, not the
				// activity.
				Log.e(this.getClass().getName(), error.getMessage());
			}
		};

		Request.postResource("v1/profile/interests/", requestParams, rc);
	}
}
