/*
 * Backs a list view of CategoryTO rows, each showing an icon, a name and an optional summary. Data
 * comes in through the refresh overloads. These merge a batch into mCategoryList by mode, can trim
 * the far end through DataSourceUtils, and then notify. getView always uses the single category
 * view type: it reuses a recycled row whose ViewHolder matches, otherwise inflates one through
 * getViewByTypeId, and then configureView binds the entry at that position.
 */
package com.draveno.datasource;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.to.CategoryTO;
import com.draveno.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The refresh modes declared here have the same values as those in DataSourceConstants, so either
 * set works with refresh.
 */
public class CategoryArrayAdapter extends BaseAdapter {

	private final static String TAG = "com.foobar.datasource.CategoryArrayAdapter";
	
    // Refresh mode - How the current content list is merged with newly refreshed data
    public static final int REFRESH_MODE_REPLACE        = 0;
    public static final int REFRESH_MODE_ADD_TO_TOP     = 1;
    public static final int REFRESH_MODE_ADD_TO_BOTTOM  = 2;
	
    /**
     * The only view type; getView uses it for every position.
     */
    public static final byte VIEW_TYPE_ID_CATEGORY      = 1;
    
    // Category list
	protected ArrayList<CategoryTO> mCategoryList = new ArrayList<CategoryTO>();

	// Context
	private Context mContext;
	
	// List inflater
	protected LayoutInflater mInflater;
	
	/**
	 * Row layout supplied by the caller; it must contain the Adapter_Category view ids.
	 */
	private int mViewLayoutResourceId;
	
	public CategoryArrayAdapter(Context context, int viewLayoutResourceId) {

		super();
		
		mContext = context;
		
		mInflater = LayoutInflater.from(mContext);

		mViewLayoutResourceId = viewLayoutResourceId;
	}

    /**
     * Never trims. A null or empty batch returns without notifying, and an unknown mode changes
     * nothing but still notifies.
     */
    public void refresh(ArrayList<CategoryTO> list, int refreshMode) {
        if (list == null || list.isEmpty()) {
            return;
        }
        
        switch (refreshMode) {
        case REFRESH_MODE_REPLACE:
            mCategoryList.clear();
            mCategoryList.addAll(list);
            break;
        case REFRESH_MODE_ADD_TO_TOP:
            mCategoryList.addAll(0, list);
            break;
        case REFRESH_MODE_ADD_TO_BOTTOM:
            mCategoryList.addAll(list);
            break;
        }
        
        notifyDataSetChanged();
    }
    
    /**
     * After prepending the bottom is trimmed, and after appending the top, by removalRatio of the
     * merged size. For example, 8 entries plus 4 appended at ratio 0.25 gives round(3) = 3 removed
     * from the top, leaving 9.
     */
    public void refresh(ArrayList<CategoryTO> list, int refreshMode, float removalRatio) {
        if (list == null || list.isEmpty() || mCategoryList == null) {
            return;
        }
        
        switch (refreshMode) {
        case REFRESH_MODE_REPLACE:
            mCategoryList.clear();
            mCategoryList.addAll(list);
            break;
        case REFRESH_MODE_ADD_TO_TOP:
            mCategoryList.addAll(0, list);
            if (removalRatio > 0) {
                cleanupList(removalRatio, DataSourceConstants.CLEANUP_LIST_MODE_REMOVE_BOTTOM);
            }
            break;
        case REFRESH_MODE_ADD_TO_BOTTOM:
            mCategoryList.addAll(list);
            if (removalRatio > 0) {
                cleanupList(removalRatio, DataSourceConstants.CLEANUP_LIST_MODE_REMOVE_TOP);
            }
            break;
        }
        
        notifyDataSetChanged();
    }

    /**
     * Also notifies when the list is empty, so the view is updated after cleanup().
     */
    public void refresh() {
        if(mCategoryList == null){
            return;
        }
        
        notifyDataSetChanged();
    }


    public boolean isEmpty() {
        return (mCategoryList == null || mCategoryList.isEmpty()) ? true : false;
    }


	
	/**
	 * Clears in place without notifying; follow with refresh() to update the view.
	 */
	public void cleanup() {
		if(mCategoryList != null){
			mCategoryList.clear();
		}
	}
	
    public void cleanupList(float removalRatio, int cleanupMode){
        DataSourceUtils.cleanupList(mCategoryList, removalRatio, cleanupMode);
    }

	/**
	 * Works on any list passed in; DataSourceUtils clamps the range.
	 */
	public void cleanupList(List<?> list, int startIndex, int endIndex){
		DataSourceUtils.cleanupList(list, startIndex, endIndex);
	}

	@Override
	public int getCount() {
		return (mCategoryList != null) ? mCategoryList.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		// An empty list or an out-of-range index gives null rather than an exception.
		return (mCategoryList != null && !mCategoryList.isEmpty() && index >= 0 && index < mCategoryList.size()) ? mCategoryList.get(index) : null ;
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so ids shift when the list changes.
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		
        // Every row uses this one type, so recycled rows from this adapter always pass the holder
        // check.
        byte viewTypeId = CategoryArrayAdapter.VIEW_TYPE_ID_CATEGORY;

        if(convertView == null){

            convertView = getViewByTypeId(viewTypeId,  parent);
        }
        else{

            ViewHolder holder = (ViewHolder) convertView.getTag();

            if (holder.ViewTypeId != viewTypeId) {

                convertView = getViewByTypeId(viewTypeId,  parent);
            }
        }

        // Set the data in the views
        configureView(convertView, viewTypeId,  index);

		return convertView;
	}

    /**
     * Inflates the row without attaching it to the parent, and stores its child views in a
     * ViewHolder tag for reuse.
     */
    private View getViewByTypeId(byte viewTypeId, ViewGroup parent){
        View view = null;

        ViewHolder viewHolder = new ViewHolder();

        switch (viewTypeId) {

            case VIEW_TYPE_ID_CATEGORY:
                view = mInflater.inflate(mViewLayoutResourceId, parent, false);

                viewHolder.ViewTypeId = viewTypeId;

                viewHolder.categoryIconImageView = (ImageView)view.findViewById(R.id.Adapter_Category_ImageView);
                viewHolder.categoryNameTextView = (TextView)view.findViewById(R.id.Adapter_Category_Name_TextView);
                viewHolder.categoryDetailTextView = (TextView)view.findViewById(R.id.Adapter_Category_Detail_TextView);

                view.setTag(viewHolder);
                break;
        }
        return view;
    }

	/**
	 * Binding is skipped for a null view, a null list or an index outside the list.
	 */
	private void configureView(View view, byte viewTypeId, int index){
		if(view == null || mCategoryList == null) return;

		if(mCategoryList != null && ((index >= mCategoryList.size()) || (index < 0))) return;

		ViewHolder holder = (ViewHolder)view.getTag();

		switch(viewTypeId){

		case VIEW_TYPE_ID_CATEGORY:
		    CategoryTO category = mCategoryList.get(index);
		    
		    // A null entry leaves the row as it was.
		    if (category != null) {
		        
		        // An icon resource id of 0 or less leaves the current image in place.
		        if (category.getCategoryIconResourceId() > 0) {
		            
		            holder.categoryIconImageView.setImageResource( category.getCategoryIconResourceId() );
		        }
		        
		        holder.categoryNameTextView.setText( category.getCategoryName() );
		        
		        // A null or empty summary hides the detail line; otherwise the line is made
		        // visible and given the text.
		        if (StringUtils.isNullOrEmpty(category.getCategorySummary())) {

		            holder.categoryDetailTextView.setVisibility(View.GONE);
		        }
		        else {

		            holder.categoryDetailTextView.setVisibility(View.VISIBLE);
		            holder.categoryDetailTextView.setText( category.getCategorySummary() );
		        }
		    }

			break;
		    
		}
	}
	
	
	/**
     * View Holder
	 */
	public static class ViewHolder {

		
		/**
		 * The layout type this holder was built for; getView compares it before reuse.
		 */
		private byte ViewTypeId;
		
		public ImageView categoryIconImageView;
		
		public TextView categoryNameTextView;
		
		public TextView categoryDetailTextView;
		
	}
}
