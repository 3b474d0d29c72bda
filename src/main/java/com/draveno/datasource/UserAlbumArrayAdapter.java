/*
 * Backs a list view of a user's albums: it keeps an in-memory list of UserAlbumCTO entries, lets
 * callers replace it or add pages at either end through refresh, and turns each entry into a row
 * inflated from one layout resource. getView reuses a recycled row when one is passed in, reading
 * the ViewHolder stored in its tag, and configureView then fills the cover image, name, photo
 * count, caption and meta line from the entry at that position. Each refresh overload that changes
 * data ends with notifyDataSetChanged so the attached list redraws.
 */
package com.draveno.datasource;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.bd.ImageLoaderBD;
import com.draveno.cto.UserAlbumCTO;
import com.draveno.to.AlbumTO;
import com.draveno.to.PlaceTO;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.StringUtils;
import com.draveno.util.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserAlbumArrayAdapter extends BaseAdapter {

	private static final String								TAG							= "com.foobar.datasource.UserAlbumArrayAdapter";
	
	/**
	 * Modes read by both data-taking refresh overloads; any other value changes nothing but still
	 * sends a change notification for non-empty input.
	 */
	public static final int									REFRESH_MODE_REPLACE		= 0;
	public static final int									REFRESH_MODE_ADD_TO_TOP		= 1;
	public static final int									REFRESH_MODE_ADD_TO_BOTTOM	= 2;
	
	public static final byte								VIEW_TYPE_ID_USER_ALBUM 	= 1;

	public static final float								ALBUM_NAME_TEXT_SIZE		= 16f;
	
	/**
	 * Captions longer than this plus eight characters are cut to this many characters and followed
	 * by the localized "more" text; see configureView.
	 */
	public static final int									CAPTION_TEXT_MAXIMUM_ALLOWED_CHARATERS = 150;

	protected ArrayList<UserAlbumCTO>						mAlbumList					= new ArrayList<UserAlbumCTO>();
	
	private Context											mContext;
	
	protected LayoutInflater								mInflater;

	/**
	 * One buffer shared by every row, handed to TextUtils.buildStreamMetaText on each bind.
	 */
	protected StringBuilder									mMetaTextStringBuilder;
	
	private int                                             mAlbumLayoutResourceId;
	
	public UserAlbumArrayAdapter(final Context context, int viewLayoutResourceId) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mMetaTextStringBuilder = new StringBuilder();
		mAlbumLayoutResourceId = viewLayoutResourceId;
	}

	/**
	 * Null or empty input returns early, so REPLACE with an empty list leaves the old entries in
	 * place and sends no notification.
	 */
	public void refresh(ArrayList<UserAlbumCTO> albumList, int refreshMode) {
		if (albumList == null || albumList.isEmpty()) {
			// do nothing
			return;
		}

		switch (refreshMode) {
			case REFRESH_MODE_REPLACE:
				mAlbumList.clear();
				mAlbumList.addAll(albumList);
				break;
			case REFRESH_MODE_ADD_TO_TOP:
				// The new batch goes ahead of the existing entries in its own order, e.g. [c, d]
				// added to [a, b] gives [c, d, a, b].
				mAlbumList.addAll(0, albumList);

				break;
			case REFRESH_MODE_ADD_TO_BOTTOM:
				mAlbumList.addAll(albumList);
				break;
		}

		notifyDataSetChanged();
	}

	/**
	 * Trims only when the limit is positive, and always from the end opposite to where the batch
	 * was added; zero or a negative limit keeps every entry.
	 */
	public void refresh(ArrayList<UserAlbumCTO> streamList, int refreshMode, float maximumInMemorySizeInMegabyte) {
		if (streamList == null || streamList.isEmpty() || mAlbumList == null) {
			// do nothing
			return;
		}

		switch (refreshMode) {
			case REFRESH_MODE_REPLACE:
				mAlbumList.clear();
				mAlbumList.addAll(streamList);
				break;
			case REFRESH_MODE_ADD_TO_TOP:
				mAlbumList.addAll(0, streamList);
				if (maximumInMemorySizeInMegabyte > 0f) {
					// Remove tail if need to
					cleanupList(maximumInMemorySizeInMegabyte, REFRESH_MODE_ADD_TO_BOTTOM);
				}
				break;
			case REFRESH_MODE_ADD_TO_BOTTOM:
				mAlbumList.addAll(streamList);
				if (maximumInMemorySizeInMegabyte > 0f) {
					// Remove head of the list if need to
					cleanupList(maximumInMemorySizeInMegabyte, REFRESH_MODE_ADD_TO_TOP);
				}
				break;
		}

		notifyDataSetChanged();
	}
	
	/**
	 * Only re-notifies observers, e.g. after entries changed in place; an empty or null list sends
	 * nothing.
	 */
	public void refresh() {
		if (mAlbumList == null || mAlbumList.isEmpty()) {
			return;
		}
		
		notifyDataSetChanged();
	}

	/**
	 * Clears entries without notifying observers, so rows stay on screen until a later refresh
	 * with data.
	 */
	public void cleanup() {
		if (mAlbumList != null) {
			mAlbumList.clear();
		}
	}

	public void cleanupList(final float maximumInMemorySizeInMegabyte, final int cleanupMode) {
		DataSourceUtils.cleanupList(mAlbumList, maximumInMemorySizeInMegabyte, cleanupMode);
	}
	
	public void cleanupList(final List<?> list, int minimumItemNoToKeep, int maximumitemNoToKeep) {
		DataSourceUtils.cleanupList(mAlbumList, minimumItemNoToKeep, maximumitemNoToKeep);
	}
	
	@Override
	public boolean isEmpty() {
		return (mAlbumList == null || mAlbumList.isEmpty());
	}

	@Override
	public int getCount() {
		return (mAlbumList != null) ? mAlbumList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (mAlbumList != null && !mAlbumList.isEmpty() && position >= 0 && position < mAlbumList.size()) ? mAlbumList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever entries are added to the top.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		byte viewTypeId = VIEW_TYPE_ID_USER_ALBUM;

		// A recycled row is reused only when its holder was built for the same view type;
		// otherwise a fresh row is inflated.
		if (convertView == null) {
			view = getViewByTypeId(viewTypeId, parent);
		} else {
			view = convertView;
			ViewHolder holder = (ViewHolder) convertView.getTag();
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
			case VIEW_TYPE_ID_USER_ALBUM : {
				view = mInflater.inflate(mAlbumLayoutResourceId, parent, false);
				holder.ViewTypeId = viewTypeId;
				holder.albumCoverImageView = (ImageView) view.findViewById(R.id.Album_Cover_ImageView);
				holder.albumNameTextView = (TextView) view.findViewById(R.id.Album_Name_TextView);
				holder.albumNameTextView.setTextSize(ALBUM_NAME_TEXT_SIZE);
				holder.albumNameTextView.setTypeface(Typeface.SERIF, Typeface.BOLD);
				
				holder.photoNoTextView = (TextView) view.findViewById(R.id.Album_Photo_No_TextView);
				
				holder.albumCaptionTextView = (TextView) view.findViewById(R.id.Album_Caption_TextView);
				
				holder.metaTextView = (TextView) view.findViewById(R.id.Album_Meta_Text_TextView);

				view.setTag(holder);
			}
			break;
		}

		return view;
	}

	private void configureView(View view, byte viewTypeId, int position) {
		// Positions outside 0..size-1 leave the view unbound.
		if (view == null || mAlbumList == null || !(mAlbumList == null || (position < mAlbumList.size() && position >= 0))) {
			return;
		}

		ViewHolder holder = (ViewHolder) view.getTag();

		switch (viewTypeId) {
			case VIEW_TYPE_ID_USER_ALBUM : {
				UserAlbumCTO userAlbumCTO = mAlbumList.get(position);
				AlbumTO albumTO = userAlbumCTO.getAlbumTO();
				if( albumTO != null ) {
					String coverURL = albumTO.getCoverURL("s");
					if( !StringUtils.isNullOrEmpty(coverURL) ) {
						if( ImageTOA.exists(coverURL)) {
							try {
								holder.albumCoverImageView.setImageBitmap(ImageTOA.getLocal(coverURL));
							} catch (TOAException e) {
							}
						} else {
							// Show the default photo until the loader has fetched the cover
							holder.albumCoverImageView.setImageDrawable(ImageTOA.getDefaultPhoto());							
							ImageLoaderBD.getInstance().setImageWithURL(coverURL, holder.albumCoverImageView);
						}
					} else {
						// Albums without a cover URL still reset the image, so a recycled row
						// doesn't keep another album's cover.
						holder.albumCoverImageView.setImageDrawable(ImageTOA.getDefaultPhoto());
					}
					
					holder.albumNameTextView.setText(albumTO.getAlbumName());
					
					// Shows the count in parentheses, e.g. 12 photos gives "( 12 )".
					holder.photoNoTextView.setText("( " + (int) albumTO.getPhotoNo() + " )");
					
					// Visibility is set in both branches because rows are recycled: a row hidden
					// for an empty caption must be shown again for the next album that has one.
					if(!StringUtils.isNullOrEmpty(albumTO.getCaption())){
						holder.albumCaptionTextView.setVisibility(View.VISIBLE);
						// Example: a 155-character caption is within the 158 limit and shown
						// whole, while a 200-character one becomes its first 150 characters plus
						// the more text.
						if(albumTO.getCaption().length() <= (CAPTION_TEXT_MAXIMUM_ALLOWED_CHARATERS + 8))
							TextUtils.linkifyText(holder.albumCaptionTextView, albumTO.getCaption());
						else
							TextUtils.linkifyText(holder.albumCaptionTextView, albumTO.getCaption().substring(0, CAPTION_TEXT_MAXIMUM_ALLOWED_CHARATERS) + StringUtils.getLocalizedString(R.string.Stream_More_Text));
					} 
					else 
						holder.albumCaptionTextView.setVisibility(View.GONE);
		
					
					// The meta line gets the place's name and address when a place is attached,
					// otherwise null for the place, and in both cases the album's modified time
					// wrapped as a Date.
					PlaceTO placeTO = userAlbumCTO.getPlaceTO();
					if( placeTO != null ) {
						holder.metaTextView.setText
						(
							TextUtils.buildStreamMetaText(mMetaTextStringBuilder, placeTO.getPlaceNameAndAddress(), new Date(albumTO.getModified()), null)
						);
					} else {
						holder.metaTextView.setText
						(
							TextUtils.buildStreamMetaText(mMetaTextStringBuilder, null, new Date(albumTO.getModified()), null)
						);
					}
				}				
			}
			break;
		}
	}

	public static class ViewHolder {
		private byte ViewTypeId;
		
		public ImageView albumCoverImageView;		
		public TextView albumNameTextView;
		public TextView photoNoTextView;
		public TextView albumCaptionTextView;
		public TextView metaTextView;
	}
}
