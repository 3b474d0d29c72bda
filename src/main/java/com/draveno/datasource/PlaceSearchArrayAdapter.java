package com.draveno.datasource;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.map.MapUtils;
import com.draveno.to.PlaceTO;

import java.util.ArrayList;
import java.util.List;

/**
 * An array adapter that displays place search results with name, address and distance.
 */
public class PlaceSearchArrayAdapter
	extends BaseAdapter {
	
	/** The layout inflater which is used to inflate different view for the list view in this adapter. */
	protected LayoutInflater mInflater;
	/** The place list displayed by this array. */
	protected List<PlaceTO> mPlaceList = new ArrayList<PlaceTO>();
	/** The current place. It is used to calculate the distance between places and the place. */
	private PlaceTO mCurrentPlaceTO;
	/** The debugging tag in this class. */
	private static final String TAG = "com.foobar.widget.PlaceSearchArrayAdapter";
	/** The application context. */
	private Context mContext;
	/** The view layout resource id. */
	private int mViewLayoutResourceId;
	
	/** The view type id used in place view. */
	public static final byte VIEW_TYPE_ID_CHECKIN_PLACE = 1;

	/** The refresh mode. Replace old list with new one. */
	public static final int REFRESH_MODE_REPLACE = 0;
	/** The refresh mode. Add new list to the top of the old list. */
	public static final int REFRESH_MODE_ADD_TO_TOP = 1;
	/** The refresh mode. Add new list to the bottom of the old list. */
	public static final int REFRESH_MODE_ADD_TO_BOTTOM = 2;
	
	/** The on click listener of the check in button in the place view. */
	protected View.OnClickListener mOnCheckinButtonClickListener;
	/** The on touch listener of the check in button in the place view. */
	protected View.OnTouchListener mOnCheckinButtonTouchListener;

	/**
	 * Basic constructor.
	 * 
	 * @param context The application context.
	 * @param placeLayoutResourceId The place view layout resourceId.
	 */
	public PlaceSearchArrayAdapter(Context context, int placeLayoutResourceId) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mViewLayoutResourceId = placeLayoutResourceId;
		// Only this constructor loads the current place. The listener constructors leave it null.
		mCurrentPlaceTO = PlaceTO.getPlaceFromPreference();
	}
	
	/**
	 * Constructor with click listener for the checkin button in place view.
	 * 
	 * @param context The application context.
	 * @param viewLayoutResourceId The place view layout resourceId.
	 * @param onCheckinButtonClickListener The click listener of the checkin button.
	 */
	public PlaceSearchArrayAdapter(Context context, int viewLayoutResourceId, View.OnClickListener onCheckinButtonClickListener) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mViewLayoutResourceId = viewLayoutResourceId;
		// No current place is loaded here, and configureView never retries the lookup. Distances
		// stay blank until setCurrentPlaceTO is called.
		mOnCheckinButtonClickListener = onCheckinButtonClickListener;
	}
	
	/**
	 * Constructor with touch listener for the checkin button in place view.
	 * 
	 * @param context The application context.
	 * @param viewLayoutResourceId The place view layout resourceId.
	 * @param onCheckinButtonTouchListener The touch listener of the checkin button.
	 */
	public PlaceSearchArrayAdapter(Context context, int viewLayoutResourceId, View.OnTouchListener onCheckinButtonTouchListener) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mViewLayoutResourceId = viewLayoutResourceId;
		// No current place is loaded here either, so distances stay blank until setCurrentPlaceTO
		// is called.
		mOnCheckinButtonTouchListener = onCheckinButtonTouchListener;
	}

	/**
	 * Refresh the adapter with new list of places.
	 * 
	 * @param placeList The ArrayList contains places information.
	 * @param refreshMode Add the new places to top or bottom of old places.
	 */
	public void refresh(List<PlaceTO> placeList, int refreshMode) {
		// A null or empty list does nothing, even in replace mode. An unknown mode changes nothing
		// but still notifies.
		if (placeList != null && placeList.isEmpty() == false) {
			switch (refreshMode) {
				case REFRESH_MODE_REPLACE:
					// clear() and addAll need a modifiable list, because setPlaceList can install
					// any List.
					mPlaceList.clear();
					mPlaceList.addAll(placeList);
					break;
				case REFRESH_MODE_ADD_TO_TOP:
					// Inserting at index 0 keeps the new items in order, ahead of existing rows.
					mPlaceList.addAll(0, placeList);
					break;
				case REFRESH_MODE_ADD_TO_BOTTOM:
					mPlaceList.addAll(placeList);
					break;
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Refresh the place list display in the array adapter.
	 * 
	 * @param streamList The Place list as new source of data for the array.
	 * @param refreshMode The refresh mode, valid value:  REFRESH_MODE_REPLACE,
	 * 		REFRESH_MODE_ADD_TO_TOP, REFRESH_MODE_ADD_TO_BOTTOM.
	 * @param ratio If it is bigger than 0, the clean up method will be invoked on the opposite
	 * 		end of the list after adding to top or bottom. Otherwise, the old data is kept.
	 */
	public void refresh(ArrayList<PlaceTO> streamList, int refreshMode, float ratio) {
		// This also skips the whole update when setPlaceList has set the list to null.
		if (streamList != null && streamList.isEmpty() == false && mPlaceList != null) {
			switch (refreshMode) {
				case REFRESH_MODE_REPLACE:
					mPlaceList.clear();
					mPlaceList.addAll(streamList);
					break;
				case REFRESH_MODE_ADD_TO_TOP:
					mPlaceList.addAll(0, streamList);
					// The trim runs on the end opposite to the insertion, and only when the ratio
					// is above zero.
					if(ratio > 0){
						cleanupList(ratio, REFRESH_MODE_ADD_TO_BOTTOM);
					}
					break;
				case REFRESH_MODE_ADD_TO_BOTTOM:
					mPlaceList.addAll(streamList);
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
		// This redraws whenever a list is set, including an empty one right after cleanup().
		if (mPlaceList != null) {
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Cleanup the list data.
	 */
	public void cleanup() {
		if (mPlaceList != null) {
			// This clears the list without notifying.
			mPlaceList.clear();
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
		// This trims in place without notifying, so callers must notify afterwards.
		DataSourceUtils.cleanupList(mPlaceList, ratio, cleanupMode);
	}
	
	/**
	 * Clean up a span of the adapter's own place list.
	 * 
	 * @param activityList Unused; the adapter's place list is cleaned up.
	 * @param indexStart The clearing span starting index.
	 * @param indexEnd The clearing span ending index.
	 */
	public void cleanupList(List<?> activityList, int indexStart, int indexEnd){
		DataSourceUtils.cleanupList(mPlaceList, indexStart, indexEnd);
	}
	
	@Override
	public boolean isEmpty() {
		if(mPlaceList == null || mPlaceList.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return (mPlaceList != null ? mPlaceList.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position gives null instead of throwing.
		if (mPlaceList != null && mPlaceList.isEmpty() == false && position >= 0 && position < mPlaceList.size())
			return mPlaceList.get(position);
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
		byte viewTypeId = VIEW_TYPE_ID_CHECKIN_PLACE;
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
		// All three fields are rewritten, since a recycled view still holds the previous row's
		// text.
		configureView(customView, viewTypeId, position);
		return customView;
	}

	/**
	 * Custom view holder. It avoids reading the Resource.Id many time. Also it can be 
	 * used when we need different view layout in the list view.
	 */
	public static class ViewHolder {
		/** Tell which type of layout this view is assigned. */
		private byte ViewTypeId;
		
		// Place View
		/** The place name text view. */
		public TextView placeNameTextView;
		/** The address text view. */
		public TextView addressTextView;
		/** The distance text view. */
		public TextView distanceTextView;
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
		// Only VIEW_TYPE_ID_CHECKIN_PLACE is built. Any other id returns null, which configureView
		// skips.
		switch(viewTypeId) {
			case VIEW_TYPE_ID_CHECKIN_PLACE:
				customView = mInflater.inflate(mViewLayoutResourceId, parent, false);
				viewHolder.ViewTypeId = viewTypeId;
				// These ids must exist in the layout given to the constructor.
				viewHolder.placeNameTextView = (TextView)customView.findViewById(R.id.Adapter_Place_Search_Place_Name_TextView);
				viewHolder.addressTextView = (TextView)customView.findViewById(R.id.Adapter_Place_Search_Place_Address_TextView);
				viewHolder.distanceTextView = (TextView)customView.findViewById(R.id.Adapter_Place_Search_Distance_TextView);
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
		if (customView == null || mPlaceList == null 
			|| mPlaceList != null && (position >= mPlaceList.size() || position < 0)) {
			return;
		}
		
		ViewHolder viewHolder = (ViewHolder)customView.getTag();
		
		switch(viewTypeId) {
			case VIEW_TYPE_ID_CHECKIN_PLACE:
				// Items here are PlaceTO directly, with no user-given name or statistics.
				PlaceTO placeTO = mPlaceList.get(position);
				if (placeTO != null) {

					// Place Name TextView
					viewHolder.placeNameTextView.setText(placeTO.getPlaceName());
					
					// Address TextView
					viewHolder.addressTextView.setText(placeTO.getAddress());
					
					// Distance TextView
					if(mCurrentPlaceTO != null){
						// Longitude comes first for both points. Unlike PlaceArrayAdapter, a null
						// current place is not looked up again here.
						float distance = MapUtils.getDistanceBetween(mCurrentPlaceTO.getLongitude(),
							mCurrentPlaceTO.getLatitude(), placeTO.getLongitude(), placeTO.getLatitude());
						viewHolder.distanceTextView.setText(MapUtils.getRelativeDistance(distance));
					} else {
						// The text is cleared so a recycled row does not keep another place's
						// distance.
						viewHolder.distanceTextView.setText("");
					}
				}
				break;
		}
	}
	
	public List<PlaceTO> getPlaceList() {
		// This returns the adapter's own list, and changes made through it are not notified.
		return mPlaceList;
	}

	public void setPlaceList(List<PlaceTO> placeList) {
		// This replaces the list without notifying. Null is accepted, and the guards treat it as
		// empty.
		this.mPlaceList = placeList;
	}

	/**
	 * @return the currentPlaceTO
	 */
	public PlaceTO getCurrentPlaceTO() {
		return mCurrentPlaceTO;
	}

	/**
	 * @param currentPlaceTO the currentPlaceTO to set
	 */
	public void setCurrentPlaceTO(PlaceTO currentPlaceTO) {
		// This does not redraw. New distances appear on the next bind.
		this.mCurrentPlaceTO = currentPlaceTO;
	}
	
}
