/*
 * Slides the content view right to uncover a drawer laid out beneath it. onInterceptTouchEvent
 * uses the down point and swipe direction to decide whether a drag belongs to the drawer.
 * onTouchEvent then moves the decor by each event's delta and settles it on release, and
 * openDrawer(boolean) animates the rest of the way with mScroller. They share the gesture
 * coordinates, mDecorOffsetX and the mDrawerOpened and mDrawerMoving flags of
 * DrawerGarmentAbstract.
 */
package com.valdalia.iwi.widgets;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.valdalia.iwi.R;

public class LeftDrawerGarment extends DrawerGarmentAbstract{

	public LeftDrawerGarment(Activity activity, int drawerLayout, int contentId) {
		super(activity, drawerLayout, contentId);
		mSwipeAreaToOpenWidth = 0;
		reconfigureViewHierarchy();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = false;
		final ViewConfiguration con = ViewConfiguration.get(getContext());
		if (mDrawerEnabled) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mGestureCurrentX = mGestureStartX = (int)(ev.getX() + 0.5f);
					mGestureCurrentY = mGestureStartY = (int)(ev.getY() + 0.5f);
		
					intercepted = false;
					if (mGestureStartX < mSwipeAreaToOpenWidth && !mDrawerOpened) mGestureStarted = true;
					if (mGestureStartX > mDrawerWidth && mDrawerOpened) mGestureStarted = true;
					break;
		
				case MotionEvent.ACTION_UP:
					// If the gesture began right of an open drawer, its release closes the drawer,
					// and the coordinates reset to -1 until the next down.
					if (mGestureStartX > mDrawerWidth && mDrawerOpened) closeDrawer();
					mGestureStarted = false;
					mGestureCurrentX = mGestureStartX = mGestureCurrentY = mGestureStartY = -1;
					intercepted = false;
					break;
					
					
				case MotionEvent.ACTION_MOVE:
					if (mGestureStarted){
						if (!mDrawerOpened)	if (ev.getX() < mGestureCurrentX || ev.getX() < mGestureStartX){
							mGestureStarted = false;
							break;
						}
						mGestureCurrentX = (int)(ev.getX() + 0.5f);
						mGestureCurrentY = (int)(ev.getY() + 0.5f);
						// With a slop of 24, a drag from 100 to 140 travels 40 and is taken over,
						// so onTouchEvent receives the rest of it.
						intercepted = (Math.abs(mGestureCurrentX - mGestureStartX) > ViewConfigurationCompat.getScaledPagingTouchSlop(con));
					}
					
					break;
					
			}
		}
		return intercepted;
	}
	
	/**
	 * Widens the touch strip until the widest drawer plus the strip covers the decor, then pads
	 * the drawer on the right so the strip stays uncovered. Example: decor 1080, max drawer 800
	 * and strip 100 give 900 < 1080, so the strip becomes 280; a drawer measured at 1080 exceeds r
	 * - 280 = 800 and shrinks to 800.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final Resources resources = getContext().getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        int decorWidth = mDecorContent.getMeasuredWidth();
        if (mMaxDrawerWidth + mTouchTargetWidth < decorWidth) mTouchTargetWidth = decorWidth - mMaxDrawerWidth;
        
        
        mDrawerWidth = mDrawerContent.getMeasuredWidth();
        if(mDrawerWidth>r-mTouchTargetWidth){
        	mDrawerContent.setPadding(0,  0, mTouchTargetWidth,0);
        	mDrawerWidth = mDrawerWidth - mTouchTargetWidth;
        }
        mDrawerContent.layout(l, 0, r, b);
        // Keeping the decor's current left edge stops a relayout from snapping a dragged or open
        // drawer shut.
        mDecorContent.layout(mDecorContent.getLeft(), 0, mDecorContent.getLeft() + r, b);
        
        mShadowDrawable = getResources().getDrawable(R.drawable.decor_shadow_left);
        mShadowDrawable.setBounds(-mShadowWidth,0,0, metrics.heightPixels);
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;

		// Measured before mGestureCurrentX is updated, so deltaX is the move since the previous
		// event.
		int deltaX = (int) (ev.getX()+0.5f) - mGestureCurrentX;
		if (mVelocityTracker == null) {
		    mVelocityTracker = VelocityTracker.obtain();
		}
		            
		mVelocityTracker.addMovement(ev);

		mGestureCurrentX = (int)(ev.getX() + 0.5f);
		mGestureCurrentY = (int)(ev.getY() + 0.5f);
		
		switch (ev.getAction()) {
		        case MotionEvent.ACTION_MOVE:{
		        	// Offsets are clamped to 0..mDrawerWidth. With a drawer of 800 at offset 780,
		        	// a delta of 40 moves the decor only 20 and marks it opened; going below 0
		        	// snaps it back and marks it closed.
		        	mDrawerMoving = true;
		        	handled = true;
		            // Moving the drawer
		        	
		            	if (mDecorOffsetX + deltaX > mDrawerWidth){
		            		if (mDecorOffsetX != mDrawerWidth){
		        			mDrawerOpened = true;
							mDecorContent.offsetLeftAndRight((mDrawerWidth - mDecorOffsetX));
							mDecorOffsetX = mDrawerWidth;
							if (mDrawerCallbacks != null) mDrawerCallbacks.onDrawerOpening();
							
							invalidate();
		            		}
						break;
						
		            	}else if(mDecorOffsetX + deltaX < 0){
		            		if (mDecorOffsetX != 0){
		        			mDrawerOpened = false;
							mDecorContent.offsetLeftAndRight((0 - mDecorContent.getLeft()));
							mDecorOffsetX = 0;
							invalidate();
		            		}
							break;
		            	}
						
		        		mDecorContent.offsetLeftAndRight(deltaX);
		        		mDecorOffsetX += deltaX;
						
		        		if (mDrawerCallbacks != null) mDrawerCallbacks.onDrawerOpening();
		        
		        invalidate();
		        break;
		        }
		            
		        // Finish the drawer moving
		        case MotionEvent.ACTION_UP: {
		        	handled = true;
		        	mGestureStarted = false;
		                    mDrawerMoving = false;
		                
		                    final ViewConfiguration con= ViewConfiguration.get(getContext());
		                    // Velocity is in pixels per second. A rightward fling opens and a
		                    // leftward one closes, while a slow release opens only past half the
		                    // screen, beyond 540 on a 1080-pixel screen. The flag is preset to the
		                    // opposite state because openDrawer(boolean) only scrolls while
		                    // mDrawerOpened is false.
		                    mVelocityTracker.computeCurrentVelocity(1000);
		                    if(Math.abs(mVelocityTracker.getXVelocity()) > con.getScaledMinimumFlingVelocity()){
		                    	if(mVelocityTracker.getXVelocity() > 0){
		                    		mDrawerOpened = false;
		                    		 openDrawer();
		                    	}else{
		                    		 mDrawerOpened = true;
		                    		 closeDrawer();
		                    	}
		                    }else{
									int screenWidth = getResources().getDisplayMetrics().widthPixels;
		                    	if(mDecorOffsetX> ((double)screenWidth)/2){
		                    		mDrawerOpened = false;
		                    		 openDrawer();
		                    	}else{
		                    		 mDrawerOpened = true;
		                    		 closeDrawer();
		                    		 }
		                    	} 
		        }
		}
    
    return handled;
	}
	
	@Override
	public void openDrawer(boolean animate) {
		
		// Queued open and close runnables from an earlier animation are removed so they do not
		// compete with this one.
		if (mDrawerMoving) {
       	mScrollerHandler.removeCallbacks(mDrawCloseRunnable);
       	mScrollerHandler.removeCallbacks(mDrawOpenRunnable);
  	  }
		if (!mDrawerOpened) {
			mDrawerMoving = true;
			if (mDrawerCallbacks != null) mDrawerCallbacks.onDrawerOpening();
			
			int end = mDecorContent.getWidth();
			
			
			// dx is the target minus the current offset: from 300 to a drawer of 800 the scroll
			// runs 500, instantly when animate is false. A drawer wider than the decor less the
			// strip targets that narrower width instead.
			if(mDrawerWidth>end-mTouchTargetWidth)
				mScroller.startScroll(mDecorOffsetX, 0, end-mTouchTargetWidth - mDecorOffsetX, 0, 
						animate ? SCROLL_DURATION : 0);
			else
			mScroller.startScroll(mDecorOffsetX, 0, mDrawerWidth - mDecorOffsetX, 0, 
					animate ? SCROLL_DURATION : 0);
			mScrollerHandler.postDelayed(mDrawOpenRunnable, POST_DELAY);
		
		}
	}
	
}
