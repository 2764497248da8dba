/*
 * Lists the hobby interests from the local database and marks the ones the user picked, using the
 * selection held by the hosting EditInterestsPagerActivity. onActivityCreated finds the ListView
 * and then calls showInterests. showInterests opens an InterestDao, queries the area whose id
 * comes from currentCategory, builds an InterestsAdapter from that result and the activity's
 * selected ids, and closes the DAO. The host must be an EditInterestsPagerActivity, because the
 * selected ids are read through a cast.
 */
package com.garvaro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garvaro.activity.EditInterestsPagerActivity;
import com.garvaro.activity.R;
import com.garvaro.adapter.InterestsAdapter;
import com.garvaro.dao.InterestDao;

import java.util.ArrayList;
import java.util.List;

public class EditInterestsHobbyFragment extends Fragment {
	private LayoutInflater inflater;
	private View layout;
	private List<Integer> selectedIds = new ArrayList<Integer>();
	private List<Integer> old = new ArrayList<Integer>();
	/**
	 * HOBBY carries area id 1, the value showInterests passes to getInterestForArea.
	 */
	private InterestCategory currentCategory = InterestCategory.HOBBY;
	private ListView interestsList;

	public static EditInterestsHobbyFragment newInstance() {
		EditInterestsHobbyFragment f = new EditInterestsHobbyFragment();
		return f;
	}

	public EditInterestsHobbyFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.inflater = inflater;
		return inflater.inflate(R.layout.edit_interests_hobby_fragment,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initList();
		showInterests();
	}

	private void initList() {
		interestsList = (ListView) getView().findViewById(R.id.interestsList);
	}

	private void showInterests() {
		InterestDao interestDao = new InterestDao(getActivity());
		// open must come before the query; the DAO is created and closed inside this one call.
		interestDao.open();

		InterestsAdapter interestsAdapter = new InterestsAdapter(getActivity(),
				R.layout.interest_list_item,
				interestDao.getInterestForArea(currentCategory.getId()),
				((EditInterestsPagerActivity) getActivity()).getSelectedIds());
		interestsList.setAdapter(interestsAdapter);

		// Closed only after the adapter has been built from the list that the query returned.
		interestDao.close();
	}

	/**
	 * Each constant carries a number that getId passes to InterestDao.getInterestForArea: 1, 2 or
	 * 3.
	 */
	private enum InterestCategory {
		HOBBY(1), PROFESSIONAL(2), PERSONAL(3);
		private int _id;

		InterestCategory(int id) {
			_id = id;
		}

		public int getId() {
			return _id;
		}
	}
}
