package com.valdalia.iwi.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.valdalia.iwi.R;
import com.valdalia.iwi.util.IWILOG;

/**
 * Wraps a PopupWindow tied to an anchor view. The constructor calls onCreate last, after the
 * window exists, so subclasses can set content there.
 */
public class IWIPopupWindow
{
	protected final View anchor;
	private final PopupWindow window;
	private View root;

	public IWIPopupWindow(View anchor, Bundle arguments)
	{
		this.anchor = anchor;
		this.window = new PopupWindow(anchor.getContext());
		this.window.setBackgroundDrawable(anchor.getContext().getResources().getDrawable(R.color.transparent));

		// when a touch even happens outside of the window
		// make the window go away
		this.window.setTouchInterceptor(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					IWIPopupWindow.this.window.dismiss();
					return true;
				}
				return false;
			}
		});
		onCreate(arguments);
	}

	protected void onCreate(Bundle arguments) {}

	protected void onShow() {}

	private void preShow()
	{
		// Content must be set before any show call.
		if (root == null) throw new IllegalStateException("setContentView was not called with a view to display.");
		// onShow runs before sizing and before the content is attached. A subclass may still swap
		// the content view here.
		onShow();
		window.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);

		window.setContentView(root);
	}
	
	public void dismiss()
	{
		window.dismiss();
	}

	public void setContentView(int layoutResID)
	{
		LayoutInflater inflator =
			(LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflator.inflate(layoutResID, null));
	}

	public void setContentView(View root)
	{
		this.root = root;
		window.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener)
	{
		window.setOnDismissListener(listener);
	}
	
	public void showPopDownMenu()
	{
		showPopDownMenu(0, 0);
	}

	/**
	 * Show the popup window.
	 */
	public void showPopDownMenu(int xffset, int yoffset)
	{
		preShow();
		window.showAsDropDown(anchor, xffset, yoffset);
		
	}

	public void showQuickAction(int xoffset, int yoffset)
	{
		preShow();

		// calculate the top left corner of the popup window
		final int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		Rect anchorRect =
			new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());
		
		// anchor rect is the rectangle of the anchor in absolute value
		// root is the layout of the little menu
		root.measure(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int rootHeight = root.getMeasuredHeight();

		// Example: the anchor top is at 100 px and the popup is 150 px tall. It does not fit
		// above, so y becomes the anchor bottom plus yoffset.
		int xPos = anchorRect.left + xoffset;
		int yPos = anchorRect.top - rootHeight + yoffset;
		// not enough room above the anchor, so place it below
		if (rootHeight > anchorRect.top)
		{
			IWILOG.i("popup", "here");
			yPos = yoffset + anchorRect.bottom;
		}

		window.setWidth(anchor.getWidth());
		window.showAtLocation(anchor, Gravity.NO_GRAVITY,
							  xPos,
							 yPos);
	}

	/**
	 * Toggle the popup list menu if it is visible dismiss it and
	 * display it if it is not displayed
	 */
	public void toggle(int xoffset, int yoffset)
	{
		// Toggle uses quick-action placement, not the drop-down.
		if (window.isShowing())	window.dismiss();
		else showQuickAction(xoffset, yoffset);
	}
}
