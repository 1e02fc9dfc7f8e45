/*
 * An ImageButton that ignores requests to become pressed while its parent View is pressed. Tapping
 * a pressed parent therefore does not also highlight this button.
 */
package com.valdalia.iwi.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * An ImageButton that does not take on the pressed state while its parent is
 * pressed.
 */
public class DontPressWithParentImageButton extends ImageButton {

	public DontPressWithParentImageButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public DontPressWithParentImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DontPressWithParentImageButton(Context context) {
		super(context);
	}

	@Override
	public void setPressed(boolean pressed) {
		// Only pressed=true is dropped here; clearing the pressed state always reaches super.
		if (pressed && (getParent() instanceof View)
				&& ((View) getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
	}
}
