package com.draveno.datasource;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.to.PropertyTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that lists PropertyTO entries, one name and value pair per row, all built from one
 * layout.
 */
public class PropertyArrayAdapter 
	extends BaseAdapter {
	
	/** The layout inflater which is used to inflate different view for the list view in this adapter. */
	protected LayoutInflater mInflater;
	/** The debugging tag in this class. */
	private static final String TAG = "com.foobar.datasource.PropertyArrayAdapter";
	/** The application context. */
	private Context mContext;
	/** The view layout resource id. */
	private int mViewLayoutResourceId;
	/** The property list displayed by this array. */
	protected ArrayList<PropertyTO> mPropertyList = new ArrayList<PropertyTO>();
	/** Property view type id. */
	public static final byte VIEW_TYPE_ID_PROPERTY = 1;
	
	/** The refresh mode. Replace old list with new one. */
	public static final int REFRESH_MODE_REPLACE = 0;
	/** The refresh mode. Add new list to the top of the old list. */
	public static final int REFRESH_MODE_ADD_TO_TOP = 1;
	/** The refresh mode. Add new list to the bottom of the old list. */
	public static final int REFRESH_MODE_ADD_TO_BOTTOM = 2;
	
	/**
	 * Basic constructor.
	 * 
	 * @param context The application context.
	 * @param layoutResourceId The layout resourceId.
	 */
	public PropertyArrayAdapter(Context context, int layoutResourceId) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mViewLayoutResourceId = layoutResourceId;
	}
	/**
	 * Refresh the adapter with new list of properties.
	 * 
	 * @param propertyList The ArrayList contains PropertyTO information.
	 * @param refreshMode Replace old property list with new one or add the new
	 * 		properties to the top or bottom of the old properties.
	 */
	public void refresh(ArrayList<PropertyTO> propertyList, int refreshMode) {
		// A null list does nothing, and an empty list does nothing except in replace mode, where it
		// clears the old rows. An unknown mode changes nothing but still notifies.
		if (propertyList != null && (propertyList.isEmpty() == false || refreshMode == REFRESH_MODE_REPLACE)) {
			switch (refreshMode) {
				case REFRESH_MODE_REPLACE:
					mPropertyList.clear();
					mPropertyList.addAll(propertyList);
					break;
				case REFRESH_MODE_ADD_TO_TOP:
					// Inserting at index 0 keeps the new items in order, ahead of existing rows.
					mPropertyList.addAll(0, propertyList);
					break;
				case REFRESH_MODE_ADD_TO_BOTTOM:
					mPropertyList.addAll(propertyList);
					break;
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Refresh the property list display in the array adapter.
	 * 
	 * @param streamList The property list as new source of data for the array.
	 * @param refreshMode The refresh mode, valid value:  REFRESH_MODE_REPLACE,
	 * 		REFRESH_MODE_ADD_TO_TOP, REFRESH_MODE_ADD_TO_BOTTOM.
	 * @param ratio If it is bigger than 0, the clean up method will be invoked on the opposite
	 * 		end of the list after adding to top or bottom. Otherwise, the old data is kept.
	 */
	public void refresh(ArrayList<PropertyTO> streamList, int refreshMode, float ratio) {
		// The whole update is skipped if the list field has been set to null.
		if (streamList != null && streamList.isEmpty() == false && mPropertyList != null) {
			switch (refreshMode) {
				case REFRESH_MODE_REPLACE:
					mPropertyList.clear();
					mPropertyList.addAll(streamList);
					break;
				case REFRESH_MODE_ADD_TO_TOP:
					mPropertyList.addAll(0, streamList);
					// The trim runs on the end opposite to the insertion, and only when the ratio
					// is above zero.
					if(ratio > 0){
						cleanupList(ratio, REFRESH_MODE_ADD_TO_BOTTOM);
					}
					break;
				case REFRESH_MODE_ADD_TO_BOTTOM:
					mPropertyList.addAll(streamList);
					if(ratio > 0){
						cleanupList(ratio, REFRESH_MODE_ADD_TO_TOP);
					}
					break;
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Refresh the adapter.
	 */
	public void refresh() {
		// An empty list is redrawn too, including right after cleanup().
		if (mPropertyList != null) {
			notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean isEmpty() {
		if(mPropertyList == null || mPropertyList.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cleanup the data.
	 */
	public void cleanup() {
		if (mPropertyList != null) {
			// This clears the list without notifying, so the caller must trigger the redraw.
			mPropertyList.clear();
		}
	}
	
	/**
	 * Cleanup the data in the list with given ratio number,
	 * according to the cleanup mode.
	 * 
	 * @param ratio  The ratio is 0-1 float number. 1 means 100 percent of the data will be clean up. 0 means
	 * 		no data will be clean up.
	 * @param cleanupMode Which direction will cleanup, either from top of the list, or bottom of the list. Valid mode are:
	 * 		REFRESH_MODE_ADD_TO_TOP, REFRESH_MODE_ADD_TO_BOTTOM.
	 */
	public void cleanupList(float ratio, int cleanupMode){
		// This trims in place without notifying. The three-argument refresh notifies afterwards.
		DataSourceUtils.cleanupList(mPropertyList, ratio, cleanupMode);
	}
	
	/**
	 * Clean up a span of the adapter's own property list.
	 * 
	 * @param activityList Unused; the adapter's property list is cleaned up.
	 * @param indexStart The clearing span starting index.
	 * @param indexEnd The clearing span ending index.
	 */
	public void cleanupList(List<?> activityList, int indexStart, int indexEnd){
		DataSourceUtils.cleanupList(mPropertyList, indexStart, indexEnd);
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return (mPropertyList != null ? mPropertyList.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position gives null instead of throwing.
		if (mPropertyList != null && mPropertyList.isEmpty() == false && position >= 0 && position < mPropertyList.size())
			return mPropertyList.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions and shift when rows are inserted at the top.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View customView = null;
		byte viewTypeId = VIEW_TYPE_ID_PROPERTY;
		if (convertView == null) {
			// Inflate a new view.
			customView = getViewByTypeId(viewTypeId, parent);
		} else {
			customView = convertView;
			// Get the tag accordingly. If it's not matched, assign a new custom view. 
			ViewHolder viewHolder = (ViewHolder)convertView.getTag();
			// A recycled view must carry the ViewHolder tag set in getViewByTypeId.
			if(viewHolder.ViewTypeId != viewTypeId) {
				customView = getViewByTypeId(viewTypeId, parent);
			}
		}
		// Both texts are rewritten, since a recycled view still holds the previous row's values.
		configureView(customView, viewTypeId, position);
		return customView;
	}

	/**
	 * Custom view holder. It avoids looking up the views by resource id many times. Also it can be 
	 * used when we need different view layout in the list view.
	 */
	public static class ViewHolder {
		/** Tell which type of layout this view is assigned. */
		private byte ViewTypeId;
		
		/** The property name text view. */
		public TextView propertyNameTextView;
		/** The property value text view. */
		public TextView propertyValueTextView;
	}
	
	/**
	 * Return the view according to the view type id. 
	 * 
	 * @param viewTypeId The view type Id to return the view.
	 * @param parent The parent view where the view will be added to.
	 * 
	 * @return The View according to the view type id.
	 */
	private View getViewByTypeId(byte viewTypeId, ViewGroup parent){
		View customView = null;
		ViewHolder viewHolder = new ViewHolder();
		switch(viewTypeId) {
			case VIEW_TYPE_ID_PROPERTY:
				// The parent supplies the layout params, but the list view does the attaching, so
				// false is passed.
				customView = mInflater.inflate(mViewLayoutResourceId, parent, false);
				viewHolder.ViewTypeId = viewTypeId;
				// Both ids must exist in the layout given to the constructor. Otherwise binding
				// fails on a null field.
				viewHolder.propertyNameTextView = (TextView)customView
				.findViewById(R.id.Adapter_Group_Table_Property_Name_TextView);
				viewHolder.propertyValueTextView = (TextView)customView
					.findViewById(R.id.Adapter_Group_Table_Property_Value_TextView);
				customView.setTag(viewHolder);
				break;
		}
		return customView;
	}
	

	/**
	 * Configure the view according to the view type id. 
	 * 
	 * @param customView The view will be configured.
	 * @param viewTypeId The view type Id to return the view.
	 * @param position The view position in the adapter.
	 */
	private void configureView(View customView, byte viewTypeId, int position){
		if (customView == null || mPropertyList == null 
			|| mPropertyList != null && (position >= mPropertyList.size() || position < 0)) {
			return;
		}
		ViewHolder viewHolder = (ViewHolder)customView.getTag();
		switch(viewTypeId) {
			case VIEW_TYPE_ID_PROPERTY:
				PropertyTO propertyTO = mPropertyList.get(position);
				// Names get a trailing " :", so "Size" shows as "Size :". A null name shows as
				// "null :" because StringBuilder appends it as text.
				if(propertyTO != null) {
					// Property name
					viewHolder.propertyNameTextView.setText(new StringBuilder().append(propertyTO.getPropertyName()).append(" :").toString());
					// The value is shown as given, with no formatting.
					viewHolder.propertyValueTextView.setText(propertyTO.getPropertyValue());
				}
				break;
		}
	}
}
