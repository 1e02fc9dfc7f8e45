package com.valdalia.iwi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdalia.iwi.R;

/**
 * A ListView whose first row is a refresh header. Pulling the list down while it shows its top
 * reveals the header; releasing it far enough calls OnRefreshListener.onRefresh and keeps the
 * header showing its progress until onRefreshComplete. Because of the header, adapter positions
 * are one less than list positions.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		/**
		 * Called when the user asks for a refresh. The listener calls onRefreshComplete when done.
		 */
		void onRefresh();
	}

	private static final int STATE_IDLE = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	/** The finger travels twice as far as the header moves. */
	private static final int PULL_RATIO = 2;

	private OnRefreshListener onRefreshListener;

	private View header;
	private TextView headerText;
	private ProgressBar headerProgress;
	private int headerHeight;
	private int headerOriginalTopPadding;

	private int state = STATE_IDLE;
	private float downY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		headerOriginalTopPadding = header.getPaddingTop();

		// The header is added before any adapter is set, as older platforms require.
		addHeaderView(header, null, false);

		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();

		resetHeader();
	}

	/**
	 * Hides the header above the list top and puts it back in its idle look.
	 */
	private void resetHeader() {
		state = STATE_IDLE;
		setHeaderTopPadding(headerOriginalTopPadding - headerHeight);
		headerProgress.setVisibility(View.GONE);
		headerText.setText(R.string.pull_to_refresh_pull);
	}

	private void setHeaderTopPadding(int top) {
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
	}

	private void startRefreshing() {
		state = STATE_REFRESHING;
		setHeaderTopPadding(headerOriginalTopPadding);
		headerProgress.setVisibility(View.VISIBLE);
		headerText.setText(R.string.loading_label);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	/**
	 * Moves the header with the finger while the list shows its top row, and switches between the
	 * "pull" and "release" texts once it is fully out.
	 */
	private void applyPull(float y) {
		int pull = (int) ((y - downY) / PULL_RATIO);
		setHeaderTopPadding(headerOriginalTopPadding - headerHeight + Math.max(pull, 0));
		if (pull >= headerHeight) {
			if (state != STATE_RELEASE_TO_REFRESH) {
				state = STATE_RELEASE_TO_REFRESH;
				headerText.setText(R.string.pull_to_refresh_release);
			}
		} else if (state != STATE_PULL_TO_REFRESH) {
			state = STATE_PULL_TO_REFRESH;
			headerText.setText(R.string.pull_to_refresh_pull);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (state != STATE_REFRESHING) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
					break;
				case MotionEvent.ACTION_MOVE:
					if (downY < 0 && getFirstVisiblePosition() == 0) {
						downY = event.getY();
					}
					if (downY >= 0 && getFirstVisiblePosition() == 0) {
						applyPull(event.getY());
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					downY = -1;
					if (state == STATE_RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
						startRefreshing();
					} else if (state == STATE_PULL_TO_REFRESH) {
						resetHeader();
					}
					break;
				default:
					break;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Ends a refresh: the header goes back above the list top.
	 */
	public void onRefreshComplete() {
		resetHeader();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

}
