/*
 * Extends a list view so that it reports when scrolling reaches the end of its items and when it
 * returns to the top. The constructor registers the view as its own scroll listener, so a caller
 * setting another scroll listener would replace it. onScroll keeps the last first-visible position
 * for each check, so each callback fires on a change of position rather than on every scroll
 * event.
 */
package com.draveno.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class StreamListView extends ListView implements AbsListView.OnScrollListener {
    private OnNeedLatestListener mOnNeedLatestListener;
    private OnNeedMoreListener mOnNeedMoreListener;
    private OnLazyLoadListener mOnLazyLoadListener;
    private int mScrollState = SCROLL_STATE_IDLE;

    /**
     * Starts at -1, so the first onScroll with a need-more listener set always checks for the end,
     * even at position 0.
     */
    private int mNeedMoreFirstVisibleItem = -1;
    private int mNeedLatestFirstVisibleItem;

    public StreamListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnNeedLatestListener(OnNeedLatestListener onNeedLatestListener) {
        this.mOnNeedLatestListener = onNeedLatestListener;
    }

    public void setOnNeedMoreListener(OnNeedMoreListener onNeedMoreListener) {
        this.mOnNeedMoreListener = onNeedMoreListener;
    }

    public void setOnLazyLoadListener(OnLazyLoadListener onLazyLoadListener) {
        this.mOnLazyLoadListener = onLazyLoadListener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnNeedMoreListener != null) {
            // Need-more fires when the last visible position reaches the end of the list, e.g. 10
            // + 5 >= 15 items. It fires once per change of the first visible item.
            if (firstVisibleItem != mNeedMoreFirstVisibleItem) {
                mNeedMoreFirstVisibleItem = firstVisibleItem;
                // FIXME: use method getAdapter().getCount() instead
                if (firstVisibleItem + visibleItemCount >= totalItemCount)
                    mOnNeedMoreListener.onNeedMore();
            }
        }

        if (mOnNeedLatestListener != null) {
            // Fires only when the first visible position moves to 0 from a higher one, such as 3
            // to 0. The field starts at 0, so the first layout at the top does not fire.
            if (firstVisibleItem == 0 && firstVisibleItem < mNeedLatestFirstVisibleItem) {
                mOnNeedLatestListener.onNeedLatest();
            }
            mNeedLatestFirstVisibleItem = firstVisibleItem;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
    }
    
    public interface OnNeedLatestListener {
        public void onNeedLatest();
    }
    
    public interface OnNeedMoreListener {
        public void onNeedMore();
    }
    
    public interface OnLazyLoadListener {
        public void onLazyLoad(int start, int end);
    }
    

    
    private static final String TAG = "com.foobar.widget.StreamListView";

}
