/*
 * Backs a list view of users: it keeps an in-memory list of UserCTO entries, accepts replaced or
 * paged batches through refresh, and binds each entry to a row holding an avatar, name, distance
 * and meta line. getView reuses a recycled row through the ViewHolder in its tag, and
 * configureView picks the values to show. The distance is measured from a current place, read from
 * preferences at construction and again on any bind that finds it null, to the user's own place
 * or, failing that, to an optional following place set by the caller; the meta line falls back
 * through similar sources.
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
import com.draveno.bd.ImageLoaderBD;
import com.draveno.cto.UserCTO;
import com.draveno.map.MapUtils;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.StringUtils;
import com.draveno.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class UserArrayAdapter extends BaseAdapter  {

	private static final String								TAG							= "com.foobar.widget.UserArrayAdapter";
	
	public static final int									REFRESH_MODE_REPLACE		= 0;
	public static final int									REFRESH_MODE_ADD_TO_TOP		= 1;
	public static final int									REFRESH_MODE_ADD_TO_BOTTOM	= 2;

	public static final byte								VIEW_TYPE_ID_USER			= 1;

	/**
	 * Exposed live by getUserList and swappable by setUserList; getCount, getItem and isEmpty
	 * treat a null list as empty.
	 */
	protected ArrayList<UserCTO>							mUserList					= new ArrayList<UserCTO>();

	private Context											mContext;

	protected LayoutInflater								mInflater;

	protected StringBuilder									mMetaTextStringBuilder;
	
	private int                                             mViewLayoutResourceId;
	
	/**
	 * Origin for every distance; while null, rows show no distance.
	 */
	private PlaceTO											mCurrentPlaceTO;
	
	/**
	 * Used only for users with no place of their own, for both the distance and the meta text; it
	 * is never loaded here, only set by the caller.
	 */
	private PlaceTO											mFollowingPlaceTO;

	public UserArrayAdapter(final Context context, int viewLayoutResourceId) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mMetaTextStringBuilder = new StringBuilder();
		mViewLayoutResourceId = viewLayoutResourceId;
		mCurrentPlaceTO = PlaceTO.getPlaceFromPreference();
	}

	/**
	 * Null or empty input returns early without notifying, so this can't be used to clear the
	 * list.
	 */
	public void refresh(ArrayList<UserCTO> users, int refreshMode) {
		if (users == null || users.isEmpty()) {
			// do nothing
			return;
		}

		switch (refreshMode) {
			case REFRESH_MODE_REPLACE:
				mUserList.clear();
				mUserList.addAll(users);
				break;
			case REFRESH_MODE_ADD_TO_TOP:
				// The new batch goes ahead of existing entries in its own order: [c, d] onto [a,
				// b] gives [c, d, a, b].
				mUserList.addAll(0, users);

				break;
			case REFRESH_MODE_ADD_TO_BOTTOM:
				mUserList.addAll(users);
				break;
		}

		notifyDataSetChanged();
	}

	/**
	 * When the limit is positive, adding at one end trims entries from the other end through
	 * cleanupList; a limit of zero or less keeps everything.
	 */
	public void refresh(ArrayList<UserCTO> streamList, int refreshMode, float maximumInMemorySizeInMegabyte) {
		if (streamList == null || streamList.isEmpty() || mUserList == null) {
			// do nothing
			return;
		}

		switch (refreshMode) {
			case REFRESH_MODE_REPLACE:
				mUserList.clear();
				mUserList.addAll(streamList);
				break;
			case REFRESH_MODE_ADD_TO_TOP:
				mUserList.addAll(0, streamList);
				if (maximumInMemorySizeInMegabyte > 0f) {
					// Remove tail if need to
					cleanupList(maximumInMemorySizeInMegabyte, REFRESH_MODE_ADD_TO_BOTTOM);
				}
				break;
			case REFRESH_MODE_ADD_TO_BOTTOM:
				mUserList.addAll(streamList);
				if (maximumInMemorySizeInMegabyte > 0f) {
					// Remove head of the list if need to
					cleanupList(maximumInMemorySizeInMegabyte, REFRESH_MODE_ADD_TO_TOP);
				}
				break;
		}

		notifyDataSetChanged();
	}
	
	public void refresh() {
		if (mUserList == null || mUserList.isEmpty()) {
			return;
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public boolean isEmpty() {
		return (mUserList == null || mUserList.isEmpty());
	}


	/**
	 * Empties the list without notifying observers; a later refresh with data redraws.
	 */
	public void cleanup() {
		if (mUserList != null) {
			mUserList.clear();
		}
	}

	public void cleanupList(final float maximumInMemorySizeInMegabyte, final int cleanupMode) {
		DataSourceUtils.cleanupList(mUserList, maximumInMemorySizeInMegabyte, cleanupMode);
	}
	
	public void cleanupList(final List<?> list, int minimumItemNoToKeep, int maximumitemNoToKeep) {
		DataSourceUtils.cleanupList(mUserList, minimumItemNoToKeep, maximumitemNoToKeep);
	}
	

	@Override
	public int getCount() {
		return (mUserList != null) ? mUserList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (mUserList != null && !mUserList.isEmpty() && position >= 0 && position < mUserList.size()) ? mUserList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when entries are inserted at the top.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		byte viewTypeId = VIEW_TYPE_ID_USER;

		if (convertView == null) {
			view = getViewByTypeId(viewTypeId, parent);
		} else {
			view = convertView;
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// Only one view type is produced, so a recycled row's holder normally matches; a
			// mismatch inflates a fresh row instead.
			if (holder.ViewTypeId != viewTypeId) {
				view = getViewByTypeId(viewTypeId, parent);
			}
		}

		configureView(view, viewTypeId, position);
		return view;
	}

	private View getViewByTypeId(byte viewTypeId, ViewGroup parent) {
		View view = null;
		ViewHolder holder = new ViewHolder();

		switch (viewTypeId) {
			case VIEW_TYPE_ID_USER : {
				view = mInflater.inflate(mViewLayoutResourceId, parent, false);
				holder.ViewTypeId = viewTypeId;
				holder.avatarImageView = (ImageView) view.findViewById(R.id.Adapter_User_Avatar_ImageView);
				holder.userNameTextView= (TextView) view.findViewById(R.id.Adapter_User_Name_TextView);
				holder.distanceTextView = (TextView) view.findViewById(R.id.Adapter_User_Distance_TextView);
				holder.metaTextView = (TextView) view.findViewById(R.id.Adapter_User_Meta_Text_TextView);
				view.setTag(holder);
			}
			break;
		}

		return view;
	}


	private void configureView(View view, byte viewTypeId, int position) {
		// Positions outside 0..size-1 leave the view unbound.
		if (view == null || mUserList == null || !(mUserList == null || (position < mUserList.size() && position >= 0))) {
			return;
		}

		ViewHolder holder = (ViewHolder) view.getTag();

		switch (viewTypeId) {
			case VIEW_TYPE_ID_USER : {
				UserCTO userCTO = mUserList.get(position);
				if(userCTO != null) {
					UserTO userTO = userCTO.getUserTO();
					if(userTO != null) {
						String avatarURL = userTO.getAvatarURL("s");
						if( !StringUtils.isNullOrEmpty(avatarURL) ) {
							if( ImageTOA.exists(avatarURL)) {
								try {
									holder.avatarImageView.setImageBitmap(ImageTOA.getLocal(avatarURL));
								} catch (TOAException e) {
								}
							} else {
								// Show the default avatar until the loader has fetched the image
								holder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 2));							
								ImageLoaderBD.getInstance().setImageWithURL(avatarURL, holder.avatarImageView);
							}
						} else {
							// Show default image.
							holder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 1));
						}
						holder.userNameTextView.setText(userTO.getUserName());

						// Retrying the preference read on each bind lets distances appear once a
						// place has been saved, without recreating the adapter.
						if(mCurrentPlaceTO == null) {
							mCurrentPlaceTO = PlaceTO.getPlaceFromPreference();
						}
						PlaceTO placeTO = userCTO.getPlaceTO();
						
						// Distance from the current place to the user's last known place
						if( mCurrentPlaceTO != null) {
							if( placeTO != null ) {
								float distance = MapUtils.getDistanceBetween(
										mCurrentPlaceTO.getLongitude(), 
										mCurrentPlaceTO.getLatitude(), 
										placeTO.getLongitude(), 
										placeTO.getLatitude()
										);
								holder.distanceTextView.setText(MapUtils.getRelativeDistance(distance));
							} else if( mFollowingPlaceTO != null) {			
								// Without a user place, measure to the following place;
								// very small distances are not shown
								float distance = MapUtils.getDistanceBetween(
										mCurrentPlaceTO.getLongitude(), 
										mCurrentPlaceTO.getLatitude(), 
										mFollowingPlaceTO.getLongitude(), 
										mFollowingPlaceTO.getLatitude()
										);
								// The threshold is compared in whatever unit
								// MapUtils.getDistanceBetween returns; a distance of exactly 0.1
								// is also blanked.
								if(distance > 0.1) {
									holder.distanceTextView.setText(MapUtils.getRelativeDistance(distance));
								}
								else {	
									holder.distanceTextView.setText("");
								}
							} else {
								// Each path that shows no distance sets empty text, because a
								// recycled row would otherwise keep the previous user's distance.
								holder.distanceTextView.setText("");
							}
						} else {
							holder.distanceTextView.setText("");
						}
						
						// Meta text place precedence: the name the user gave for the place, then
						// the attached place's name and address, then the following place's name
						// and address, then null; the check-in time is passed in every case.
						if( placeTO != null ) {						
							if(!StringUtils.isNullOrEmpty(userCTO.getPlaceNameByUser())) {
								holder.metaTextView.setText
								(
										TextUtils.buildUserMetaText(mMetaTextStringBuilder, userCTO.getPlaceNameByUser(), userCTO.getCheckinTime())
								);
							} else {
								holder.metaTextView.setText
								(
										TextUtils.buildUserMetaText(mMetaTextStringBuilder, placeTO.getPlaceNameAndAddress(), userCTO.getCheckinTime())
								);
							}
							
						} else {
							if(!StringUtils.isNullOrEmpty(userCTO.getPlaceNameByUser())) {
								holder.metaTextView.setText
								(
										TextUtils.buildUserMetaText(mMetaTextStringBuilder, userCTO.getPlaceNameByUser(), userCTO.getCheckinTime())
								);
							} else if ( mFollowingPlaceTO != null ) {
								holder.metaTextView.setText
								(
										TextUtils.buildUserMetaText(mMetaTextStringBuilder, mFollowingPlaceTO.getPlaceNameAndAddress(), userCTO.getCheckinTime())
								);
							} else {
								holder.metaTextView.setText
								(
										TextUtils.buildUserMetaText(mMetaTextStringBuilder, null, userCTO.getCheckinTime())
								);
							}
						}
					}
				}				
			}
			break;
		}
	}

	public static class ViewHolder {
		private byte ViewTypeId;
		
		public ImageView avatarImageView;
		public ImageView photoImageView;
		public TextView userNameTextView;
		public TextView streamTextView;
		public TextView distanceTextView;
		public TextView metaTextView;
	}

	/**
	 * Returns the live list, so changes made through it reach the rows only after refresh() is
	 * called.
	 */
	public ArrayList<UserCTO> getUserList() {
		return mUserList;
	}

	/**
	 * Swaps the backing list without notifying observers; call refresh() afterwards to redraw.
	 */
	public void setUserList(ArrayList<UserCTO> mUserList) {
		this.mUserList = mUserList;
	}

	public PlaceTO getCurrentPlaceTO() {
		return mCurrentPlaceTO;
	}

	/**
	 * Passing null makes the next bind reload the place from preferences.
	 */
	public void setCurrentPlaceTO(PlaceTO mCurrentPlaceTO) {
		this.mCurrentPlaceTO = mCurrentPlaceTO;
	}

	public PlaceTO getFollowingPlaceTO() {
		return mFollowingPlaceTO;
	}

	/**
	 * Takes effect on the next bind; rows already shown aren't redrawn until the adapter is
	 * refreshed.
	 */
	public void setFollowingPlaceTO(PlaceTO mFollowingPlaceTO) {
		this.mFollowingPlaceTO = mFollowingPlaceTO;
	}
	
}
