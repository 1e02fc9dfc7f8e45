package com.valdalia.iwi.views;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.valdalia.iwi.R;
import com.valdalia.iwi.util.Util;

/**
 * Asks its listener for more items as the list nears its end. The loading flag blocks repeat
 * requests until the owner calls setLoading(false).
 */
public class EndlessListOnScrollListener implements AbsListView.OnScrollListener {

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private static final int visibleThreshold = 5;
	private TextView hasMoreText;
	// If we are about to get more data and the list has not yet scrolled past the visible threshold
	private boolean loading;
	// Whether there is more data available in this list
	private boolean hasMore;
	
	private static final String END_SCROLL_TEXT = Util.getRString(R.string.end_scroll_list);
	private static final String LOADING_TEXT = Util.getRString(R.string.loading_label);
	
	private LoadMoreListener listener;
	
	public interface LoadMoreListener
	{
		void loadMore();
	}
	
    public EndlessListOnScrollListener(LoadMoreListener listener, TextView hasMore) {
        this.listener = listener;
        this.hasMoreText = hasMore;
        this.hasMore = true;
        this.loading = false;
        this.hasMoreText.setText(this.hasMore ? LOADING_TEXT : END_SCROLL_TEXT);
        this.hasMoreText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Fires when fewer than visibleThreshold items lie past the visible window. For example,
        // with 50 items, 10 visible and first visible 36, 40 < 41, so it loads.
        if (hasMore && !loading && (totalItemCount - visibleItemCount) < (firstVisibleItem + visibleThreshold))
        {
            listener.loadMore();
            // The owner must clear this flag when its data arrives, or no further load is
            // triggered.
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}
    
    public void setHasMore(boolean hasMore)
    {
    	this.hasMore = hasMore;
    	this.hasMoreText.setText(this.hasMore ? LOADING_TEXT : END_SCROLL_TEXT);
    }
    
    public void setLoading(boolean _loading)
    {
    	this.loading = _loading;
    }
}
