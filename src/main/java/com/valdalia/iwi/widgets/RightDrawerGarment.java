/*
 * Mirrors the left drawer for one that slides in from the right, moving the content view to
 * negative offsets down to -mDrawerWidth. onInterceptTouchEvent claims drags that start near the
 * right edge or left of an open drawer. onTouchEvent moves the decor by each event's delta and
 * settles it on release, and openDrawer(boolean) animates the rest with mScroller. They share the
 * gesture coordinates, mDecorOffsetX and the opened and moving flags of DrawerGarmentAbstract.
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

public class RightDrawerGarment extends DrawerGarmentAbstract {

	public RightDrawerGarment(Activity activity, int drawerLayout, int contentId) {
		super(activity, drawerLayout, contentId);
		mSwipeAreaToOpenWidth = 0;
		reconfigureViewHierarchy();
	}
	
	
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = false;
		final ViewConfiguration con = ViewConfiguration.get(getContext());

		// Nothing is intercepted while mSwipeAreaToOpenWidth is 0. Edge positions are measured
		// from the display width, so on a 1080-pixel screen with a 40-pixel area, a gesture on a
		// closed drawer starts only beyond x = 1040.
		if (mDrawerEnabled && mSwipeAreaToOpenWidth!=0) {
			final int screenWidth = getResources().getDisplayMetrics().widthPixels;
	
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mGestureCurrentX = mGestureStartX = (int)(ev.getX() + 0.5f);
					mGestureCurrentY = mGestureStartY = (int)(ev.getY() + 0.5f);
	
					intercepted = false;
					if (mGestureStartX > screenWidth - mSwipeAreaToOpenWidth && !mDrawerOpened) mGestureStarted = true;
					if (mGestureStartX < screenWidth - mDrawerWidth && mDrawerOpened) mGestureStarted = true;
					break;
	
				case MotionEvent.ACTION_UP:
					if (mGestureStartX < screenWidth - mDrawerWidth && mDrawerOpened) closeDrawer();
					mGestureStarted = false;
					mGestureCurrentX = mGestureStartX = mGestureCurrentY = mGestureStartY = -1;
					intercepted = false;
					break;
	
	
				case MotionEvent.ACTION_MOVE:
					if (mGestureStarted) {
						// While the drawer is closed, any move back to the right cancels the
						// gesture; once the drag passes the paging touch slop, onTouchEvent takes
						// it over.
						if (!mDrawerOpened) if (ev.getX() > mGestureCurrentX || ev.getX() > mGestureStartX) {
							mGestureStarted = false;
							break;
						}
						mGestureCurrentX = (int)(ev.getX() + 0.5f);
						mGestureCurrentY = (int)(ev.getY() + 0.5f);
						intercepted = (Math.abs(mGestureCurrentX - mGestureStartX) > ViewConfigurationCompat.getScaledPagingTouchSlop(con));
					}
	
					break;
	
			}
		}
		return intercepted;
	}
	
	/**
	 * Widens the touch strip until the widest drawer plus the strip covers the decor, then pads
	 * the drawer on the left so the strip on that side stays uncovered. Example: decor 1080, max
	 * drawer 800 and strip 100 give 900 < 1080, so the strip becomes 280; a drawer measured at
	 * 1080 exceeds r - 280 = 800 and shrinks to 800.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final Resources resources = getContext().getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        int decorWidth = mDecorContent.getMeasuredWidth();
        if (mMaxDrawerWidth + mTouchTargetWidth < decorWidth) mTouchTargetWidth = decorWidth - mMaxDrawerWidth;
        
        mDrawerWidth = mDrawerContent.getMeasuredWidth();
        if(mDrawerWidth>r-mTouchTargetWidth){
        	mDrawerContent.setPadding(mTouchTargetWidth, 0, 0, 0);
        	mDrawerWidth = mDrawerWidth - mTouchTargetWidth;
        }
        mDrawerContent.layout(l, 0, r, b);
        // Keeping the decor's current left edge stops a relayout from snapping a dragged or open
        // drawer shut.
        mDecorContent.layout(mDecorContent.getLeft(), 0, mDecorContent.getLeft() + r, b);
        
        mShadowDrawable = getResources().getDrawable(R.drawable.decor_shadow_right);
        // The shadow strip is placed just right of r, mShadowWidth wide and the height of the
        // display.
        mShadowDrawable.setBounds(r, 0,  r+ mShadowWidth, metrics.heightPixels);
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;

        // deltaX is measured from the previous event before the current position is stored, so
        // each move shifts the decor by the distance since the last event.
        int deltaX = (int) (ev.getX()+0.5f) - mGestureCurrentX;
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
                    
        mVelocityTracker.addMovement(ev);
        
        mGestureCurrentX = (int)(ev.getX() + 0.5f);
		mGestureCurrentY = (int)(ev.getY() + 0.5f);
        
        switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:{
                	// Offsets are clamped to -mDrawerWidth..0. With a drawer of 800 at -780, a
                	// delta of -40 moves the decor only -20 and marks it opened; passing 0 snaps
                	// it back and marks it closed.
                	mDrawerMoving = true;
                	handled = true;
                    // Moving the drawer; the decor slides to negative offsets
                    
                	
                    	if (mDecorOffsetX + deltaX < (-mDrawerWidth)){
                    		if (mDecorOffsetX != -mDrawerWidth){
                			mDrawerOpened = true;
        					mDecorContent.offsetLeftAndRight((-mDrawerWidth - mDecorOffsetX));
        					mDecorOffsetX = -mDrawerWidth;
        					if (mDrawerCallbacks != null) mDrawerCallbacks.onDrawerOpening();
        					invalidate();
                    		}
                    		break;
       					
                    	}else if(mDecorOffsetX + deltaX > 0){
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
                    // Velocity is in pixels per second. A leftward fling, with negative velocity,
                    // opens and a rightward one closes. The flag is preset to the opposite state
                    // because openDrawer(boolean) only scrolls while mDrawerOpened is false.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    if(Math.abs(mVelocityTracker.getXVelocity()) > con.getScaledMinimumFlingVelocity()){
                    	if(mVelocityTracker.getXVelocity() < 0){
                    		mDrawerOpened = false;
                    		 openDrawer();
                    	}else{
                    		 mDrawerOpened = true;
                    		 closeDrawer();
                    	}
                    }else{
								int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    	// Open when the decor has moved left past half the screen, as the left
                    	// drawer does to the right.
                    	if(mDecorOffsetX< -((double)screenWidth)/2){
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
		// compete with this scroll.
		if (mDrawerMoving) {
             	mScrollerHandler.removeCallbacks(mDrawCloseRunnable);
             	mScrollerHandler.removeCallbacks(mDrawOpenRunnable);
        	  }
		
		if (!mDrawerOpened) {
			
			
			mDrawerMoving = true;
			if (mDrawerCallbacks != null) mDrawerCallbacks.onDrawerOpening();
			
			int end = mDecorContent.getWidth();
			
			// Targets are negative here: from offset -300 with a drawer of 800, dx is -800 + 300 =
			// -500, run instantly when animate is false. When the drawer is wider than the decor
			// less the strip, the target is -(width - strip) instead.
			if(mDrawerWidth>end-mTouchTargetWidth)
				mScroller.startScroll(mDecorOffsetX, 0, -end+mTouchTargetWidth - mDecorOffsetX, 0, 
						animate ? SCROLL_DURATION : 0);
			else
			mScroller.startScroll(mDecorOffsetX, 0, -mDrawerWidth - mDecorOffsetX, 0, 
					animate ? SCROLL_DURATION : 0);
			mScrollerHandler.postDelayed(mDrawOpenRunnable, POST_DELAY);
		
		}
	}
}
