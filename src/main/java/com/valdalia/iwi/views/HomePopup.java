/*
 * Fills the MenuPopup base with a HomePopupAdapter and item-click handling, both tied to the same
 * IViewWithPopup object.
 */
package com.valdalia.iwi.views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.valdalia.iwi.adapters.HomePopupAdapter;
import com.valdalia.iwi.fragments.IViewWithPopup;

public class HomePopup extends MenuPopup
{
    private AdapterView.OnItemClickListener itemClickListener;
    private ListAdapter adapter;

    /**
     * The IViewWithPopup goes into an OnItemClickListener field, so it must be a listener type. It
     * also goes to the adapter.
     */
    public HomePopup(Context context, IViewWithPopup itemClickListener, View anchor) {
        super(context, anchor);
        this.itemClickListener = itemClickListener;
        adapter = new HomePopupAdapter(context, itemClickListener);
    }

    @Override
    protected ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected AdapterView.OnItemClickListener getOnClickListener() {
        return itemClickListener;
    }
}
