/*
 * Backs a list of place mayors, each row showing the mayor's avatar, user name, distance from the
 * current place and a meta text line. Data arrives through the refresh overloads, which use
 * IntentArrayAdapter's mode constants, and getView recycles rows through a ViewHolder, inflating
 * with getViewByTypeId and filling with configureView. The current place is read from preferences
 * at construction and read again on each bind while still null; it is the origin of every distance
 * shown. The meta text comes from setMayorMetaText or, when that is null or empty, from a
 * localized string resource.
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
import com.draveno.cto.PlaceMayorCTO;
import com.draveno.cto.PlaceObjectsCTO;
import com.draveno.map.MapUtils;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MayorArrayAdapter extends BaseAdapter
{
	private static final String TAG = "com.foobar.widget.MayorArrayAdapter";
	
	public static final byte VIEW_TYPE_ID_MAYOR = 1;
	
	private Context mContext;
	
	protected LayoutInflater mInflater;
	/**
	 * Origin for distances; while null, configureView retries the preference on each bind and
	 * leaves the distance blank.
	 */
	private PlaceTO mCurrentPlaceTO;
	private String mMayorMetaText;
	
	/**
	 * Replaceable through setUserList, so it can become null; getCount, getItem and isEmpty guard
	 * for that.
	 */
	protected ArrayList<PlaceObjectsCTO> mUserList;
	
	private int mViewLayoutResourceId;

	protected StringBuilder mMetaTextStringBuilder;

	public MayorArrayAdapter(Context context, int viewLayoutResourceId)
	{
		super();
		mUserList = new ArrayList<PlaceObjectsCTO>();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mMetaTextStringBuilder = new StringBuilder();
		mViewLayoutResourceId = viewLayoutResourceId;
		mCurrentPlaceTO = PlaceTO.getPlaceFromPreference();
	}
	
	/**
	 * Null or empty input is ignored without notification, and an unknown mode still notifies.
	 */
	public void refresh(ArrayList<PlaceObjectsCTO> userList, int refreshMode)
	{
		if(userList != null && !userList.isEmpty())
		{
			switch(refreshMode)
			{
				case IntentArrayAdapter.REFRESH_MODE_ADD_TO_TOP:
					mUserList.addAll(0, userList);
					break;
				case IntentArrayAdapter.REFRESH_MODE_ADD_TO_BOTTOM:
					mUserList.addAll(userList);
					break;
				case IntentArrayAdapter.REFRESH_MODE_REPLACE:
					mUserList.clear();
					mUserList.addAll(userList);
					break;
			}
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * After inserting, passes the opposite end's mode to cleanupList; a ratio of zero or less, or
	 * replace mode, skips cleanup.
	 */
	public void refresh(ArrayList<PlaceObjectsCTO> streamList, int refreshMode, float newItemsFetchRatioParam)
	{
		if(streamList != null && !streamList.isEmpty() && mUserList != null)
		{
			switch(refreshMode)
			{
				case IntentArrayAdapter.REFRESH_MODE_ADD_TO_TOP:
					mUserList.addAll(0, streamList);
					if(newItemsFetchRatioParam > 0.f)
						cleanupList(newItemsFetchRatioParam, IntentArrayAdapter.REFRESH_MODE_ADD_TO_BOTTOM);
					break;
				case IntentArrayAdapter.REFRESH_MODE_ADD_TO_BOTTOM:
					mUserList.addAll(streamList);
					if(newItemsFetchRatioParam > 0.f)
						cleanupList(newItemsFetchRatioParam, IntentArrayAdapter.REFRESH_MODE_ADD_TO_TOP);
					break;
				case IntentArrayAdapter.REFRESH_MODE_REPLACE:
					mUserList.clear();
					mUserList.addAll(streamList);
					break;
			}
			
			notifyDataSetChanged();
		}
	}
	
	public void refresh()
	{
		if(mUserList != null && !mUserList.isEmpty())
		{
			notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean isEmpty()
	{
		return( (mUserList == null) || mUserList.isEmpty());
	}
	
	/**
	 * Clears without notifying; refresh() then sends nothing either because the list is empty.
	 */
	public void cleanup()
	{
		if(mUserList != null)
			mUserList.clear();
	}
	
	public void cleanupList(float newItemsFetchRatioParam, int cleanupMode)
	{
		DataSourceUtils.cleanupList(mUserList, newItemsFetchRatioParam, cleanupMode);
	}
	
	public void cleanupList(List<?> rawList, int fromCursor, int toCursor)
	{
		DataSourceUtils.cleanupList(mUserList, fromCursor, toCursor);
	}
	
	@Override
	public int getCount() 
	{
		return mUserList != null ? mUserList.size() : 0;
	}

	@Override
	public Object getItem(int position) 
	{
		if(mUserList == null 
				|| mUserList.isEmpty() 
				|| position < 0 
				|| position >= mUserList.size())
			return null;
		
		return mUserList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is the position, so ids move when rows are inserted at the top.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		byte viewTypeId = VIEW_TYPE_ID_MAYOR;
		View view = null;
		
		if(convertView == null)
		{
			view = getViewByTypeId(viewTypeId, parent);
		}
		else
		{
			view = convertView;
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// With a single view type, every row inflated here carries VIEW_TYPE_ID_MAYOR, so
			// recycled rows from this adapter are reused as is.
			if(holder.ViewTypeId != viewTypeId)//Ensure that we reuse correct view
			{
				view = getViewByTypeId(viewTypeId, parent);
			}
		}
		
		configureView(view, viewTypeId, position);
		return view;
	}
	
	private View getViewByTypeId(byte viewTypeId, ViewGroup parent)
	{
		View view = null;
		
		ViewHolder holder = new ViewHolder();
		// Any id other than VIEW_TYPE_ID_MAYOR yields null, which configureView skips.
		switch(viewTypeId)
		{
			case VIEW_TYPE_ID_MAYOR:
			{
				view = (View) mInflater.inflate(mViewLayoutResourceId, parent, false);
				holder.ViewTypeId = viewTypeId;
				holder.avatarImageView = (ImageView)view.findViewById(R.id.Adapter_Mayor_Avatar_ImageView);
				holder.userNameTextView = (TextView)view.findViewById(R.id.Adapter_Mayor_Name_TextView);
				holder.distanceTextView = (TextView)view.findViewById(R.id.Adapter_Mayor_Distance_TextView);
				holder.metaTextView = (TextView)view.findViewById(R.id.Adapter_Mayor_Meta_Text_TextView);
				view.setTag(holder);
			}
			break;
		}
		
		return view;
	}
	
	private void configureView(View view, byte viewTypeId, int iItem)
	{
		if(view != null && mUserList != null)
		{
			// Out-of-range positions return early, and a null item, mayor or user below also
			// leaves the row unbound, so a recycled row keeps its previous content.
			if(mUserList != null && (iItem >= mUserList.size() || iItem < 0))
				return;
			
			ViewHolder holder = (ViewHolder)view.getTag();
			switch(viewTypeId)
			{
				case VIEW_TYPE_ID_MAYOR:
				{
					PlaceObjectsCTO placeObjectsCTO = mUserList.get(iItem);
					if(placeObjectsCTO != null)
					{
						PlaceMayorCTO placeMayorCTO = placeObjectsCTO.getPlaceMayorCTO();
						if(placeMayorCTO != null)
						{
							UserTO someUserTO = placeMayorCTO.getUserTO();
							if(someUserTO != null)
							{
								// A cached copy is used when ImageTOA reports one; otherwise the
								// row shows the default avatar while ImageLoaderBD loads the URL
								// into this ImageView. A null or empty URL just shows the default.
								String avatarURL = someUserTO.getAvatarURL("s");
								if(!StringUtils.isNullOrEmpty(avatarURL))
								{
									if(ImageTOA.exists(avatarURL))
									{
										try 
										{
											holder.avatarImageView.setImageBitmap(ImageTOA.getLocal(avatarURL));
										}
										catch (TOAException e) {}//Keep the current image if the cached avatar cannot be read
									}
									else
									{
										holder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte)1));
										//Load the avatar async
										ImageLoaderBD.getInstance().setImageWithURL(avatarURL, holder.avatarImageView);
									}
								}
								else
									holder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte)1));
								
								holder.userNameTextView.setText(someUserTO.getUserName());
								
								// Retried here so a place saved to preferences after construction
								// is still picked up.
								if(mCurrentPlaceTO == null)
									mCurrentPlaceTO = PlaceTO.getPlaceFromPreference();
								
								PlaceTO somePlaceTO = placeObjectsCTO.getPlaceTO();
								if(somePlaceTO != null)
								{
									if(mCurrentPlaceTO != null)
									{
										// Longitude comes before latitude for both points; the
										// result in meters is turned into display text by
										// getRelativeDistance.
										float distanceAsMeters = MapUtils.getDistanceBetween(mCurrentPlaceTO.getLongitude(), mCurrentPlaceTO.getLatitude(), 
												somePlaceTO.getLongitude(), somePlaceTO.getLatitude());
										holder.distanceTextView.setText(MapUtils.getRelativeDistance(distanceAsMeters));
									}
									else
									{
										// Both blank branches clear a distance a recycled row may
										// still show.
										holder.distanceTextView.setText("");
									}
								}
								else
								{
									holder.distanceTextView.setText("");
								}
								
								// A custom text set through setMayorMetaText wins; null or empty
								// falls back to the localized default.
								if(!StringUtils.isNullOrEmpty(mMayorMetaText))
								{
									holder.metaTextView.setText(mMayorMetaText);
								}
								else
								{
									holder.metaTextView.setText(StringUtils.getLocalizedString(R.string.PlaceShowActivity_Mayor_Meta_Text));
								}
							}
						}
					}
				}
				break;
				default:
					break;
			}
		}
	}

	/**
	 * Caches the child views looked up in getViewByTypeId; getView reads ViewTypeId to match
	 * recycled rows.
	 */
	public static class ViewHolder 
	{
		private byte ViewTypeId;
		
		public ImageView avatarImageView;
		public TextView userNameTextView;
		public TextView distanceTextView;
		public TextView metaTextView;
		public ImageView photoImageView;
		public TextView streamTextView;
	}

	
	/**
	 * Returns the live list, so edits through it change the adapter's data without a notification.
	 */
	public ArrayList<PlaceObjectsCTO> getUserList() {
		return mUserList;
	}

	/**
	 * Keeps the caller's list object and sends no notification, so call notifyDataSetChanged after
	 * swapping; later edits to that list appear once the adapter redraws.
	 */
	public void setUserList(ArrayList<PlaceObjectsCTO> userList) {
		this.mUserList = userList;
	}

	public PlaceTO getCurrentPlaceTO() {
		return mCurrentPlaceTO;
	}

	/**
	 * Rows already on screen keep their old distance until they are bound again.
	 */
	public void setCurrentPlaceTO(PlaceTO mCurrentPlaceTO) {
		this.mCurrentPlaceTO = mCurrentPlaceTO;
	}

	public String getMayorMetaText() {
		return mMayorMetaText;
	}

	/**
	 * Takes effect on the next bind of each row.
	 */
	public void setMayorMetaText(String mayorMetaText) {
		this.mMayorMetaText = mayorMetaText;
	}
	
}
