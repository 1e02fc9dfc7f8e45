package com.valdalia.iwi.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.valdalia.iwi.R;

/**
 * An abstract class to handle popup menu items
 *
 * To use this class:
 *  (1) implement a adapter and a onclick listener
 *  	so that the abstract functions getAdapter and getOnClickListener
 *      will return desired values
 *  (2) create an instance and call show to show it.
 *
 */
public abstract class MenuPopup
{
    protected View root;
    private Context context;
    protected PopupWindow window;
    protected View anchor;

    public MenuPopup(Context context, View anchor)
    {
        this.context = context;
        this.anchor = anchor;
        window = new PopupWindow(context);

        // when a touch even happens outside of the window
        // make the window go away
        window.setTouchInterceptor(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    window.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    public void dismiss()
    {
        window.dismiss();
    }

    /**
     * The view is inflated anew on every show, so the adapter and listener are fetched from the
     * subclass each time.
     */
    protected void generateRootView()
    {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        root = inflater.inflate(R.layout.stranger_profile_popup, null);
        ListView list = (ListView) root.findViewById(R.id.list);
        list.setAdapter(getAdapter());
        list.setOnItemClickListener(getOnClickListener());
    }

    protected abstract ListAdapter getAdapter();

    protected abstract AdapterView.OnItemClickListener getOnClickListener();

    public void show()
    {
        generateRootView();
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);

        // Outside touch is enabled above, so the constructor's interceptor dismisses the popup on
        // ACTION_OUTSIDE.
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setContentView(root);
        // The width follows the anchor, while the popup spans horizontally at the bottom.
        window.setWidth(anchor.getWidth());
        // The popup is shown over the anchor's window.
        window.showAtLocation(anchor,
                Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
    }

}
