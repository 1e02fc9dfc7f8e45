/*
 * Base adapter for popup menus: each subclass supplies the item array through getMenuSet, which
 * every adapter method calls again rather than caching. Items return an icon and a label resource
 * id and may vary them with the popup owner. Each row shows the icon and the label in upper case.
 * The last row also shows a control that calls popupOwner.dismissPopup.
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
import com.valdalia.iwi.fragments.IViewWithPopup;

public abstract class MenuPopupAdapter extends BaseAdapter{

    /**
     * Both methods return resource ids and receive the popup owner, so an item may change its icon
     * or label with the owner's state.
     */
    public interface IMenuItem{
        int getIcon(com.valdalia.iwi.fragments.IViewWithPopup popupOwner);
        int getName(com.valdalia.iwi.fragments.IViewWithPopup popupOwner);
    }

    /**
     * Returns the same icon and label ids whatever owner is passed.
     */
    static class StaticMenuItem implements IMenuItem{

        private int icon;
        private int nameRes;

        public StaticMenuItem(int icon, int nameRes){
            this.icon = icon;
            this.nameRes = nameRes;
        }

        @Override
        public int getIcon(com.valdalia.iwi.fragments.IViewWithPopup popupOwner){
            return icon;
        }

        @Override
        public int getName(com.valdalia.iwi.fragments.IViewWithPopup popupOwner){
            return nameRes;
        }

    }

    private Context context;

    protected com.valdalia.iwi.fragments.IViewWithPopup popupOwner;

    public MenuPopupAdapter(Context context, com.valdalia.iwi.fragments.IViewWithPopup popupOwner){
        this.context = context;
        this.popupOwner = popupOwner;
    }

    @Override
    public int getCount(){
        return getMenuSet().length;
    }

    @Override
    public Object getItem(int position){
        return getMenuSet()[position];
    }

    @Override
    public long getItemId(int position){
        // The item id is the icon resource id, so two items sharing an icon also share an id.
        return getMenuSet()[position].getIcon(popupOwner);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.action_row, null);
        }
        IMenuItem menuItem = getMenuSet()[position];
        // The row's tag holds the menu item itself, so code reading the tag gets the chosen entry.
        convertView.setTag(menuItem);
        ImageView action_icon = (ImageView) convertView.findViewById(R.id.action_icon);
        action_icon.setImageResource(menuItem.getIcon(popupOwner));
        TextView action_name = (TextView) convertView.findViewById(R.id.action_name);
        // The label is upper-cased with the default locale after the resource string is looked up.
        action_name.setText(context.getResources().getString(menuItem.getName(popupOwner)).toUpperCase());
        View action_less = convertView.findViewById(R.id.action_less);
        // Rows are recycled, so the collapse control is shown on the last row and explicitly
        // hidden on every other row; a reused last row would otherwise keep it.
        if(position == getCount() -1){
            action_less.setVisibility(View.VISIBLE);
            action_less.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    popupOwner.dismissPopup();
                }
            });
        }else{
            action_less.setVisibility(View.GONE);
        }
        return convertView;
    }

    protected abstract MenuPopupAdapter.IMenuItem[] getMenuSet();

}
