/*
 * Builds and fills the popup view shown for a stream item on the map. getView stores the item in
 * mStreamCTO and picks a view type; only photo statuses get one. It reuses convertView when its
 * ViewHolder has that type, and otherwise inflates a fresh view through getViewByTypeId.
 * configureView then reads mStreamCTO to fill the photo, text, meta line, and comment and like
 * counts. getViewByTypeId caches the child views in a ViewHolder stored as the view's tag and
 * wires the tap listeners, so a listener must be set before a view is inflated to be attached to
 * it.
 */
package com.draveno.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.bd.ImageLoaderBD;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.to.PlaceTO;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.StringUtils;
import com.draveno.util.TextUtils;
import com.draveno.wao.WAOUtils;

public class PhotoOverlayPopupView {

	private static final String TAG = "com.foobar.map.PhotoOverlayPopupView";

	public static final byte VIEW_TYPE_ID_PHOTO_STATUS = 1;
	
	/**
	 * Number of characters kept from a long status text before the Stream_More_Text string is
	 * appended in configureView.
	 */
	public static final int kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS = 20;

	private Context mContext;
	protected LayoutInflater mInflater;
	
	/**
	 * Layout inflated for photo status views; configureView calls methods on every child found in
	 * getViewByTypeId, so this layout must contain each of those ids.
	 */
	private int mPhotoStatusLayoutResourceId;
	
	/**
	 * Item being shown; getView sets it and configureView casts it to PhotoStatusCTO for photo
	 * status views.
	 */
	protected StreamCTO mStreamCTO;
	/**
	 * One buffer handed to TextUtils.buildStreamMetaText on every meta text build rather than
	 * allocating a new one each time.
	 */
	protected StringBuilder mMetaTextStringBuilder;
	
	/**
	 * Caller-set index, kept only for getPosition and not read while rendering.
	 */
	private int mPosition;

	// =======================================

	public static class ViewHolder {
		
		/**
		 * View type this holder's view was inflated for; getView compares it to decide whether a
		 * recycled view can be reused.
		 */
		private byte ViewTypeId;
		
		public ImageView photoImageView;

		public TextView streamTextView;
		public TextView metaTextView;

		public LinearLayout textAreaLinearLayout;
		public ImageButton rightCalloutImageButton;

		public ImageView commentImageView;
		public TextView commentActionTextView;
		public TextView commentNoTextView;

		public ImageView likeImageView;
		public TextView likeActionTextView;
		public TextView likeNoTextView;
	}

	// constructor
	public PhotoOverlayPopupView(Context context, int photoStatusLayoutResourceId) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mMetaTextStringBuilder = new StringBuilder();
		mPhotoStatusLayoutResourceId = photoStatusLayoutResourceId;
	}

	/**
	 * Returns null when streamCTO is null or is not a photo status. Otherwise it returns a filled
	 * view: a recycled photo-status view given for another photo status is refilled in place,
	 * while one with a different holder type is replaced by a fresh inflation.
	 */
	public View getView(StreamCTO streamCTO, View convertView) {
		View v = null;

		if (streamCTO == null) {
			v = null;
		} else {
			mStreamCTO = streamCTO;
			byte streamTypeId = mStreamCTO.getStreamTypeId();
			// 0 means no matching view type; getViewByTypeId returns null for it, so getView
			// returns null.
			byte mViewTypeId = 0;

			// The cast to UserStatusCTO is done only after isStatus reports a status stream type.
			if (WAOUtils.isStatus(streamTypeId)) {
				byte streamFormatId = ((UserStatusCTO) mStreamCTO).getStreamFormatId();
				switch (streamFormatId) {
				case 11: // status with photo
					mViewTypeId = VIEW_TYPE_ID_PHOTO_STATUS;
					break;
				}
			}

			ViewHolder viewHolder = null;
			if (convertView == null) {
				v = getViewByTypeId(mViewTypeId);
			} else {
				v = convertView;
				// convertView must carry a ViewHolder tag, as every view made by getViewByTypeId
				// does.
				viewHolder = (ViewHolder) convertView.getTag();
				if (viewHolder.ViewTypeId != mViewTypeId) {
					v = getViewByTypeId(mViewTypeId);
				}
			}

			configureView(v, mViewTypeId);
		}

		return v;
	}

	/**
	 * Inflates the layout for viewTypeId and looks up each child once into a new ViewHolder stored
	 * as the view's tag; any type other than VIEW_TYPE_ID_PHOTO_STATUS yields null.
	 */
	private View getViewByTypeId(byte viewTypeId) {
		View v = null;
	
		ViewHolder viewHolder = new ViewHolder();
	
		switch (viewTypeId) {
		case VIEW_TYPE_ID_PHOTO_STATUS:
			
	
			v = mInflater.inflate(mPhotoStatusLayoutResourceId, null, false);
	
			viewHolder.ViewTypeId = viewTypeId;
	
			viewHolder.photoImageView = (ImageView) v.findViewById(R.id.Stream_Photo_ImageView);
			// Click handlers are attached only here, at inflation, and only for listeners already
			// set. A listener set later reaches only views inflated afterwards, although each
			// handler reads the field when clicked, so replacing a listener that was already set
			// takes effect.
			if (mOnTapPopupPhotoListener != null) {
				viewHolder.photoImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mOnTapPopupPhotoListener.onTapPopupPhoto(PhotoOverlayPopupView.this);
					}
				});
			}
	
			viewHolder.streamTextView = (TextView) v.findViewById(R.id.Stream_Text_TextView);
			viewHolder.metaTextView = (TextView) v.findViewById(R.id.Stream_Meta_Text_TextView);
	
			viewHolder.textAreaLinearLayout = (LinearLayout) v.findViewById(R.id.Popup_Window_Text_Area_LinearLayout);
			if (mOnTapPopupTextAreaListener != null) {
				viewHolder.textAreaLinearLayout.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						mOnTapPopupTextAreaListener.onTapTextArea(PhotoOverlayPopupView.this);
					}
				});
			}
	
			viewHolder.rightCalloutImageButton = (ImageButton) v.findViewById(R.id.Popup_Window_Right_Callout_Button);
			if (mOnTapPopupRightCalloutListener != null) {
				viewHolder.rightCalloutImageButton.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						mOnTapPopupRightCalloutListener.onTapRightCallout(PhotoOverlayPopupView.this);
						
					}
				});
			}
	
			viewHolder.commentImageView = (ImageView) v.findViewById(R.id.Stream_Comment_Icon_ImageView);
			viewHolder.commentActionTextView = (TextView) v.findViewById(R.id.Stream_Comment_Action_TextView);
			viewHolder.commentNoTextView = (TextView) v.findViewById(R.id.Stream_Comment_No_TextView);
	
			viewHolder.likeImageView = (ImageView) v.findViewById(R.id.Stream_Like_Icon_ImageView);
			viewHolder.likeActionTextView = (TextView) v.findViewById(R.id.Stream_Like_Action_TextView);
			viewHolder.likeNoTextView = (TextView) v.findViewById(R.id.Stream_Like_No_TextView);
	
			v.setTag(viewHolder);
	
			break;
	
		}
	
		return v;
	}

	/**
	 * Fills the holder's children from mStreamCTO and does nothing when v or mStreamCTO is null.
	 * Visibility and the comment and like fields are set on every call because a recycled view
	 * still holds what it last showed.
	 */
	private void configureView(View v, byte viewTypeId) {
		if (v == null || mStreamCTO == null)
			return;
		
		ViewHolder viewHolder = (ViewHolder) v.getTag();
		switch (viewTypeId) {
		case VIEW_TYPE_ID_PHOTO_STATUS:
			PhotoStatusCTO photoStatusCTO = (PhotoStatusCTO) mStreamCTO;

			viewHolder.photoImageView.setVisibility(View.VISIBLE);
			// If the "s" URL's image is already stored locally it is shown at once; otherwise a
			// placeholder is shown and ImageLoaderBD fetches the image into the same ImageView. An
			// empty URL leaves the photo untouched.
			String photoUrl = photoStatusCTO.getPhotoURL("s");
			if (!StringUtils.isNullOrEmpty(photoUrl)) {
				if (ImageTOA.exists(photoUrl)) {
					try {
						viewHolder.photoImageView.setImageBitmap(ImageTOA.getLocal(photoUrl));
					}
					catch(TOAException toaEx) {
						;
					}
				} else {
					// show the cached thumbnail or the default photo while the small photo loads
					String photoThumbUrl = photoStatusCTO.getPhotoURL("t");
					if (ImageTOA.exists(photoThumbUrl)) {
						try {
							viewHolder.photoImageView.setImageBitmap(ImageTOA.getLocal(photoThumbUrl));
						} catch(TOAException toaEx) {
							;
						}
					} else {
						viewHolder.photoImageView.setImageDrawable(ImageTOA.getDefaultPhoto());
					}
					
					ImageLoaderBD.getInstance().setImageWithURL(photoUrl, viewHolder.photoImageView);
				}
			}

			viewHolder.streamTextView.setVisibility(View.VISIBLE);
			if (!StringUtils.isNullOrEmpty(photoStatusCTO.getText())) {

				// Texts of up to 28 characters are shown whole. Longer ones are cut to the first
				// kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS (20) characters plus Stream_More_Text: a
				// 25-character text shows in full, while a 30-character text shows characters 0–19
				// and the suffix.
				if (photoStatusCTO.getText().length() <= 28)
					TextUtils.linkifyText(viewHolder.streamTextView, photoStatusCTO.getText());
				else {
					String streamText = photoStatusCTO.getText().substring(0, kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS) 
						+ StringUtils.getLocalizedString(R.string.Stream_More_Text);
					TextUtils.linkifyText(viewHolder.streamTextView, streamText);
				}
			}

			PlaceTO placeTO = photoStatusCTO.getPlaceTO();
			// Without a place, null is passed in the place slot and the date and source are still
			// given.
			if (placeTO != null) {
				viewHolder.metaTextView.setText(TextUtils.buildStreamMetaText(mMetaTextStringBuilder, placeTO.getPlaceNameAndAddress(),
						photoStatusCTO.getCreatedAtDate(), photoStatusCTO.getSourceName()));
			} else {
				viewHolder.metaTextView.setText(TextUtils.buildStreamMetaText(mMetaTextStringBuilder, null, photoStatusCTO.getCreatedAtDate(),
						photoStatusCTO.getSourceName()));
			}

			// With no comments, the icon and both texts are cleared so a recycled view does not
			// show the previous item's count.
			if (photoStatusCTO.getCommentNo() > 0) {
				viewHolder.commentImageView.setImageDrawable(ImageTOA.getIntentIcon((short) 22));
				viewHolder.commentActionTextView.setText(R.string.Stream_Comment_Action_Text);
				viewHolder.commentNoTextView.setText(String.valueOf(photoStatusCTO.getCommentNo()));
			} else {
				viewHolder.commentImageView.setImageDrawable(null);
				viewHolder.commentActionTextView.setText("");
				viewHolder.commentNoTextView.setText("");
			}
	
			// Likes and awesomes appear as one total, e.g. 3 likes and 2 awesomes display 5; a
			// total of 0 clears the row the same way as the comment row.
			int likeNo = photoStatusCTO.getLikeNo() + photoStatusCTO.getAwesomeNo();
			if (likeNo > 0) {
				viewHolder.likeImageView.setImageDrawable(ImageTOA.getIntentIcon((short) 254));
				viewHolder.likeActionTextView.setText(R.string.Stream_Like_Action_Text);
				viewHolder.likeNoTextView.setText(String.valueOf(likeNo));
			} else {
				viewHolder.likeImageView.setImageDrawable(null);
				viewHolder.likeActionTextView.setText("");
				viewHolder.likeNoTextView.setText("");
			}
			
			break;
		
		}

	}

	// getters & setters

	public StreamCTO getStreamCTO() {
		return mStreamCTO;
	}

	public void setStreamCTO(StreamCTO streamCTO) {
		// getView overwrites this field with its own argument, so a value set here is not rendered
		// by itself.
		this.mStreamCTO = streamCTO;
	}

	// -------------------------------------
	// Listeners
	private onTapPopupRightCalloutListener mOnTapPopupRightCalloutListener;

	public onTapPopupRightCalloutListener getOnTapPopupRightCalloutListener() {
		return mOnTapPopupRightCalloutListener;
	}

	public void setOnTapPopupRightCalloutListener(onTapPopupRightCalloutListener onTapPopupRightCalloutListener) {
		this.mOnTapPopupRightCalloutListener = onTapPopupRightCalloutListener;
	}

	/**
	 * Called with this popup as sender when the right callout button is clicked.
	 */
	public interface onTapPopupRightCalloutListener {
		void onTapRightCallout(PhotoOverlayPopupView sender);
	}

	// --------------------------------
	private onTapPopupTextAreaListener mOnTapPopupTextAreaListener;

	public onTapPopupTextAreaListener getOnTapPopupTextAreaListener() {
		return mOnTapPopupTextAreaListener;
	}

	public void setOnTapPopupTextAreaListener(onTapPopupTextAreaListener onTapPopupTextAreaListener) {
		this.mOnTapPopupTextAreaListener = onTapPopupTextAreaListener;
	}

	/**
	 * Called with this popup as sender when the text area is clicked.
	 */
	public interface onTapPopupTextAreaListener {
		void onTapTextArea(PhotoOverlayPopupView sender);
	}

	// ---------------------------------
	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int mPosition) {
		this.mPosition = mPosition;
	}

	// ---------------------------------
	private onTapPopupPhotoListener mOnTapPopupPhotoListener;

	public onTapPopupPhotoListener getOnTapPopupPhotoListener() {
		return mOnTapPopupPhotoListener;
	}

	public void setOnTapPopupPhotoListener(onTapPopupPhotoListener onTapPopupPhotoListener) {
		this.mOnTapPopupPhotoListener = onTapPopupPhotoListener;
	}

	/**
	 * Called with this popup as sender when the photo is clicked.
	 */
	public interface onTapPopupPhotoListener {
		void onTapPopupPhoto(PhotoOverlayPopupView sender);
	}
}
