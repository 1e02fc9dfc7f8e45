/*
 * Supplies the home screen's popup menu with two fixed entries, add contact and people search,
 * each a constant icon and label. MenuPopupAdapter does all the rendering; this class only returns
 * the shared static array.
 */
package com.valdalia.iwi.adapters;

import android.content.Context;

import com.valdalia.iwi.R;
import com.valdalia.iwi.fragments.IViewWithPopup;

public class HomePopupAdapter extends MenuPopupAdapter{

    public static final IMenuItem menuAddContact = new MenuPopupAdapter.StaticMenuItem(R.drawable.icn_people, R.string.add_contact);
    public static final IMenuItem menuSearchPeople = new MenuPopupAdapter.StaticMenuItem(R.drawable.icn_search, R.string.people);

    /**
     * Array order is row order, and the last entry is the one given the collapse control.
     */
    public static final IMenuItem[] menuSet = {
            menuAddContact,
            menuSearchPeople,
    };

    public HomePopupAdapter(Context context, IViewWithPopup popupOwner){
        super(context, popupOwner);
    }
    @Override
    protected MenuPopupAdapter.IMenuItem[] getMenuSet(){
        return menuSet;
    }
}
