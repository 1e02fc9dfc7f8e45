/*
 * One list instance backs the SimpleAdapter, so showPlaces refills it in place and then notifies
 * the adapter. The adapter shows each row's "name" and "vicinity" as two text lines. The last
 * stored results are shown first. The receiver is registered only between onResume and onPause, so
 * results broadcast while paused are not seen.
 */
package com.valdalia.iwi.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.valdalia.iwi.R;
import com.valdalia.iwi.location.PlacesConstants;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list of places near the current location, as the places lookup last found them. A tap hands
 * the place's name, vicinity and position to the activity, which must be a PlaceHandler.
 */
public class PlaceListFragment extends ListFragment {

	/**
	 * The host activity must implement this; otherwise the cast in onListItemClick throws
	 * ClassCastException.
	 */
	public interface PlaceHandler {
		void onPlaceSelected(String name, String vicinity, double lat, double lng);
	}

	private static final String TAG = PlaceListFragment.class.getSimpleName();

	/**
	 * This instance is the adapter's data, so it is cleared and refilled rather than replaced.
	 */
	private final List<Map<String, Object>> places = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;

	/**
	 * Each places lookup is announced with its results.
	 */
	private final BroadcastReceiver placesUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showPlaces(intent.getStringExtra(PlacesConstants.EXTRA_KEY_PLACES));
		}
	};

	/**
	 * Fills the list from the lookup's JSON results: [{"name", "vicinity", "lat", "lng"}, ...].
	 */
	private void showPlaces(String placesJson) {
		// A null or unreadable result leaves the list empty. A parse error partway through keeps
		// the rows added before it.
		places.clear();
		if (placesJson != null) {
			try {
				for (Object o : JSONUtil.jsonArrayToList(new JSONArray(placesJson))) {
					JSONObject place = (JSONObject) o;
					Map<String, Object> row = new HashMap<String, Object>();
					row.put("name", JSONUtil.getString("name", place));
					row.put("vicinity", JSONUtil.getString("vicinity", place));
					// optDouble yields NaN when the field is missing or not a number.
					row.put("lat", place.optDouble("lat"));
					row.put("lng", place.optDouble("lng"));
					places.add(row);
				}
			} catch (JSONException e) {
				IWILOG.w(TAG, "places unreadable: " + e);
			}
		}
		// The adapter must already exist, so this cannot run before onActivityCreated. The
		// receiver is registered later, in onResume.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new SimpleAdapter(getActivity(), places, android.R.layout.simple_list_item_2,
				new String[] {"name", "vicinity"}, new int[] {android.R.id.text1, android.R.id.text2});
		// This text shows only while the list is empty.
		setEmptyText(getString(R.string.loading_label));
		setListAdapter(adapter);

		// The places found last are shown until a new lookup answers.
		showPlaces(getActivity().getSharedPreferences(PlacesConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE)
				.getString(PlacesConstants.SP_KEY_PLACES, null));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes places directly because the list has no header rows.
		Map<String, Object> place = places.get(position);
		((PlaceHandler) getActivity()).onPlaceSelected((String) place.get("name"), (String) place.get("vicinity"),
				(Double) place.get("lat"), (Double) place.get("lng"));
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(placesUpdatedReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(placesUpdatedReceiver,
				new IntentFilter(PlacesConstants.PLACES_UPDATED_ACTION));
	}
}
