package com.valdalia.iwi.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that does not take on the pressed state while its parent is
 * pressed.
 */
public class DontPressWithParentLinearLayout extends LinearLayout {

	public DontPressWithParentLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DontPressWithParentLinearLayout(Context context) {
		super(context);
	}

	@Override
	public void setPressed(boolean pressed) {
		// Press requests are ignored while the parent View is pressed. Unpressing always passes
		// through, so the pressed state can still clear.
		if (pressed && (getParent() instanceof View)
				&& ((View) getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
	}
}
