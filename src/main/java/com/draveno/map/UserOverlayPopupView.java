/*
 * Builds and fills the popup view shown for a tapped user, reusing a passed-in view the way list
 * adapters do. getView picks a view or inflates one. getViewByTypeId inflates the layout, caches
 * its child views in a ViewHolder stored as the view's tag, and wires the tap listeners.
 * configureView fills the avatar, name and meta text from the current UserCTO. The user from the
 * latest getView call is kept, so listeners that receive this object can read which user the popup
 * shows.
 */
package com.draveno.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.bd.ImageLoaderBD;
import com.draveno.cto.UserCTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.StringUtils;
import com.draveno.util.TextUtils;

public class UserOverlayPopupView {
	private static final String TAG = "com.foobar.map.UserOverlayPopupView";
	public static final byte VIEW_TYPE_ID_USER = 1;
	public static final int kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS = 50;
	
	protected LayoutInflater mInflater;
	/**
	 * Set by each getView call and shared by every view this object has filled, so it refers to
	 * the most recent user.
	 */
	protected UserCTO mUserCTO;
	/**
	 * Reused across calls and handed to TextUtils.buildUserMetaText each time the meta text is
	 * built.
	 */
	protected StringBuilder mMetaTextStringBuilder;
	private Context mContext;
	
	private int mUserLayoutResourceId;
	
	private onTapPopupRightCalloutListener mOnTapPopupRightCalloutListener;
	private onTapPopupTextAreaListener mOnTapPopupTextAreaListener;

	public UserOverlayPopupView(Context context, int userLayoutResourceId) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mMetaTextStringBuilder = new StringBuilder();
		
		mUserLayoutResourceId = userLayoutResourceId;
	}
	
	/**
	 * Returns null for a null user. A non-null convertView must carry a ViewHolder tag, as views
	 * made here do, or the cast or the field read fails.
	 */
	public View getView(UserCTO userCTO, View convertView) {
		if (userCTO == null) {
			return null;
		}
		
		mUserCTO = userCTO;
		View view = null;
		
		byte viewTypeId = VIEW_TYPE_ID_USER;
		
		if (convertView == null) {
			view = getViewByTypeId(viewTypeId);
		} else {
			view = convertView;
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			
			// With a single view type, a view made here always matches and is reused as is.
			if (viewHolder.ViewTypeId != viewTypeId) {
				view = getViewByTypeId(viewTypeId);
			}
		}
		
		configureView(view, viewTypeId);
		
		return view;
	}
	
	private View getViewByTypeId(byte viewTypeId) {
		View view = null;
		ViewHolder holder = new ViewHolder();
		
		switch (viewTypeId) {
		case VIEW_TYPE_ID_USER:
			// Inflated without a parent, so the layout root's layout parameters are not applied
			// here.
			view = mInflater.inflate(mUserLayoutResourceId, null, false);
			holder.ViewTypeId = viewTypeId;
			holder.avatarImageView = (ImageView) view.findViewById(R.id.Popup_Window_User_Avatar_ImageView);
			holder.userNameTextView = (TextView) view.findViewById(R.id.Popup_Window_User_Name_TextView);
			holder.metaTextView = (TextView) view.findViewById(R.id.Popup_Window_Meta_Text_TextView);
			
			// Setup text area linear layout.
			holder.textAreaLinearLayout = (LinearLayout) view.findViewById(R.id.Popup_Window_Text_Area_LinearLayout);
			// Listeners are attached only when a view is inflated, so they must be set before the
			// first getView. Reused views keep whatever listener, or none, they were built with.
			if (mOnTapPopupTextAreaListener != null) {
				holder.textAreaLinearLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Passes this popup object rather than the clicked view, so the handler
						// reads the user through getUserCTO.
						mOnTapPopupTextAreaListener.onTapTextArea(UserOverlayPopupView.this);
					}
				});
			}
			
			// Setup right callout image button.
			holder.rightCalloutImageButton = (ImageButton) view.findViewById(R.id.Popup_Window_Right_Callout_Button);
			if (mOnTapPopupRightCalloutListener != null) {
				holder.rightCalloutImageButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mOnTapPopupRightCalloutListener.onTapRightCallout(UserOverlayPopupView.this);
					}
				});
			}
			
			view.setTag(holder);
			break;
			
		default:
			break;
		}
		
		return view;
	}
	
	private void configureView(View view, byte viewTypeId) {
		if ((view == null) || (mUserCTO == null)) {
			return;
		}
		
		ViewHolder holder = (ViewHolder) view.getTag();
		Drawable defaultAvatar = null;
		Bitmap avatarBitmap = null;
		
		switch (viewTypeId) {
		case VIEW_TYPE_ID_USER:
			UserTO userTO = mUserCTO.getUserTO();
			
			if (userTO == null) {
				return;
			}
			
			String avatarURL = userTO.getAvatarURL("s");
			// With an empty avatar URL the image view is left as it was, so a reused view keeps
			// its previous image.
			if (!StringUtils.isNullOrEmpty(avatarURL)) {
				if (ImageTOA.exists(avatarURL)) {
					try {
						avatarBitmap = ImageTOA.getLocal(avatarURL);
						// A TOAException leaves the image view unchanged.
						holder.avatarImageView.setImageBitmap(avatarBitmap);
					} catch (TOAException e) {
					}
				} else {
					// Not cached locally: the default avatar is shown at once, and the URL and
					// target view are passed to ImageLoaderBD.setImageWithURL.
					defaultAvatar = ImageTOA.getDefaultUserAvatar((byte) 1);
					holder.avatarImageView.setImageDrawable(defaultAvatar);
					ImageLoaderBD.getInstance().setImageWithURL(avatarURL, holder.avatarImageView);
				}
			}
			
			holder.userNameTextView.setText(userTO.getUserName());
			
			PlaceTO placeTO = mUserCTO.getPlaceTO();
			
			// A checked-in user shows the place name and address with the check-in time; a user
			// without a place shows the bio instead.
			if (placeTO != null) {
				holder.metaTextView.setText(TextUtils.buildUserMetaText(mMetaTextStringBuilder, placeTO.getPlaceNameAndAddress(), mUserCTO.getCheckinTime()));
			} else {
				if (mUserCTO.getUserTO() != null) {
					holder.metaTextView.setText(mUserCTO.getUserTO().getBio());
				}
			}
			break;
			
		default:
			break;
		}
	}
	
	
	public UserCTO getUserCTO() {
		return mUserCTO;
	}

	public void setUserCTO(UserCTO mUserCTO) {
		this.mUserCTO = mUserCTO;
	}

	public onTapPopupRightCalloutListener getOnTapPopupRightCalloutListener() {
		return mOnTapPopupRightCalloutListener;
	}


	public void setOnTapPopupRightCalloutListener(
			onTapPopupRightCalloutListener tapPopupRightCalloutListener) {
		this.mOnTapPopupRightCalloutListener = tapPopupRightCalloutListener;
	}


	public onTapPopupTextAreaListener getOnTapPopupTextAreaListener() {
		return mOnTapPopupTextAreaListener;
	}


	public void setOnTapPopupTextAreaListener(
			onTapPopupTextAreaListener tapPopupTextAreaListener) {
		this.mOnTapPopupTextAreaListener = tapPopupTextAreaListener;
	}


	/**
	 * Define the protocol to handle a tap on the right callout button.
	 *
	 */
	public interface onTapPopupRightCalloutListener {
		public void onTapRightCallout(UserOverlayPopupView popupView);
	}
	
	/**
	 * Define protocol to handle a tap within the text area.
	 *
	 */
	public interface onTapPopupTextAreaListener {
		public void onTapTextArea(UserOverlayPopupView popupView);
	}
	
	public static class ViewHolder {
		/**
		 * Read by getView before reusing a view; private, yet visible there because a nested
		 * class's members are accessible to its enclosing class.
		 */
		private byte ViewTypeId;
		/**
		 * user or place avatar
		 */
		public ImageView avatarImageView;
		
		/**
		 * user name or place name
		 */
		public TextView userNameTextView;
		
		/**
		 * user bio or place address, if the user is check in to a place, the meta text will be the place address, or else the meta text will be user's bio.
		 */
		public TextView metaTextView;
		
		/**
		 * right callout button
		 */
		public ImageButton rightCalloutImageButton;
		
		/**
		 * text area
		 */
		public LinearLayout textAreaLinearLayout;
	}

}
