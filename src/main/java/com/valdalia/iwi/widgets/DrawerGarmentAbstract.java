package com.valdalia.iwi.widgets;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Scroller;

import com.valdalia.iwi.R;

/**
 * Offers a drawer widget, sliding in from the left side. Optionally it can put
 * some shadow to the right side of the drawer view.
 * 
 */
public abstract class DrawerGarmentAbstract extends FrameLayout {

  public interface IDrawerCallbacks {
    /**
     * Callback invoked when the drawer is opened.
     */
    public void onDrawerOpened();

    /**
     * Callback invoked when the drawer is closed.
     */
    public void onDrawerClosed();

    /**
     * Callback invoked when the drawer is in the process of being opened.
     */
    public void onDrawerOpening();
  }
  
  public static class SmoothInterpolator implements Interpolator {
    public float getInterpolation(float t) {
      // Quintic ease-out: 0 at t=0 and 1 at t=1, with the fastest movement at the start. For
      // example, t=0.5 gives 1 - 0.03125 = 0.96875.
      return (float) (Math.pow(t - 1, 5) + 1);
    }
  }

  protected final static float DRAWER_MAX_WIDTH = 250.0f;
  /** The duration of the scroll animation to let the drawer slide in. */
  protected final static int SCROLL_DURATION = 400;
  /**
   * Delay in milliseconds between animation steps, roughly one frame at 60 fps.
   */
  protected final static int POST_DELAY = 16;
  /**
   * Since the drawer can be controlled by swipes from any side of the screen,
   * the touch target width (as measured from the screen's edge) defines this
   * area. Only when the initial touch is inside this target area a drawer
   * gesture can occur.
   */
  protected final static float TOUCH_TARGET_WIDTH_DIP = 58f;
  /**
   * True once this layout has been inserted into mDecorContentParent. It tells
   * reconfigureViewHierarchy to remove it before inserting it again.
   */
  protected boolean mAdded = false;
  /** This is used when pulling out a drawer from the left. */
  protected int mDecorOffsetX = 0;
  /** Is controlling the drawer enabled? */
  protected boolean mDrawerEnabled = true;
  /** Is the drawer currently interactively changing (opening/closing)? */
  protected boolean mDrawerMoving = false;
  /** Does this drawer appear? */
  protected boolean mDrawerOpened = false;
  /** Callback interface. */
  protected IDrawerCallbacks mDrawerCallbacks;
  /** This is the width of the drawer. */
  protected int mDrawerWidth;
  /** Current position of the gesture (when moving interactively). */
  protected int mGestureCurrentX;
  protected int mGestureCurrentY;
  protected boolean mGestureStarted = false;
  /** Where that gesture started (when moving interactively). */
  protected int mGestureStartX;
  protected int mGestureStartY;
  /**
   * This is the currently shown shadow Drawable when pulling a drawer from the
   * left side.
   */
  protected Drawable mShadowDrawable;
  /** This is the currently used width of the shadow Drawable. */
  protected int mShadowWidth;
  /** Swipes are only consumed inside this area to open the drawer. */
  protected int mSwipeAreaToOpenWidth;
  /**
   * The handler instance used to invoke processing in deferred runnables. It is
   * necessary for triggering the scroller.
   */
  protected Handler mScrollerHandler = new Handler();
  /** This View sometimes is the content/decor or the former content. */
  protected ViewGroup mDecorContent;
  /** These is the decorView's parent or the former content's parent. */
  protected ViewGroup mDecorContentParent;
  protected ViewGroup mDrawerContent;
  /**
   * Runs one step of the open animation. mDecorOffsetX must always equal the offset already
   * applied to mDecorContent, because each step moves the content only by the difference.
   */
  protected Runnable mDrawOpenRunnable = new Runnable() {

	@Override
	public void run() {
	  boolean scrolling = mScroller.computeScrollOffset();
	  // offsetLeftAndRight is relative. For example, an offset of 100 with the scroller at 140
	  // moves the content by 40.
	  mDecorContent.offsetLeftAndRight(mScroller.getCurrX() - mDecorOffsetX);
	  mDecorOffsetX = mScroller.getCurrX();
	  postInvalidate();

	  if (!scrolling) {
		mDrawerMoving = false;
		mDrawerOpened = true;
		if (mDrawerCallbacks != null) {
		  // The content is disabled and onDrawerOpened is called in a later message, and only when
		  // a callback listener is set.
		  mScrollerHandler.post(new Runnable() {
			@Override
			public void run() {
			  enableDisableViewGroup(mDecorContent, false); // need to disable
																// the
																// children
																// views.
			  mDrawerCallbacks.onDrawerOpened();
			}
		  });

		}
	  }
	  else {
		// The scroller is not done yet, so re-post the runnable.
		mScrollerHandler.postDelayed(this, POST_DELAY);
	  }
	}
  };
  /**
   * This helper Runnable is used to let the drawer slide out in a delayed
   * fashion.
   */
  protected Runnable mDrawCloseRunnable;
  /** Scroller used to do slide in and out */
  protected Scroller mScroller;
  /** Tracker for touch events, is used when interactively moving the drawer */
  protected VelocityTracker mVelocityTracker;
  protected int mTouchTargetWidth;
  protected int mMaxDrawerWidth;
  protected ViewGroup mContentTarget;
  protected ViewGroup mContentTargetParent;

  public DrawerGarmentAbstract(Activity activity,
	  int drawerLayout,
	  int contentId) {
	super(activity);
	mScroller = new Scroller(activity, new SmoothInterpolator());
	DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
	// dip to pixels. At density 2.0, 58 dip becomes 116 px, 250 dip becomes 500 px and the 20 dip
	// shadow becomes 40 px.
	mTouchTargetWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOUCH_TARGET_WIDTH_DIP,
		metrics));
	mMaxDrawerWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DRAWER_MAX_WIDTH,
		metrics));
	mShadowWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, metrics));

	// Inflated without a parent. Its real layout params come from addView in
	// reconfigureViewHierarchy.
	mDrawerContent = (ViewGroup) LayoutInflater.from(activity).inflate(drawerLayout, null);

	mContentTarget = (ViewGroup) activity.findViewById(contentId);
	// contentId must exist in the activity's current layout. Otherwise findViewById gives null and
	// getParent throws here.
	mContentTargetParent = (ViewGroup) mContentTarget.getParent();
  }

  /**
   * Recurses through nested groups. Only focusable views have their enabled state changed;
   * non-focusable ones keep theirs.
   */
  public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
	int childCount = viewGroup.getChildCount();
	for (int i = 0; i < childCount; i++) {
	  View view = viewGroup.getChildAt(i);
	  if (view.isFocusable())
		view.setEnabled(enabled);
	  if (view instanceof ViewGroup) {
		enableDisableViewGroup((ViewGroup) view, enabled);
	  }
	  else if (view instanceof ListView) {
		if (view.isFocusable())
		  view.setEnabled(enabled);
		ListView listView = (ListView) view;
		int listChildCount = listView.getChildCount();
		for (int j = 0; j < listChildCount; j++) {
		  if (view.isFocusable())
			listView.getChildAt(j).setEnabled(false);
		}
	  }
	}
  }

  /**
   * Closes the drawer (with default animation speed).
   */
  public void closeDrawer() {
	closeDrawer(true);
  }

  /**
   * Closes the drawer (custom animation speed).
   * 
   * @param withSlideAnimation
   */
  public void closeDrawer(boolean withSlideAnimation) {
	// A running animation is cancelled and the close starts from the current offset. If nothing is
	// moving, an already closed drawer is left alone.
	if (mDrawerMoving) {
	  // Remove all runnables.
	  mScrollerHandler.removeCallbacks(mDrawCloseRunnable);
	  mScrollerHandler.removeCallbacks(mDrawOpenRunnable);
	}
	else {
	  if (!mDrawerOpened) {
		// check if this one is already closed
		return;
	  }
	}
	mDrawerMoving = true;

	// Scrolls from the current offset back to 0. A duration of 0 finishes on the first step.
	mScroller.startScroll(mDecorOffsetX, 0, -mDecorOffsetX, 0, withSlideAnimation ? SCROLL_DURATION : 0);
	mDrawCloseRunnable = new Runnable() {

	  @Override
	  public void run() {
		boolean scrolling = mScroller.computeScrollOffset();
		mDecorContent.offsetLeftAndRight(mScroller.getCurrX() - mDecorOffsetX);
		mDecorOffsetX = mScroller.getCurrX();
		postInvalidate();
		if (!scrolling) {
		  mDrawerMoving = false;
		  mDrawerOpened = false;
		  if (mDrawerCallbacks != null) {
			mScrollerHandler.post(new Runnable() {
			  @Override
			  public void run() {
				  enableDisableViewGroup(mDecorContent, true);// need to enable the children views.
				mDrawerCallbacks.onDrawerClosed();
			  }
			});

		  }
		}
		else {
		  mScrollerHandler.postDelayed(this, POST_DELAY);
		}

	  }
	};
	// The first step waits the same 16 ms as the later steps.
	mScrollerHandler.postDelayed(mDrawCloseRunnable, POST_DELAY);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
	super.dispatchDraw(canvas);
	// The shadow is drawn after the children, so it sits on top of them. It is drawn only while
	// open or moving, shifted with the content, so mShadowDrawable must be set by then.
	if (mDrawerOpened || mDrawerMoving) {
	  canvas.save();
	  canvas.translate(mDecorOffsetX, 0);
	  mShadowDrawable.draw(canvas);
	  canvas.restore();
	}
  }

  /**
   * @return Gets the callback listener, null if there was none.
   */
  public IDrawerCallbacks getDrawerCallbacks() {
	return mDrawerCallbacks;
  }

  public boolean isDrawerEnabled() {
	return mDrawerEnabled;
  }

  /**
   * @return True - Is the drawer currently interactively changing
   *         (opening/closing). False - Otherwise.
   */
  public boolean isDrawerMoving() {
	return mDrawerMoving;
  }

  /**
   * @return True - Is the drawer currently opened (completely). False -
   *         Otherwise.
   */
  public boolean isDrawerOpened() {
	return mDrawerOpened;
  }

  /**
   * Change the drawer opening state to opened.
   */
  public void openDrawer() {
	openDrawer(true);
  }

  /**
   * Associate with this drawer layout a call back for specific drawer events.
   * 
   * @param listener
   */
  public void setDrawerCallbacks(IDrawerCallbacks listener) {
	this.mDrawerCallbacks = listener;
  }

  /**
   * Enable or disable controlling the drawer.
   * 
   * @param enabled
   */
  public void setDrawerEnabled(boolean enabled) {
	this.mDrawerEnabled = enabled;
  }

  /**
   * 
   * @param withSlideAnimation
   *          Should there be a animation during the slide in?
   */
  public abstract void openDrawer(boolean withSlideAnimation);

  /**
   * Reconfigures the view hierarchy: this layout takes the place of the content
   * target in its parent and holds the drawer content and the content target.
   */
  public void reconfigureViewHierarchy() {
	// Nest structure.
	// i.e) Before structure = [DecorView > DecorContent]
	// After structure = [DecorView > [DrawerContent] + [DecorContent] >
	// [Content]]

	if (mDrawerContent != null) {
	  // First undo any earlier nesting so this method can run repeatedly. The drawer and old
	  // content leave this layout, and the content goes back to its old parent.
	  removeView(mDrawerContent);
	}
	if (mDecorContent != null) {
	  removeView(mDecorContent);
	  mDecorContentParent.addView(mDecorContent);
	  mDecorContent.setOnClickListener(null);
	  mDecorContent.setBackgroundColor(Color.TRANSPARENT);
	}
	if (mAdded) {
	  mDecorContentParent.removeView(this);
	}

	mDecorContent = mContentTarget;
	mDecorContentParent = mContentTargetParent;

	ViewGroup.LayoutParams layout = mDecorContent.getLayoutParams();

	// Remove the DecorContent from its parent
	int indexOfMDecorContent = 0;
	// Records the content's slot so this layout can take the same index in the parent.
	ViewGroup decorContentParent = ((ViewGroup) mDecorContent.getParent());
	for (int i = 0; i < decorContentParent.getChildCount(); ++i) {
	  if (decorContentParent.getChildAt(i).equals(mDecorContent)) {
		indexOfMDecorContent = i;
	  }
	}

	decorContentParent.removeView(mDecorContent); // Removing the decor content
													// from its parent

	DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

	// The drawer is added first so it lies underneath. The content is added after it, drawn over
	// it and slid aside to reveal it.
	addView(mDrawerContent, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

	addView(mDecorContent, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

	// restore decorContent layout
	this.setLayoutParams(layout);

	// add drawer layout back to parent
	mDecorContentParent.addView(this, indexOfMDecorContent);

	mAdded = true;

	// An opaque background keeps the drawer from showing through the content. The empty click
	// listener stops taps on the content from reaching the drawer below.
	mDecorContent.setBackgroundColor(getResources().getColor(R.color.background_dark));
	mDecorContent.setOnClickListener(new OnClickListener() {
	  @Override
	  public void onClick(View v) {
	  }
	});
  }

  /**
   * Which side should be sensitive to touches from that the drawer can be
   * controlled?
   * 
   * @param sensitive
   */
  public void setTouchTarget(boolean sensitive) {
	// When sensitive, the whole screen width becomes the swipe area; otherwise its width is 0.
	this.mSwipeAreaToOpenWidth = sensitive ? getResources().getDisplayMetrics().widthPixels : 0;
  }

  /**
   * Close or open the drawer depending on the inverse of the current state.
   */
  public void toggleDrawer() {
	toggleDrawer(true);
  }

  /**
   * Close or open the drawer depending on the inverse of the current state.
   * 
   * @param withSlideAnimation
   */
  public void toggleDrawer(boolean withSlideAnimation) {
	if (!mDrawerOpened) {
	  openDrawer(withSlideAnimation);
	}
	else {
	  closeDrawer(withSlideAnimation);
	}
  }
}
