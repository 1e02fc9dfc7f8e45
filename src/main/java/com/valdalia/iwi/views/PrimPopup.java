/*
 * Popup list for choosing one of four fixed Prim values, each row showing an icon and a label.
 * Picking a row applies that prim to the shared status (and first turns off the backend auto-away
 * when AWAY is chosen), refreshes the list and closes the popup. Rows are refreshed each time the
 * popup is shown.
 */
package com.valdalia.iwi.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdalia.iwi.IWI;
import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Prim;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.util.Util;

public class PrimPopup extends IWIPopupWindow implements AdapterView.OnItemClickListener {
	/**
	 * Adapter whose labels come from a string-array resource while its icons come from PRIMS at
	 * the same index. The resource array must therefore list labels in PRIMS order and have no
	 * more than four entries, or getView indexes past PRIMS.
	 */
	private static class PrimAdapter extends BaseAdapter {
		private final Context context;
		private final String[] PRIM_STRINGS;

		public PrimAdapter(Context c) {
			context = c;
			PRIM_STRINGS = c.getResources().getStringArray(R.array.choosable_primitives);
		}

		@Override
		public int getCount() {
			return PRIM_STRINGS.length;
		}

		@Override
		public Object getItem(int position) {
			return PRIM_STRINGS[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = mInflater.inflate(R.layout.prim_row, parent, false);
			}

			((ImageView) v.findViewById(R.id.primitive)).setImageDrawable(Util
					.getStatusDrawable(PRIMS[position]));

			TextView primName = (TextView) v.findViewById(R.id.prim_name);
			primName.setText(PRIM_STRINGS[position]);
			primName.setTypeface(null, Typeface.NORMAL);

			// The check mark is always hidden here; no row is marked as the current choice.
			v.findViewById(R.id.check).setVisibility(View.INVISIBLE);

			return v;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
	/**
	 * Row order defines the meaning of a position in both the adapter and onItemClick.
	 */
	private final static Prim[] PRIMS = { Prim.AVAILABLE, Prim.BUSY, Prim.AWAY, Prim.INVISIBLE };
	private static final String TAG = PrimPopup.class.getSimpleName();
	
	private BaseAdapter adapter;

	public PrimPopup(View anchor) {
		super(anchor, null);
	}

	/**
	 * Builds the list from the anchor's context; the adapter created here is the one that onShow
	 * and onItemClick refresh, so it must run before either.
	 */
	@Override
	protected void onCreate(Bundle savedState) {
		final Context context = anchor.getContext();

		final LinearLayout root = (LinearLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.prim_popup, null);
		final ListView lv = (ListView) root.findViewById(R.id.listview);
		lv.setOnItemClickListener(this);
		adapter = new PrimAdapter(context);
		lv.setAdapter(adapter);
		setContentView(root);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Prim prim = PRIMS[position];

		// Choosing AWAY by hand first switches off backend auto-away; any other choice leaves that
		// setting unchanged.
		if (prim == Prim.AWAY) {
			IWI.status.setAutoAwayBackend(false);
		}

		// Keeps the current status value and replaces only the prim; the null and false arguments
		// are passed through as given.
		IWI.status.setStatusPrimAndFire(IWI.status.getStatus(), prim, null, false);
		adapter.notifyDataSetChanged();

		dismiss();
	}

	@Override
	protected void onShow() {
		IWILOG.i(TAG, "onShow");
		adapter.notifyDataSetChanged();
	}

}
