package com.valdalia.iwi.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView that does not take on the pressed state while its parent is
 * pressed.
 */
public class DontPressWithParentTextView extends TextView {

	public DontPressWithParentTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DontPressWithParentTextView(Context context) {
		super(context);
	}

	@Override
	public void setPressed(boolean pressed) {
		// A null or non-View parent never blocks the press. Unpressing always reaches super, so
		// the state can still clear.
		if (pressed && (getParent() instanceof View)
				&& ((View) getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
	}
}
