package com.valdalia.iwi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose measured height always equals its measured width, so the view is square and
 * sized by width.
 */
public class SquareImage extends ImageView {
	public SquareImage(Context context) {
		super(context);
	}

	public SquareImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width comes from the normal measure pass; for example a 120 by 80 measurement becomes
		// 120 by 120.
		final int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}

}
