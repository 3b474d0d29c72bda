package com.draveno.datasource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.cto.PlaceCTO;
import com.draveno.map.MapUtils;
import com.draveno.to.PlaceTO;
import com.draveno.to.PlaceUserStatisticsTO;
import com.draveno.toa.ImageTOA;
import com.draveno.util.DateUtils;
import com.draveno.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An array adapter that displays places with their category icon, name, distance,
 * meta text and comment and like counts.
 */
public class PlaceArrayAdapter
	extends BaseAdapter {
	
	/** The layout inflater which is used to inflate different view for the list view in this adapter. */
	protected LayoutInflater mInflater;
	/** The place list displayed by this array. */
	protected ArrayList<PlaceCTO> mPlaceList = new ArrayList<PlaceCTO>();
	/** The StringBuilder object is used to build the string for user visible meta text in row view. */
	protected StringBuilder mMetaTextStringBuilder;
	/** The current place. It is used to calculate the distance between places and the place. */
	private PlaceTO mCurrentPlaceTO;
	/** The debugging tag in this class. */
	private static final String TAG = "com.foobar.widget.PlaceArrayAdapter";
	/** The application context. */
	private Context mContext;
	/** The view layout resource id. */
	private int mViewLayoutResourceId;
	
	/** The view type id used in place view. */
	public static final byte VIEW_TYPE_ID_PLACE = 1;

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
	 * @param placeLayoutResourceId The place view layout resourceId.
	 */
	public PlaceArrayAdapter(Context context, int placeLayoutResourceId) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mMetaTextStringBuilder = new StringBuilder();
		mViewLayoutResourceId = placeLayoutResourceId;
		// The stored place may be missing, leaving this null. configureView retries the lookup on
		// each bind until a place is found, so distances appear once one exists.
		mCurrentPlaceTO = PlaceTO.getPlaceFromPreference();
	}

	/**
	 * Refresh the adapter with new list of places.
	 * 
	 * @param placeList The ArrayList contains places information.
	 * @param refreshMode Add the new places to top or bottom of old places.
	 */
	public void refresh(ArrayList<PlaceCTO> placeList, int refreshMode) {
		// A null or empty list does nothing, even in replace mode. The old rows stay and no change
		// is notified. An unknown mode changes nothing but still notifies.
		if (placeList != null && placeList.isEmpty() == false) {
			switch (refreshMode) {
				case REFRESH_MODE_REPLACE:
					mPlaceList.clear();
					mPlaceList.addAll(placeList);
					break;
				case REFRESH_MODE_ADD_TO_TOP:
					// Inserting at index 0 keeps the new items in their given order, ahead of all
					// existing rows.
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
	public void refresh(ArrayList<PlaceCTO> streamList, int refreshMode, float ratio) {
		// The list is null after setPlaceList(null), and then this call does nothing.
		if (streamList != null && streamList.isEmpty() == false && mPlaceList != null) {
			switch (refreshMode) {
				case REFRESH_MODE_REPLACE:
					mPlaceList.clear();
					mPlaceList.addAll(streamList);
					break;
				case REFRESH_MODE_ADD_TO_TOP:
					mPlaceList.addAll(0, streamList);
					// The trim runs on the end opposite to where items were added, so the new rows
					// are not the ones removed. It only runs when the ratio is above zero.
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
		// This only notifies when rows exist. After cleanup() empties the list, calling this does
		// not redraw.
		if (mPlaceList != null && mPlaceList.isEmpty() == false) {
			notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean isEmpty() {
		if(mPlaceList == null || mPlaceList.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cleanup the list data.
	 */
	public void cleanup() {
		// This clears the list without notifying, so the caller must trigger the redraw.
		if (mPlaceList != null) {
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
		// This trims in place and does not notify. The three-argument refresh notifies after
		// calling it.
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
	public int getCount() {
		// A null list counts as zero rows, so getView is not asked for any position.
		return (mPlaceList != null ? mPlaceList.size() : 0);
	}

	@Override
	public PlaceCTO getItem(int position) {
		// An out-of-range position gives null instead of throwing.
		if (mPlaceList != null && mPlaceList.isEmpty() == false && position >= 0 && position < mPlaceList.size())
			return mPlaceList.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id shifts whenever rows are added at the top or trimmed
		// from it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View customView = null;
		byte viewTypeId = VIEW_TYPE_ID_PLACE;
		if (convertView == null) {
			// Inflate a new view.
			customView = getViewByTypeId(viewTypeId, parent);
		} else {
			customView = convertView;
			// Get the tag accordingly. If it's not matched, assign a new custom view. 
			ViewHolder viewHolder = (ViewHolder)convertView.getTag();
			if(viewHolder.ViewTypeId != viewTypeId) {
				customView = getViewByTypeId(viewTypeId, parent);
			}
		}
		// Every bound field is rewritten here because a recycled view still shows the previous
		// row's data.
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
		/** The meta text view. */
		public TextView metaTextView;
		/** The distance text view. */
		public TextView distanceTextView;
		/** The comment image view. */
		public ImageView commentImageView;
		/** The comment action TextView. */
		public TextView commentActionTextView;
		/** The number of comment TextView. */
		public TextView commentNoTextView;
		/** The like image view. */
		public ImageView likeImageView;
		/** The like action TextView. */
		public TextView likeActionTextView;
		/** The number of like TextView. */
		public TextView likeNoTextView;
		/** The category icon image view. */
		public ImageView categoryImageView;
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
		// Only VIEW_TYPE_ID_PLACE is built. Any other id returns null, which configureView then
		// skips.
		switch(viewTypeId) {
			case VIEW_TYPE_ID_PLACE:
				// The parent supplies the layout params, but the list view does the attaching, so
				// false is passed.
				customView = mInflater.inflate(mViewLayoutResourceId, parent, false);
				viewHolder.ViewTypeId = viewTypeId;
				// Each id must exist in the layout given to the constructor. Otherwise the holder
				// field is null and binding fails.
				viewHolder.categoryImageView = (ImageView)customView.findViewById(R.id.Adapter_Place_Category_Icon_ImageView);
				viewHolder.placeNameTextView = (TextView)customView.findViewById(R.id.Adapter_Place_Name_TextView);
				viewHolder.distanceTextView = (TextView)customView.findViewById(R.id.Adapter_Place_Distance_TextView);
				viewHolder.metaTextView = (TextView)customView.findViewById(R.id.Adapter_Place_Meta_Text_TextView);
				viewHolder.commentImageView = (ImageView)customView.findViewById(R.id.Place_Comment_Icon_ImageView);
				viewHolder.commentActionTextView = (TextView)customView.findViewById(R.id.Place_Comment_Action_TextView);
				viewHolder.commentNoTextView = (TextView)customView.findViewById(R.id.Place_Comment_No_TextView);
				viewHolder.likeImageView = (ImageView)customView.findViewById(R.id.Place_Like_Icon_ImageView);
				viewHolder.likeActionTextView = (TextView)customView.findViewById(R.id.Place_Like_Action_TextView);
				viewHolder.likeNoTextView = (TextView)customView.findViewById(R.id.Place_Like_No_TextView);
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
			case VIEW_TYPE_ID_PLACE:
				PlaceCTO placeCTO = mPlaceList.get(position);
				if (placeCTO != null) {
					PlaceUserStatisticsTO placeUserStatisticsTO = placeCTO.getPlaceUserStatisticsTO();
					PlaceTO placeTO = placeCTO.getPlaceTO();
					if(placeTO != null){
						// Category Icon image view
						byte categoryId = placeTO.getPlaceCategoryId();
						viewHolder.categoryImageView.setImageDrawable(ImageTOA.getPlaceCategoryIcon(categoryId));
						
						// Place Name TextView
						if(!StringUtils.isNullOrEmpty(placeCTO.getPlaceNameByUser())){
							viewHolder.placeNameTextView.setText(placeCTO.getPlaceNameByUser());
						} else {
							viewHolder.placeNameTextView.setText(placeTO.getPlaceName());
						}
						// Retrieve the current place if mCurrentPlace is empty.
						if(mCurrentPlaceTO == null) {
							mCurrentPlaceTO = PlaceTO.getPlaceFromPreference();
						}
						// Distance TextView
						if(mCurrentPlaceTO != null){
							// Both points are passed longitude first, then latitude.
							float distance = MapUtils.getDistanceBetween(mCurrentPlaceTO.getLongitude(),
								mCurrentPlaceTO.getLatitude(), placeTO.getLongitude(), placeTO.getLatitude());
							viewHolder.distanceTextView.setText(MapUtils.getRelativeDistance(distance));
						} else {
							// The text is cleared so a recycled row does not keep another place's
							// distance.
							viewHolder.distanceTextView.setText("");
						}
						
						// Meta Data TextView
						// User CheckIn Time
						if(placeCTO.getCheckinTime() > 0
							&& placeUserStatisticsTO != null){
							// The check-in meta text needs both a positive check-in time and
							// statistics; otherwise only the name and address show. Example: "
							// @<name and address> - <relative date>, <action> 3 <times>".
							StringBuilder placeAddressNameStringBuilder = new StringBuilder();
							placeAddressNameStringBuilder.append(" @").append(placeTO.getPlaceNameAndAddress());
							placeAddressNameStringBuilder.append(" - ").append(DateUtils.getRelativeDate(placeCTO.getCheckinTime()));
							placeAddressNameStringBuilder.append(", ").append(StringUtils.getLocalizedString(R.string.PlaceArrayAdapter_Checkin_Action));
							placeAddressNameStringBuilder.append(" ").append(placeUserStatisticsTO.getCheckinNo());
							placeAddressNameStringBuilder.append(" ").append(StringUtils.getLocalizedString(R.string.PlaceArrayAdapter_Checkin_Times));
							viewHolder.metaTextView.setText(placeAddressNameStringBuilder.toString());
						} else {
							viewHolder.metaTextView.setText(placeTO.getPlaceNameAndAddress());
						}
						// Comment ImageView
						int itemNo = placeTO.getStatusNo() + placeTO.getPhotoNo();
						// The comment count is statuses plus photos, e.g. 2 statuses and 3 photos
						// show 5. At zero the whole comment group is hidden.
						if(itemNo > 0){
							viewHolder.commentImageView.setVisibility(View.VISIBLE);
							viewHolder.commentActionTextView.setVisibility(View.VISIBLE);
							viewHolder.commentNoTextView.setVisibility(View.VISIBLE);
							Drawable drawable = ImageTOA.getIntentIcon((short) 22);
							viewHolder.commentImageView.setImageDrawable(drawable);
							viewHolder.commentActionTextView.setText(R.string.Stream_Comment_Action_Text);
							viewHolder.commentNoTextView.setText(String.valueOf(itemNo));
						} else {
							// The icon and texts are cleared as well as hidden, so a recycled row
							// shows nothing of the previous place.
							viewHolder.commentImageView.setImageDrawable(null);	
							viewHolder.commentActionTextView.setText("");
							viewHolder.commentNoTextView.setText("");
							viewHolder.commentImageView.setVisibility(View.GONE);
							viewHolder.commentActionTextView.setVisibility(View.GONE);
							viewHolder.commentNoTextView.setVisibility(View.GONE);
						}
						// Like ImageView
						itemNo = placeTO.getLikeNo() + placeTO.getCoolNo() + placeTO.getAwesomeNo();
						// The like count sums likes, cools and awesomes, e.g. 1 + 2 + 0 shows 3.
						// At zero the whole like group is hidden.
						if(itemNo > 0){
							viewHolder.likeImageView.setVisibility(View.VISIBLE);
							viewHolder.likeActionTextView.setVisibility(View.VISIBLE);
							viewHolder.likeNoTextView.setVisibility(View.VISIBLE);
							Drawable drawable = ImageTOA.getIntentIcon((short) 254);
							viewHolder.likeImageView.setImageDrawable(drawable);
							viewHolder.likeActionTextView.setText(R.string.Stream_Like_Action_Text);
							viewHolder.likeNoTextView.setText(String.valueOf(itemNo));
						} else {
							viewHolder.likeImageView.setImageDrawable(null);	
							viewHolder.likeActionTextView.setText("");
							viewHolder.likeNoTextView.setText("");
							viewHolder.likeImageView.setVisibility(View.GONE);
							viewHolder.likeActionTextView.setVisibility(View.GONE);
							viewHolder.likeNoTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}
	
	public ArrayList<PlaceCTO> getPlaceList() {
		// This returns the adapter's own list, and changes made through it are not notified.
		return mPlaceList;
	}

	public void setPlaceList(ArrayList<PlaceCTO> placeList) {
		// This replaces the list without notifying. Null is accepted, and the guards then treat
		// the adapter as empty.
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
		// This does not redraw. New distances show on the next bind.
		this.mCurrentPlaceTO = currentPlaceTO;
	}
	
}
