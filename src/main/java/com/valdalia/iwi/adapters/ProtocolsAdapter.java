/*
 * Lists the protocols a user may pick, one row per entry of Proto.PICKABLE_PROTOS in array order,
 * each showing the protocol's logo and readable name.
 */
package com.valdalia.iwi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdalia.iwi.R;
import com.valdalia.iwi.data.Proto;

public class ProtocolsAdapter extends BaseAdapter {
    LayoutInflater inflater;

    public ProtocolsAdapter(Context c) {
        inflater = LayoutInflater.from(c);
    }

    public int getCount() {
        return Proto.PICKABLE_PROTOS.length;
    }

    @Override
    public Proto getItem(int position) {
        return Proto.PICKABLE_PROTOS[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id because the rows come from a fixed array.
        return position;
    }

    /**
     * Inflates protocols_item only when no recycled row is given. The logo and name views are
     * looked up on every call because no holder is cached.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.protocols_item, parent, false);
        }
        Proto proto = getItem(position);

        ((ImageView) convertView.findViewById(R.id.logo)).setImageResource(proto.getLogoResource());
        ((TextView) convertView.findViewById(R.id.name)).setText(proto.userFriendlyString());

        return convertView;
    }

}
