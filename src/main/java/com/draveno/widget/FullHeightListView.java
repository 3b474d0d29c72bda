/*
 * Builds a view for every item of a ListAdapter up front, rather than recycling views, and stacks
 * them in a vertical LinearLayout with a one-pixel divider between neighbours. The caller sets the
 * adapter and the click listener and then calls refresh: modes 0 and 1 rebuild all children, while
 * mode 2 appends only the items past mSize, the number built so far. Each item view carries its
 * position in a tag, which its click handler reads back to call the OnItemClickListener.
 */
package com.draveno.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.draveno.R;

public class FullHeightListView extends LinearLayout {
    private static final String TAG = "com.foobar.widget.FullHeightListView";
    
    /**
     * Items built into children by the last refresh that had an adapter; mode 2 appends from this
     * index. Dividers are not counted.
     */
    private int mSize = 0;    
    private ListAdapter mListAdapter;
    
    private OnItemClickListener mOnItemClickListener;
    
    public interface OnItemClickListener {
        /**
         * Both the position and id arguments receive the item's position; the adapter's getItemId
         * is not consulted.
         */
        public void onItemClick(View parent, View child, int position, long id);
    }
    
    private Context mContext;
    public FullHeightListView(Context context) {
        super(context);
        mContext = context;
    }
    
    public FullHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    /**
     * Rebuilds the child views from the adapter. Modes 0 and 1 rebuild the
     * whole list; mode 2 appends only the items added since the last refresh.
     */
    public void refresh(int mode) {
        // Items and dividers both get 2-pixel margins above and below, and one params object of
        // each kind is passed to every view added in this call.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setGravity(Gravity.CENTER_VERTICAL);
        linearLayoutParams.setMargins(0, 2, 0, 2);
        LinearLayout.LayoutParams dividerLinearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dividerLinearLayoutParams.setMargins(0, 2, 0, 2);

        this.setOrientation(LinearLayout.VERTICAL);
        // Other modes hit the empty default and change nothing; a null adapter likewise leaves the
        // children and mSize untouched.
        switch(mode) {
        case 0: {
            if (mListAdapter != null) {
                // Removing everything first means repeated calls do not duplicate views; getView
                // receives a null convertView, so every item view is created anew.
                this.removeAllViews();
                int totalListCount = mListAdapter.getCount();
                for (int i=0; i<totalListCount; i++) {
                    View v = mListAdapter.getView(i, null, this);
                    v.setTag(R.id.FullHeightListView_Child_View_Tag_Key_Position, new Integer(i));
                    // The handler reads the position back from the clicked view's tag and looks up
                    // mOnItemClickListener at click time, so a listener set after refresh still
                    // receives clicks.
                    v.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            if (mOnItemClickListener != null) {
                               int position = ((Integer)v.getTag(R.id.FullHeightListView_Child_View_Tag_Key_Position)).intValue();
                             
                               mOnItemClickListener.onItemClick(
                                       FullHeightListView.this, 
                                       v, 
                                       position, 
                                       position);
                            }
                        }
                    });
                    this.addView(v, linearLayoutParams);
                    // A divider follows each item but the last: 3 items give item, divider, item,
                    // divider, item.
                    if (i < (totalListCount - 1)) {
                        TextView divider = this.getDivider();
                        this.addView(divider, dividerLinearLayoutParams);
                    }
                }
            mSize = totalListCount;
            }

            break;
        }
        // Same full rebuild as mode 0.
        case 1: {
            if (mListAdapter != null) {
                
                this.removeAllViews();
                int totalListCount = mListAdapter.getCount();
                for (int i=0; i<totalListCount; i++) {
                    View v = mListAdapter.getView(i, null, this);
                    v.setTag(R.id.FullHeightListView_Child_View_Tag_Key_Position, new Integer(i));
                    v.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            if (mOnItemClickListener != null) {
                               int position = ((Integer)v.getTag(R.id.FullHeightListView_Child_View_Tag_Key_Position)).intValue();
                             
                               mOnItemClickListener.onItemClick(
                                       FullHeightListView.this, 
                                       v, 
                                       position, 
                                       position);
                            }
                        }
                    });
                    this.addView(v, linearLayoutParams);
                    if (i < (totalListCount - 1)) {
                        TextView divider = this.getDivider();
                        this.addView(divider, dividerLinearLayoutParams);
                    }
                }
            mSize = totalListCount;
            }

            break;
        }
        case 2: {
            int totalListCount;
            if (mListAdapter != null) {
                totalListCount = mListAdapter.getCount();
                // A divider goes before the first new item only when earlier items exist and new
                // ones arrived; e.g. mSize 3 and count 5 add a divider, then items 3 and 4 with
                // one divider between them, giving 9 children, as a full rebuild of 5 would.
                if (mSize > 0 && mSize < totalListCount) {
                    TextView divider = this.getDivider();
                    this.addView(divider, dividerLinearLayoutParams);
                }
                // Appending from mSize relies on earlier adapter items staying where they were;
                // existing children are not rebuilt.
                for (int index=mSize; index<totalListCount; index++) {
                    View v = mListAdapter.getView(index, null, this);

                    v.setTag(R.id.FullHeightListView_Child_View_Tag_Key_Position, new Integer(index));
                    v.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            if (mOnItemClickListener != null) {
                               int position = ((Integer)v.getTag(R.id.FullHeightListView_Child_View_Tag_Key_Position)).intValue();
                             
                               mOnItemClickListener.onItemClick(
                                       FullHeightListView.this, 
                                       v, 
                                       position, 
                                       position);
                            }
                        }
                    });
                    this.addView(v, linearLayoutParams);
                        
                    if (index < (totalListCount - 1)) {
                        TextView divider = this.getDivider();
                        this.addView(divider, dividerLinearLayoutParams);
                    }
                }
                // If the count did not grow, nothing is added but mSize still takes the new count.
                mSize = totalListCount;
            }
            break;
        }
        default:
        }
    }

    public ListAdapter getListAdapter() {
        return mListAdapter;
    }
    
    /**
     * Only stores the adapter; nothing is shown until refresh is called.
     */
    public void setAdapter(ListAdapter listAdapter) {
        mListAdapter = listAdapter;
    }
    
    public int getSize() {
        return mSize;
    }
    
    /**
     * Returns a new view on each call, since a view can have only one parent; setHeight(1) makes
     * it one pixel tall, filled with the divider colour.
     */
    public TextView getDivider() {
        TextView dividerTextView = new TextView(mContext);
        int backgroundColor = mContext.getResources().getColor(R.color.ListView_Divider_Background_Color);
        dividerTextView.setBackgroundColor(backgroundColor);
        dividerTextView.setHeight(1);

        return dividerTextView;
    }
    
    /**
     * Clears the background of every item view, including any background the adapter set, and
     * leaves the dividers' colour alone.
     */
    public void clearSelectState() {
        int count = this.getChildCount();
        // item views sit at even indexes, dividers at odd ones
        for (int i=0; i<count; i++){
            int k = i % 2;
            if (k == 0) {
                this.getChildAt(i).setBackgroundDrawable(null);
            }
        }
    }
}
