/*
 * Builds and fills pop-up views for items of a map stream, using one of three layouts given to the
 * constructor. getView turns the item's stream type, and for statuses its format id, into a view
 * type id. It reuses the passed-in view when its ViewHolder tag was built for that same type, and
 * otherwise inflates a new one in getViewByTypeId. configureView then copies the item's user,
 * text, photo, meta text and comment and like counts into the holder's child views. The item bound
 * last is kept in mStreamCTO, and the tap listeners receive this object, so a listener can read
 * that item through getStreamCTO().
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
import com.draveno.cto.CheckinActivityCTO;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.StringUtils;
import com.draveno.util.TextUtils;
import com.draveno.wao.WAOUtils;

public class StreamOverlayPopupView {
	/** View type ids, used to pick a layout and to check recycled views in getView() **/
	public final static byte VIEW_TYPE_ID_USER_STATUS = 1;
	/**
	 * Chosen only for a status whose format id is 11; any other status format falls back to the
	 * user status type.
	 */
	public final static byte VIEW_TYPE_ID_PHOTO_STATUS = 2;
	/**
	 * Chosen only when the stream type is not a status and equals 21.
	 */
	public final static byte VIEW_TYPE_ID_CHECKIN_ACTIVITY = 3;
	
	private static final String TAG = "com.foobar.map.StreamOverlayPopupView";
	
	/**
	 * The maximum allowed characters of status text to be displayed in pop-ups
	 */
    public static final int kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS = 20;
	
	/**
	 * <p>
	 * The child views of a pop-up; for efficiency reasons, these have been
	 * declared as public.
	 * </p>
	 */
	public static class ViewHolder {
		/**
		 * Each field below is filled by findViewById when the layout is inflated, so a layout that
		 * lacks an id leaves that field null.
		 */
		public ImageView avatarImageView;
		public TextView userNameTextView;
		public TextView streamTextView;
		public ImageView photoImageView;
		
		/**
		 * Gets a click handler only if a right call-out listener was set before this holder's view
		 * was inflated.
		 */
		public ImageButton rightCalloutImageButton;
		public TextView metaTextView;

		/**
		 * The comment and like rows are each filled or cleared as a set of three views in
		 * configureView, so a recycled view never keeps stale counts.
		 */
		public ImageView commentImageView;
		public TextView commentActionTextView;
		public TextView commentNoTextView;
		
		public ImageView likeImageView;
		public TextView likeActionTextView;
		public TextView likeNoTextView;
		
		/**
		 * Gets a click handler only if a text area listener was set before this holder's view was
		 * inflated.
		 */
		public LinearLayout textAreaLinearLayout;
		
		/** The view type this holder's layout was inflated for **/
		private byte ViewTypeId;
	}

    
    /**
     * The context provided by client code
     */
    private Context mContext;
    
    /**
     * A layout inflater to convert xml to views
     */
    protected LayoutInflater mInflater;
    
    /**
     * Reuse of stringbuilder
     */
    protected StringBuilder mMetaTextStringBuilder;
    
    /**
     * Layout resources passed to the constructor; getViewByTypeId inflates the one matching the
     * view type id.
     */
    private int mUserStatusLayoutResourceId;
    
    private int mPhotoStatusLayoutResourceId;
    
    private int mCheckinActivityLayoutResrouceId;
    
    /**
     * The stream data model behind view
     */
    protected StreamCTO mStreamCTO;
    
	/**
	 * The event listener of right call-out button when it's Tapped
	 */
    public interface onTapPopupRightCalloutListener {
    	/**
    	 * Called from the call-out button's click handler with this pop-up object, whose
    	 * getStreamCTO() returns the item bound by the latest getView or setStreamCTO call.
    	 */
    	public void onTapRightCallout(final StreamOverlayPopupView streamOverlayPopupView);
    }
    
    /**
     * The event listener of text area that's Tapped
     */
    public interface onTapPopupTextAreaListener {
    	/**
    	 * Called from the text area's click handler with this pop-up object, in the same way as
    	 * the call-out listener.
    	 */
    	public void onTapTextArea(final StreamOverlayPopupView streamOverlayPopupView);
    }
    
    /**
     * The handler of right call-out button Tap event
     */
    private onTapPopupRightCalloutListener mOnTapPopupRightCalloutListener;
    
    /**
     * The handler of text area tap event
     */
    private onTapPopupTextAreaListener mOnTapPopupTextAreaListener;
	
	
	/**
	 * Whenever this view is created in client code, it needs specify which xml layout
	 * to be used
	 * @param context
	 * @param userStatusLayoutResourceId
	 * @param photoStatusLayoutResourceId
	 * @param checkinActivityLayoutResourceId
	 */
	public StreamOverlayPopupView(Context context, int userStatusLayoutResourceId, int photoStatusLayoutResourceId, int checkinActivityLayoutResourceId) {
		// The inflater is built once from the context and reused for every view this object
		// inflates.
		super();
		
		mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mMetaTextStringBuilder = new StringBuilder();
        
        mUserStatusLayoutResourceId = userStatusLayoutResourceId;
        mPhotoStatusLayoutResourceId = photoStatusLayoutResourceId;
        mCheckinActivityLayoutResrouceId = checkinActivityLayoutResourceId;
	}
	
	/**
	 * Returns a view bound to streamCTO, or null when streamCTO is null or its type maps to no
	 * layout. A non-null convertView must be one this class returned earlier, since its tag is
	 * cast to ViewHolder and read without a null check.
	 */
	public View getView(StreamCTO streamCTO, View convertView) {
		View view = null;
		if ( streamCTO == null ) 
			return view;
		
		mStreamCTO = streamCTO;
		// Status items must be UserStatusCTO instances for the cast below, and format 11 items
		// must be PhotoStatusCTO instances for the cast in configureView.
		byte streamTypeId = mStreamCTO.getStreamTypeId();
		// Stays 0 when the item is neither a status nor type 21; no case in getViewByTypeId
		// matches 0, so the call returns null.
		byte viewTypeId = 0;
		if ( WAOUtils.isStatus(streamTypeId) ) {
			byte streamFormatId = ((UserStatusCTO)mStreamCTO).getStreamFormatId();
			switch ( streamFormatId ) {
				case 1:
					viewTypeId = VIEW_TYPE_ID_USER_STATUS;
					break;
				case 11:
					viewTypeId = VIEW_TYPE_ID_PHOTO_STATUS;
					break;
				default:
					viewTypeId = VIEW_TYPE_ID_USER_STATUS;
					break;
			}
		} else {
			switch ( streamTypeId ) {
				case 21:
					viewTypeId = VIEW_TYPE_ID_CHECKIN_ACTIVITY;
					break;
			}
		}
		
		// A recycled view is kept only when its holder was built for the same view type; otherwise
		// a new layout is inflated, since the child views differ between layouts.
		if ( convertView == null ) {
			view = getViewByTypeId(viewTypeId);
		} else {
			view = convertView;
			
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			// With an unmatched type the id is 0, which never equals a stored holder id of 1 to 3,
			// so the result here is null too.
			if (viewHolder.ViewTypeId != viewTypeId ) {
				//Rare case, cost is not a issue 
				view = getViewByTypeId(viewTypeId);
			}
		}
		
		// Runs for both new and recycled views, so every bind overwrites what the previous item
		// left in the holder.
		configureView(view, viewTypeId);
		
		return view;
	}
	
	/**
	 * Inflates the layout for the given type, looks up all child views once into a new ViewHolder
	 * and stores it as the view's tag. The three cases differ only in which layout resource they
	 * inflate; an unknown id returns null with no tag set.
	 */
	private View getViewByTypeId(byte viewTypeId) {
		View view = null;
		ViewHolder holder = new ViewHolder();
		
		switch ( viewTypeId ) {
			case VIEW_TYPE_ID_USER_STATUS:
	            // Inflated with no parent and not attached, so the caller decides where the view
	            // goes.
	            view = mInflater.inflate(mUserStatusLayoutResourceId, null, false);
	            
	            holder.ViewTypeId = viewTypeId;
	            holder.avatarImageView = (ImageView) view.findViewById(R.id.Stream_User_Avatar_ImageView);
	            holder.userNameTextView = (TextView) view.findViewById(R.id.Stream_User_Name_TextView);
	            holder.streamTextView = (TextView) view.findViewById(R.id.Stream_Text_TextView);
	            holder.photoImageView = (ImageView) view.findViewById(R.id.Stream_Photo_ImageView);
	            holder.metaTextView = (TextView) view.findViewById(R.id.Stream_Meta_Text_TextView);
	            
	            holder.textAreaLinearLayout = (LinearLayout) view.findViewById(R.id.Popup_Window_Text_Area_LinearLayout);
	            // Handlers are attached only here, at inflation, so a listener set later does not
	            // reach views that were already built.
	            if ( mOnTapPopupTextAreaListener != null ) {
	            	holder.textAreaLinearLayout.setOnClickListener(new View.OnClickListener() {
	    				
	    				@Override
	    				public void onClick(View v) {
	    					mOnTapPopupTextAreaListener.onTapTextArea(StreamOverlayPopupView.this);
	    				}
	    			});
	            }
	            
	            holder.rightCalloutImageButton = (ImageButton) view.findViewById(R.id.Popup_Window_Right_Callout_Button);
	            if ( mOnTapPopupRightCalloutListener != null ) {
	            	holder.rightCalloutImageButton.setOnClickListener(new View.OnClickListener() {
	    				
	    				@Override
	    				public void onClick(View v) {
	    					mOnTapPopupRightCalloutListener.onTapRightCallout(StreamOverlayPopupView.this);
	    				}
	    			});
	            }
	            
	            
	            holder.commentImageView = (ImageView) view.findViewById(R.id.Stream_Comment_Icon_ImageView);
	            holder.commentActionTextView = (TextView) view.findViewById(R.id.Stream_Comment_Action_TextView);
	            holder.commentNoTextView = (TextView) view.findViewById(R.id.Stream_Comment_No_TextView);
	            holder.likeImageView = (ImageView) view.findViewById(R.id.Stream_Like_Icon_ImageView);
	            holder.likeActionTextView = (TextView) view.findViewById(R.id.Stream_Like_Action_TextView);
	            holder.likeNoTextView = (TextView) view.findViewById(R.id.Stream_Like_No_TextView);
	            
				// The tag is what getView checks on reuse and what configureView reads to reach
				// the child views.
				view.setTag(holder);
				break;
				
			// Same lookups as the user status case, but from the photo status layout.
			case VIEW_TYPE_ID_PHOTO_STATUS:
				view = mInflater.inflate(mPhotoStatusLayoutResourceId, null, false);
            
	            holder.ViewTypeId = viewTypeId;
	            holder.avatarImageView = (ImageView) view.findViewById(R.id.Stream_User_Avatar_ImageView);
	            holder.userNameTextView = (TextView) view.findViewById(R.id.Stream_User_Name_TextView);
	            holder.streamTextView = (TextView) view.findViewById(R.id.Stream_Text_TextView);
	            holder.photoImageView = (ImageView) view.findViewById(R.id.Stream_Photo_ImageView);
	            holder.metaTextView = (TextView) view.findViewById(R.id.Stream_Meta_Text_TextView);
	            
	            holder.textAreaLinearLayout = (LinearLayout) view.findViewById(R.id.Popup_Window_Text_Area_LinearLayout);
	            if ( mOnTapPopupTextAreaListener != null ) {
	            	holder.textAreaLinearLayout.setOnClickListener(new View.OnClickListener() {
	    				
	    				@Override
	    				public void onClick(View v) {
	    					mOnTapPopupTextAreaListener.onTapTextArea(StreamOverlayPopupView.this);
	    				}
	    			});
	            }
	            
	            holder.rightCalloutImageButton = (ImageButton) view.findViewById(R.id.Popup_Window_Right_Callout_Button);
	            if ( mOnTapPopupRightCalloutListener != null ) {
	            	holder.rightCalloutImageButton.setOnClickListener(new View.OnClickListener() {
	    				
	    				@Override
	    				public void onClick(View v) {
	    					mOnTapPopupRightCalloutListener.onTapRightCallout(StreamOverlayPopupView.this);
	    				}
	    			});
	            }
	            
	            
	            holder.commentImageView = (ImageView) view.findViewById(R.id.Stream_Comment_Icon_ImageView);
	            holder.commentActionTextView = (TextView) view.findViewById(R.id.Stream_Comment_Action_TextView);
	            holder.commentNoTextView = (TextView) view.findViewById(R.id.Stream_Comment_No_TextView);
	            holder.likeImageView = (ImageView) view.findViewById(R.id.Stream_Like_Icon_ImageView);
	            holder.likeActionTextView = (TextView) view.findViewById(R.id.Stream_Like_Action_TextView);
	            holder.likeNoTextView = (TextView) view.findViewById(R.id.Stream_Like_No_TextView);
	            
				view.setTag(holder);
				break;
				
			// Same lookups again, from the check-in layout; configureView later hides the views
			// this layout does not use.
			case VIEW_TYPE_ID_CHECKIN_ACTIVITY:
				view = mInflater.inflate(mCheckinActivityLayoutResrouceId, null, false);
			            
			    holder.ViewTypeId = viewTypeId;
			    holder.avatarImageView = (ImageView) view.findViewById(R.id.Stream_User_Avatar_ImageView);
			    holder.userNameTextView = (TextView) view.findViewById(R.id.Stream_User_Name_TextView);
			    holder.streamTextView = (TextView) view.findViewById(R.id.Stream_Text_TextView);
			    holder.photoImageView = (ImageView) view.findViewById(R.id.Stream_Photo_ImageView);
			    holder.metaTextView = (TextView) view.findViewById(R.id.Stream_Meta_Text_TextView);
			            
			    holder.textAreaLinearLayout = (LinearLayout) view.findViewById(R.id.Popup_Window_Text_Area_LinearLayout);
			    if ( mOnTapPopupTextAreaListener != null ) {
			    	holder.textAreaLinearLayout.setOnClickListener(new View.OnClickListener() {
			    				
			    			@Override
			    			public void onClick(View v) {
			    				mOnTapPopupTextAreaListener.onTapTextArea(StreamOverlayPopupView.this);
			    			}
			    			});
			    }
			            
			    holder.rightCalloutImageButton = (ImageButton) view.findViewById(R.id.Popup_Window_Right_Callout_Button);
			    if ( mOnTapPopupRightCalloutListener != null ) {
			    	holder.rightCalloutImageButton.setOnClickListener(new View.OnClickListener() {
			    				
			    		@Override
			    		public void onClick(View v) {
			    			mOnTapPopupRightCalloutListener.onTapRightCallout(StreamOverlayPopupView.this);
			    		}
			    	});
			    }
			            
			            
			    holder.commentImageView = (ImageView) view.findViewById(R.id.Stream_Comment_Icon_ImageView);
			    holder.commentActionTextView = (TextView) view.findViewById(R.id.Stream_Comment_Action_TextView);
			    holder.commentNoTextView = (TextView) view.findViewById(R.id.Stream_Comment_No_TextView);
			    holder.likeImageView = (ImageView) view.findViewById(R.id.Stream_Like_Icon_ImageView);
			    holder.likeActionTextView = (TextView) view.findViewById(R.id.Stream_Like_Action_TextView);
			    holder.likeNoTextView = (TextView) view.findViewById(R.id.Stream_Like_No_TextView);
			            
				view.setTag(holder);
				break;
		}
		
		return view;
	}
	
	/**
	 * Updates the content of the ViewHolder from the current stream data model
	 * @param view
	 */
	private void configureView(View view, byte viewTypeId) {
		// Without a view there is no holder to fill, and without a bound item there is no data, so
		// nothing is done.
		if ( view == null || mStreamCTO == null )
			return;
		
		// The tag is the ViewHolder set in getViewByTypeId; viewTypeId must match the type it was
		// built for, which getView ensures.
		ViewHolder holder = (ViewHolder) view.getTag();
		UserTO userTO;
		String avatarUrl;
		PlaceTO placeTO;
		int likeNo;
		
		switch ( viewTypeId ) {
			case VIEW_TYPE_ID_USER_STATUS:
				// Safe only because getView picked this type from a status whose format id is not
				// 11.
				UserStatusCTO userStatusCTO = (UserStatusCTO)mStreamCTO;
				
				userTO = userStatusCTO.getUserTO();
				// When the item has no user, every step below is skipped and the view keeps
				// whatever the previous bind showed.
				if ( userTO != null ) {
					avatarUrl = userTO.getAvatarURL("s");
					if ( !StringUtils.isNullOrEmpty(avatarUrl) ) {
						// A locally stored avatar is shown at once; if reading it throws
						// TOAException, the image view keeps its previous image.
						if ( ImageTOA.exists(avatarUrl) ) {
							try {
								holder.avatarImageView.setImageBitmap(ImageTOA.getLocal(avatarUrl));
							} catch (TOAException e) {
							}
						} else {
							// A placeholder is shown first so that a recycled view does not show
							// the previous user's avatar while the loader fetches this URL into
							// the same image view.
							holder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 1));
							ImageLoaderBD.getInstance().setImageWithURL(avatarUrl, holder.avatarImageView);
						}
					} else {
						// An empty or null avatar URL gets the placeholder and no load.
						holder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 1));
					}
	            
					holder.userNameTextView.setVisibility(View.VISIBLE);
					holder.userNameTextView.setText(userTO.getUserName());

					// Text a little over the limit is shown whole; longer text is cut to the limit
				    holder.streamTextView.setVisibility(View.VISIBLE);
				    // Worked numbers with a limit of 20: text of 25 characters is shown whole
				    // because 25 is at most 28, while 40 characters become the first 20 plus the
				    // localized more suffix. Null or empty text leaves the text view as it was.
				    if ( !StringUtils.isNullOrEmpty(userStatusCTO.getText()) ) {
				    	if ( userStatusCTO.getText().length() <= kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS + 8 ) {
				    		TextUtils.linkifyText(holder.streamTextView, userStatusCTO.getText());
				    	} else {
				    		TextUtils.linkifyText(holder.streamTextView, 
					    			userStatusCTO.getText().substring(0, kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS) 
					    			+ StringUtils.getLocalizedString(R.string.Stream_More_Text));
				    	}
				    }
				    
				    // Plain statuses show no photo; the layout may lack the photo view, hence the
				    // null check.
				    if ( holder.photoImageView != null ) {
				    	holder.photoImageView.setVisibility(View.GONE);
				    }
	            
				    // Without a place, null is passed as the place text, leaving the meta text to
				    // date and source name.
				    placeTO = userStatusCTO.getPlaceTO();
				    if ( placeTO != null ) {
				    	// The same builder is passed on every bind.
				    	holder.metaTextView.setText(TextUtils.buildStreamMetaText(mMetaTextStringBuilder, placeTO.getPlaceNameAndAddress(), userStatusCTO.getCreatedAtDate(), userStatusCTO.getSourceName()));
				    } else {
				    	holder.metaTextView.setText(TextUtils.buildStreamMetaText(mMetaTextStringBuilder, null, userStatusCTO.getCreatedAtDate(), userStatusCTO.getSourceName()));
				    }
	            
				    // A count of 0 or less clears the icon, label and number so that the comment
				    // row shows nothing.
				    if ( userStatusCTO.getCommentNo() > 0 ) {
				    	holder.commentImageView.setImageDrawable(ImageTOA.getIntentIcon((short) 22));
				    	holder.commentActionTextView.setText(R.string.Stream_Comment_Action_Text);
				    	holder.commentNoTextView.setText(String.valueOf(userStatusCTO.getCommentNo()));
				    } else {
				    	holder.commentImageView.setImageDrawable(null);
				    	holder.commentActionTextView.setText("");
				    	holder.commentNoTextView.setText("");
				    }
	            
				    // Likes and awesomes are shown as one total; for example 3 likes and 2
				    // awesomes show 5, and a total of 0 clears the row.
				    likeNo = userStatusCTO.getLikeNo() + userStatusCTO.getAwesomeNo();
				    if ( likeNo > 0 ) {
				    	holder.likeImageView.setImageDrawable(ImageTOA.getIntentIcon((short) 254));
				    	holder.likeActionTextView.setText(R.string.Stream_Like_Action_Text);
				    	holder.likeNoTextView.setText(String.valueOf(likeNo));
				    } else {
				    	holder.likeImageView.setImageDrawable(null);
				    	holder.likeActionTextView.setText("");
				    	holder.likeNoTextView.setText("");
				    }
				}
				
				break;
				
			case VIEW_TYPE_ID_PHOTO_STATUS:
				// Safe only because getView picked this type from a status whose format id is 11.
				PhotoStatusCTO photoStatusCTO = (PhotoStatusCTO)mStreamCTO;
				
				userTO = photoStatusCTO.getUserTO();
				if ( userTO != null ) {
					avatarUrl = userTO.getAvatarURL("s");
					if ( !StringUtils.isNullOrEmpty(avatarUrl) ) {
						if ( ImageTOA.exists(avatarUrl) ) {
							try {
								holder.avatarImageView.setImageBitmap(ImageTOA.getLocal(avatarUrl));
							} catch (TOAException e) {
							}
						} else {
							holder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 1));
							ImageLoaderBD.getInstance().setImageWithURL(avatarUrl, holder.avatarImageView);
						}
					} else {
						holder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 1));
					}
	            
					holder.userNameTextView.setVisibility(View.VISIBLE);
					holder.userNameTextView.setText(userTO.getUserName());

					// Text a little over the limit is shown whole; longer text is cut to the limit
				    holder.streamTextView.setVisibility(View.VISIBLE);
				    // Cleared first, so null or empty text leaves this view blank.
				    holder.streamTextView.setText("");
				    if ( !StringUtils.isNullOrEmpty(photoStatusCTO.getText()) ) {
				    	if ( photoStatusCTO.getText().length() <= kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS + 8 ) {
				    		TextUtils.linkifyText(holder.streamTextView, photoStatusCTO.getText());
				    	} else {
				    		TextUtils.linkifyText(holder.streamTextView, 
					    			photoStatusCTO.getText().substring(0, kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS) 
					    			+ StringUtils.getLocalizedString(R.string.Stream_More_Text));
				    	}
				    }
	            
				    placeTO = photoStatusCTO.getPlaceTO();
				    if ( placeTO != null ) {
				    	holder.metaTextView.setText(TextUtils.buildStreamMetaText(mMetaTextStringBuilder, placeTO.getPlaceNameAndAddress(), photoStatusCTO.getCreatedAtDate(), photoStatusCTO.getSourceName()));
				    } else {
				    	holder.metaTextView.setText(TextUtils.buildStreamMetaText(mMetaTextStringBuilder, null, photoStatusCTO.getCreatedAtDate(), photoStatusCTO.getSourceName()));
				    }
	            
				    if ( photoStatusCTO.getCommentNo() > 0 ) {
				    	holder.commentImageView.setImageDrawable(ImageTOA.getIntentIcon((short) 22));
				    	holder.commentActionTextView.setText(R.string.Stream_Comment_Action_Text);
				    	holder.commentNoTextView.setText(String.valueOf(photoStatusCTO.getCommentNo()));
				    } else {
				    	holder.commentImageView.setImageDrawable(null);
				    	holder.commentActionTextView.setText("");
				    	holder.commentNoTextView.setText("");
				    }
	            
				    likeNo = photoStatusCTO.getLikeNo() + photoStatusCTO.getAwesomeNo();
				    if ( likeNo > 0 ) {
				    	holder.likeImageView.setImageDrawable(ImageTOA.getIntentIcon((short) 254));
				    	holder.likeActionTextView.setText(R.string.Stream_Like_Action_Text);
				    	holder.likeNoTextView.setText(String.valueOf(likeNo));
				    } else {
				    	holder.likeImageView.setImageDrawable(null);
				    	holder.likeActionTextView.setText("");
				    	holder.likeNoTextView.setText("");
				    }
	            
				    // Made visible on every bind; if the photo URL is null or empty, the image
				    // view keeps whatever it showed before.
				    holder.photoImageView.setVisibility(View.VISIBLE);
				    String photoUrl = photoStatusCTO.getPhotoURL("t");
				    if ( !StringUtils.isNullOrEmpty(photoUrl) ) {
				    	// Same order as the avatar: a local copy is shown directly, otherwise a
				    	// default photo is shown while the loader fetches the URL.
				    	if ( ImageTOA.exists(photoUrl) ) {
				    		try {
				    			holder.photoImageView.setImageBitmap(ImageTOA.getLocal(photoUrl));
							} catch (TOAException e) {
							}
				    	} else {
				    		holder.photoImageView.setImageDrawable(ImageTOA.getDefaultPhoto());
				    		ImageLoaderBD.getInstance().setImageWithURL(photoUrl, holder.photoImageView);
				    	}
				    }
				}
				
				break;
				
			case VIEW_TYPE_ID_CHECKIN_ACTIVITY:
				// Safe only because getView picked this type from stream type 21.
				CheckinActivityCTO checkinActivityCTO = (CheckinActivityCTO)mStreamCTO;
				
				userTO = checkinActivityCTO.getUserTO();
				if ( userTO != null ) {
					avatarUrl = userTO.getAvatarURL("s");
					if ( !StringUtils.isNullOrEmpty(avatarUrl) ) {
						if ( ImageTOA.exists(avatarUrl) ) {
							try {
								holder.avatarImageView.setImageBitmap(ImageTOA.getLocal(avatarUrl));
							} catch (TOAException e) {
								// Unlike the status branches, a failed local read is printed, and
								// the image view keeps its previous image.
								e.printStackTrace();
							}
						} else {
							holder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 1));
							ImageLoaderBD.getInstance().setImageWithURL(avatarUrl, holder.avatarImageView);
						}
					} else {
						holder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 1));
					}
	            
					// Check-ins show no separate name, photo or text; each view is hidden only if
					// the layout has it.
					if ( holder.userNameTextView != null ) {
						holder.userNameTextView.setVisibility(View.GONE);
					}
					
					if ( holder.photoImageView != null ) {
						holder.photoImageView.setVisibility(View.GONE);
					}
					
					if ( holder.streamTextView != null ) {
						holder.streamTextView.setVisibility(View.GONE);
					}
				    
				    placeTO = checkinActivityCTO.getPlaceTO();
				    if ( placeTO != null ) {
				    	// The user name goes into the meta text itself, since the name view above
				    	// is hidden.
				    	holder.metaTextView.setText(TextUtils.buildCheckinMetaText(mMetaTextStringBuilder, userTO.getUserName(), placeTO.getPlaceNameAndAddress(), checkinActivityCTO.getCreatedAtDate(), checkinActivityCTO.getSourceName()));
				    } else {
				    	holder.metaTextView.setText(TextUtils.buildCheckinMetaText(mMetaTextStringBuilder, userTO.getUserName(), null, checkinActivityCTO.getCreatedAtDate(), checkinActivityCTO.getSourceName()));
				    }
				}
				
				break;
		}
	}
	
	/**
	 * @return the streamCTO
	 */
	public StreamCTO getStreamCTO() {
		// Returns the item bound by the latest getView or setStreamCTO call, or null if neither
		// has run.
		return mStreamCTO;
	}
	
	/**
	 * Sets streamCTO which is the data model behind view
	 * @param streamCTO
	 */
	public void setStreamCTO(StreamCTO streamCTO) {
		// Changes only what getStreamCTO returns and what a later configureView would read; views
		// already filled are not refreshed.
		this.mStreamCTO = streamCTO;
	}
	
	public onTapPopupRightCalloutListener getOnTapPopupRightCalloutListener() {
		return mOnTapPopupRightCalloutListener;
	}

	public void setOnTapPopupRightCalloutListener(
			onTapPopupRightCalloutListener onTapPopupRightCalloutListener) {
		// Affects only views inflated after this call.
		this.mOnTapPopupRightCalloutListener = onTapPopupRightCalloutListener;
	}
	
	public onTapPopupTextAreaListener getOnTapPopupTextAreaListener() {
		return mOnTapPopupTextAreaListener;
	}

	public void setOnTapPopupTextAreaListener(
			onTapPopupTextAreaListener onTapPopupTextAreaListener) {
		// Affects only views inflated after this call, as with the call-out listener.
		this.mOnTapPopupTextAreaListener = onTapPopupTextAreaListener;
	}

}
