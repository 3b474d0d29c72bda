/*
 * Shows a list of favorite statuses in an Android list, picking one of three row layouts for each
 * item. Items arrive through the refresh overloads (replace, prepend or append, with optional
 * trimming) or through setFavoriteList. getView maps each item's stream type and format to a view
 * type id, then reuses or inflates a row whose ViewHolder caches its child views, and
 * configureView fills that row in. Images come from ImageTOA's local store when present; otherwise
 * a default drawable is shown and ImageLoaderBD loads the URL into the view. Avatar and photo taps
 * go to optional listeners, with the row position stored as the tapped view's id.
 */
package com.draveno.datasource;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.bd.ImageLoaderBD;
import com.draveno.cto.CheckinActivityCTO;
import com.draveno.cto.FavoriteStatusCTO;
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

import java.util.ArrayList;
import java.util.List;

public class FavoriteStatusArrayAdapter extends BaseAdapter {
	
	private static final String TAG = "com.foobar.datasource.FavoriteStatusArrayAdapter";

	/**
	 * View type ids are stored in ViewHolder.viewTypeId and compared when a row is recycled. An
	 * item whose stream type matches none of them gets id 0, and no row is built for it.
	 */
	public static final byte VIEW_TYPE_ID_USER_STATUS = 1;
	public static final byte VIEW_TYPE_ID_PHOTO_STATUS = 2;
	public static final byte VIEW_TYPE_ID_CHECKIN_ACTIVITY = 3;
	
	/**
	 * Status texts up to this limit plus 8 characters are shown in full. Longer texts are cut to
	 * this many characters and followed by the localized "more" text.
	 */
	public static final int kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS = 150;
	
	//Data Structure.
	protected ArrayList<FavoriteStatusCTO> mFavoriteStatusList = new ArrayList<FavoriteStatusCTO>();
	
	//Builder.
	protected StringBuilder mMetaTextStringBuilder;
	
	//Layout resource ids.
	private int mUserStatusLayoutResourceId;
	/**
	 * With the single-layout constructor, this id and the check-in id stay 0; only the user-status
	 * layout id is set.
	 */
	private int mPhotoStatusLayoutResourceId;
	private int mCheckinActivityLayoutResrouceId;
	
	/** Remember our context so we can use it when constructing views. */
	private Context mContext;
	protected LayoutInflater mInflater;
	
	/**
	 * Both listeners are optional. While one is null, taps on that view do nothing.
	 */
	private StreamArrayAdatper.onTapAvatarListener mOnTapAvatarListener;
	private StreamArrayAdatper.onTapPhotoListener mOnTapPhotoListener;
	
	/**
	 * Sets only the user-status layout, so this adapter is suited to lists whose items all resolve
	 * to VIEW_TYPE_ID_USER_STATUS.
	 */
	public FavoriteStatusArrayAdapter(Context context, int viewLayoutResourceId) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// A single builder is shared by every row and passed to the TextUtils meta-text helpers on
		// each bind.
		mMetaTextStringBuilder = new StringBuilder();
		
		mUserStatusLayoutResourceId = viewLayoutResourceId;
	}
	
	public FavoriteStatusArrayAdapter(
			Context context, 
			int userStatusLayoutResourceId, int photoStatusLayoutResourceId,
			int checkinActivityLayoutResourceId
			) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mMetaTextStringBuilder = new StringBuilder();
		
		mUserStatusLayoutResourceId = userStatusLayoutResourceId;
		mPhotoStatusLayoutResourceId = photoStatusLayoutResourceId;
		mCheckinActivityLayoutResrouceId = checkinActivityLayoutResourceId;
	}
	
	/**
	 * Refresh the stream list. 
	 * @param streamList
	 * @param refreshMode 0 replaces the list, 1 prepends, 2 appends
	 */
	public void refresh(ArrayList<FavoriteStatusCTO> streamList, int refreshMode) {
		// A null or empty input list is ignored entirely. So mode 0 with an empty list does not
		// clear the adapter; cleanup() does that. Example: with current list [A,B] and input [C],
		// mode 0 gives [C], mode 1 gives [C,A,B] and mode 2 gives [A,B,C].
		if (streamList != null && !streamList.isEmpty()) {
			switch (refreshMode) {
		    	case 0: {
		    		mFavoriteStatusList.clear();
		    		mFavoriteStatusList.addAll(streamList);
		    		break;
		    	}
		    	case 1: {
		    		mFavoriteStatusList.addAll(0, streamList);
		    		break;
		    	}
		    	case 2: {
		    		mFavoriteStatusList.addAll(streamList);
		    		break;
		    	}
		    	// An unknown mode leaves the list as it is, but observers are still notified
		    	// below.
		    	default:
		    		break;
			}

			notifyDataSetChanged();
		}
	}
	
	/**
	 * Refresh the stream list. 
	 * @param streamList
	 * @param refreshMode 0 replaces the list, 1 prepends, 2 appends
	 * @param ratio share of the list to clean up on the opposite end, ignored when not positive
	 */
	public void refresh(ArrayList<FavoriteStatusCTO> streamList, int refreshMode, float ratio) {
		// The trimming modes passed to DataSourceUtils.cleanupList are 2 after a prepend and 1
		// after an append. A ratio of 0 or less skips trimming; how much is removed is decided in
		// DataSourceUtils.
		if (streamList != null && !streamList.isEmpty() && mFavoriteStatusList != null) {
			switch (refreshMode) {
		    	case 0: {
		    		mFavoriteStatusList.clear();
		    		mFavoriteStatusList.addAll(streamList);
		    		break;
		    	}
		    	case 1: {
		    		mFavoriteStatusList.addAll(0, streamList);
		    		
		    		if (ratio > 0.0f) {
		    			cleanupList(ratio, 2);
		    		}
		    		
		    		break;
		    	}
		    	case 2: {
		    		mFavoriteStatusList.addAll(streamList);
		    		
		    		if (ratio > 0.0f) {
		    			cleanupList(ratio, 1);
		    		}
		    		
		    		break;
		    	}
		    	default:
		    		break;
			}

			notifyDataSetChanged();
		}
	}
	
	/**
	 * Notifies observers only when the list holds items, so an empty list gives no notification.
	 */
	public void refresh() {
		if (mFavoriteStatusList != null && !mFavoriteStatusList.isEmpty()) {
			notifyDataSetChanged();
		}
	}
	
	/** Override the isEmpty() function so that we can detect when the list is empty. */
	@Override
	public boolean isEmpty() {
		// A null list counts as empty, because setFavoriteList may install null.
		return (mFavoriteStatusList == null || mFavoriteStatusList.isEmpty());
	}
	
	/**
	 * Empties the list in place without notifying observers.
	 */
	public void cleanup() {
		if (mFavoriteStatusList != null) {
			mFavoriteStatusList.clear();
		}
	}
	
	/**
	 * Delegates to DataSourceUtils with this adapter's own list.
	 */
	public void cleanupList(float ratio, int cleanupMode) {
		DataSourceUtils.cleanupList(mFavoriteStatusList, ratio, cleanupMode);
	}
	
	public void cleanupList(List<?> list, int fromIndex, int toIndex) {
		// The removal is applied to this adapter's list through DataSourceUtils, using the given
		// index range.
		DataSourceUtils.cleanupList(mFavoriteStatusList, fromIndex, toIndex);
	}
	
	@Override
	public int getCount() {
		return (mFavoriteStatusList != null) ? mFavoriteStatusList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a null or empty list and for any position outside 0 to size-1, so no
		// exception is thrown for a bad index.
		return (mFavoriteStatusList != null && !mFavoriteStatusList.isEmpty() && position >= 0 
				&& position < mFavoriteStatusList.size()) 
			? mFavoriteStatusList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever items are prepended or removed.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
		// For a position past the end, or a null list, no row is built and null is returned.
		if (mFavoriteStatusList != null && position < mFavoriteStatusList.size()) {
			//Resolve the view type id; unknown stream types get no view.
			byte viewTypeId = 0;
			byte streamTypeId = mFavoriteStatusList.get(position).getStreamCTO().getStreamTypeId();
			
			// Status streams are cast to UserStatusCTO to read their format id. Format 11 selects
			// the photo layout, and every other format falls back to the user-status layout.
			if (WAOUtils.isStatus(streamTypeId)) {
				byte streamFormatId = ((UserStatusCTO)mFavoriteStatusList.get(position).getStreamCTO()).getStreamFormatId();;
				
				switch (streamFormatId) {
					case 1: {
						viewTypeId = VIEW_TYPE_ID_USER_STATUS;
						break;
					}
					case 11: {
						viewTypeId = VIEW_TYPE_ID_PHOTO_STATUS;
						break;
					}
					default: {
						viewTypeId = VIEW_TYPE_ID_USER_STATUS;
						break;
					}
				}
			} else {
				// For non-status streams, only type 21 maps to the check-in layout. Any other type
				// keeps view type id 0, so getViewByTypeId returns null and getView returns null.
				switch (streamTypeId) {
					case 21: {
						viewTypeId = VIEW_TYPE_ID_CHECKIN_ACTIVITY;
						break;
					}
					default: {
						break;
					}
				}
			}
			
			// A recycled row is reused only when its holder was built for the same view type.
			// Otherwise a fresh row is inflated, because each type's holder caches a different set
			// of child views.
			if (convertView == null) {
				view = getViewByTypeId(viewTypeId, parent);
			} else {
				view = convertView;
				
				// This assumes every convertView came from getViewByTypeId, since only those rows
				// carry a ViewHolder tag.
				ViewHolder viewHolder = (ViewHolder)convertView.getTag();
				
				if (viewHolder.viewTypeId != viewTypeId) {
					view = getViewByTypeId(viewTypeId, parent);
				}
			}
			
		    //Configure the view.
		    configureView(view, viewTypeId, position);
		}
		
		return view;
	}
	
	/**
	 * Inflates with attachToRoot false so the list can attach the row itself. Child views are
	 * looked up once here and kept in the holder for later binds. An id with no matching case
	 * returns null.
	 */
	private View getViewByTypeId(byte viewTypeId, ViewGroup parent) {
		View view = null;
		ViewHolder holder = new ViewHolder();
		
		switch (viewTypeId) {
			case VIEW_TYPE_ID_USER_STATUS: {
				view = mInflater.inflate(mUserStatusLayoutResourceId, parent, false);
				holder.viewTypeId = viewTypeId;
				holder.avatarImageView = (ImageView)view.findViewById(R.id.Stream_User_Avatar_ImageView);
			    holder.userNameTextView = (TextView)view.findViewById(R.id.Stream_User_Name_TextView);
			    holder.actionTextView = (TextView)view.findViewById(R.id.Stream_Action_TextView);
			    holder.toUserNameTextView = (TextView)view.findViewById(R.id.Stream_To_User_Name_TextView);
			    holder.streamTextView = (TextView)view.findViewById(R.id.Stream_Text_TextView);
			    holder.metaTextView = (TextView)view.findViewById(R.id.Stream_Meta_Text_TextView);
			    
			    holder.commentImageView = (ImageView)view.findViewById(R.id.Stream_Comment_Icon_ImageView);
			    holder.commentActionTextView = (TextView)view.findViewById(R.id.Stream_Comment_Action_TextView);
			    holder.commentNoTextView = (TextView)view.findViewById(R.id.Stream_Comment_No_TextView);
			    
			    holder.likeImageView = (ImageView)view.findViewById(R.id.Stream_Like_Icon_ImageView);
			    holder.likeActionTextView = (TextView)view.findViewById(R.id.Stream_Like_Action_TextView);
			    holder.likeNoTextView = (TextView)view.findViewById(R.id.Stream_Like_No_TextView);
			    view.setTag(holder);
				break;
			}
			// Same lookups as the user-status layout, plus photoImageView. configureView relies on
			// that field for photo rows.
			case VIEW_TYPE_ID_PHOTO_STATUS: {
				view = mInflater.inflate(mPhotoStatusLayoutResourceId, parent, false);
				holder.viewTypeId = viewTypeId;
				holder.avatarImageView = (ImageView)view.findViewById(R.id.Stream_User_Avatar_ImageView);
			    holder.userNameTextView = (TextView)view.findViewById(R.id.Stream_User_Name_TextView);
			    holder.actionTextView = (TextView)view.findViewById(R.id.Stream_Action_TextView);
			    holder.toUserNameTextView = (TextView)view.findViewById(R.id.Stream_To_User_Name_TextView);
			    holder.streamTextView = (TextView)view.findViewById(R.id.Stream_Text_TextView);
			    holder.photoImageView = (ImageView)view.findViewById(R.id.Stream_Photo_ImageView);
			    holder.metaTextView = (TextView)view.findViewById(R.id.Stream_Meta_Text_TextView);
			    
			    holder.commentImageView = (ImageView)view.findViewById(R.id.Stream_Comment_Icon_ImageView);
			    holder.commentActionTextView = (TextView)view.findViewById(R.id.Stream_Comment_Action_TextView);
			    holder.commentNoTextView = (TextView)view.findViewById(R.id.Stream_Comment_No_TextView);
			    
			    holder.likeImageView = (ImageView)view.findViewById(R.id.Stream_Like_Icon_ImageView);
			    holder.likeActionTextView = (TextView)view.findViewById(R.id.Stream_Like_Action_TextView);
			    holder.likeNoTextView = (TextView)view.findViewById(R.id.Stream_Like_No_TextView);
			    view.setTag(holder);
				break;
			}
			// Check-in rows fill only the avatar and meta views, and the meta view uses its own
			// resource id. All other holder fields stay null.
			case VIEW_TYPE_ID_CHECKIN_ACTIVITY: {
				view = mInflater.inflate(mCheckinActivityLayoutResrouceId, parent, false);
				holder.viewTypeId = viewTypeId;
				holder.avatarImageView = (ImageView)view.findViewById(R.id.Stream_User_Avatar_ImageView);
				holder.metaTextView = (TextView)view.findViewById(R.id.Stream_Checkin_Meta_Text_TextView);
			    view.setTag(holder);
			    break;
			}
		}
		
		return view;
	}
	
	private void configureView(View view, byte viewTypeId, int position) {
		// Binding is skipped for a null view or a position outside the list, so a null row from
		// getView is never touched.
		if (view != null && (mFavoriteStatusList != null) && (mFavoriteStatusList == null 
				|| (position < mFavoriteStatusList.size() && position >= 0))) {
			ViewHolder holder = (ViewHolder)view.getTag();
			
			//Set the position value for the avatar image view.
			holder.avatarImageView.setId(position);
			holder.avatarImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mOnTapAvatarListener != null) {
						// The index is read back when the tap happens, so the listener gets
						// whatever item is at that index in the current list.
						int position = (int)v.getId();
						mOnTapAvatarListener.onTapAvatar(
								position, mFavoriteStatusList.get(position).getStreamCTO()
								);
					}
				}
				
			});
			
			//Set the view content.
			StreamCTO streamCTO = mFavoriteStatusList.get(position).getStreamCTO();
			String iconURL;
			UserTO userTO;
			PlaceTO placeTO;
			Bitmap bitmap;
			
			// Each case casts streamCTO to the class that matches the view type chosen in getView.
			// A mismatch between the two would throw ClassCastException.
			switch (viewTypeId) {
				case VIEW_TYPE_ID_PHOTO_STATUS: {
					PhotoStatusCTO photoStatusCTO = (PhotoStatusCTO)streamCTO;
					
					//User Infos.
					userTO = photoStatusCTO.getUserTO();
					
					// When the item has no user, none of the row's views are set here, so a
					// recycled row keeps the content it was last bound with.
					if (userTO != null) {						
						iconURL = userTO.getAvatarURL("s");
						if (!StringUtils.isNullOrEmpty(iconURL)) {
							// A locally stored image is set right away. If reading it throws
							// TOAException, the view keeps whatever image it already had.
							if (ImageTOA.exists(iconURL)) {
								try {
									bitmap = ImageTOA.getLocal(iconURL);
									holder.avatarImageView.setImageBitmap(bitmap);
								} catch (TOAException te) {
									//Do nothing.
								}
							} else {
								// The default avatar is shown first, replacing any image left from
								// a recycled row, until ImageLoaderBD sets the downloaded bitmap
								// on this view.
								holder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 2));
								
								ImageLoaderBD.getInstance().setImageWithURL(iconURL, holder.avatarImageView);
							}
						} else {
							holder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 2));
						}
						
						holder.userNameTextView.setText(userTO.getUserName());
						
						// The recipient name is kept only for intent types 21, 22 and 23, each of
						// which gets its own action string. For any other intent, both the name
						// and the action are cleared.
						if (!StringUtils.isNullOrEmpty(photoStatusCTO.getToUserName())) {
							holder.toUserNameTextView.setText(photoStatusCTO.getToUserName());
							
							switch (photoStatusCTO.getIntentTypeId()) {
								case 21: {
									holder.actionTextView.setText(R.string.Stream_Forward_Status_Action_Text);
									break;
								}
								case 22: {
									holder.actionTextView.setText(R.string.Stream_Reply_To_Status_Action_Text);
									break;
								}
								case 23: {
									holder.actionTextView.setText(R.string.Stream_Reply_To_User_Action_Text);
									break;
								}
								default: {
									holder.toUserNameTextView.setText("");
									holder.actionTextView.setText("");
									break;
								}
							}
						} else {
							holder.toUserNameTextView.setText("");
							holder.actionTextView.setText("");
						}
						

						// The text is cleared first, so an item with null or empty text shows a
						// blank row.
						holder.streamTextView.setText("");
						if (!StringUtils.isNullOrEmpty(photoStatusCTO.getText())) {
							// With a limit of 150, a 158-character text is shown whole. A
							// 159-character text is cut to its first 150 characters, and the
							// "more" string is appended before linkifying.
							if (photoStatusCTO.getText().length() <= (kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS + 8)) {
								TextUtils.linkifyText(holder.streamTextView, photoStatusCTO.getText());
							} else {
								TextUtils.linkifyText(holder.streamTextView, 
										photoStatusCTO.getText().substring(0, kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS)
										+ StringUtils.getLocalizedString(R.string.Stream_More_Text));
							}
						}
						
						//Place Info.
						placeTO = photoStatusCTO.getPlaceTO();
						
						// With no place, null is passed, so the meta text is built from the
						// creation date and source name alone.
						if (placeTO != null) {
					    	holder.metaTextView.setText(
					    			TextUtils.buildStreamMetaText(mMetaTextStringBuilder, 
					    					placeTO.getPlaceNameAndAddress(), photoStatusCTO.getCreatedAtDate(), photoStatusCTO.getSourceName()) 
					    				);
					    } else {
					    	holder.metaTextView.setText(
					    			TextUtils.buildStreamMetaText(mMetaTextStringBuilder, 
					    					null, photoStatusCTO.getCreatedAtDate(), photoStatusCTO.getSourceName()) 
					    				);
					    }
						
						//Comment.
						if (photoStatusCTO.getCommentNo() > 0) {
							holder.commentImageView.setVisibility(View.VISIBLE);
							holder.commentActionTextView.setVisibility(View.VISIBLE);
							holder.commentNoTextView.setVisibility(View.VISIBLE);
							holder.commentImageView.setImageDrawable(ImageTOA.getIntentIcon((short) 22));
							holder.commentActionTextView.setText(R.string.Stream_Comment_Action_Text);
							holder.commentNoTextView.setText(String.valueOf(photoStatusCTO.getCommentNo()));
						} else {
							holder.commentImageView.setImageDrawable(null);
							holder.commentActionTextView.setText("");
							holder.commentNoTextView.setText("");
							holder.commentImageView.setVisibility(View.GONE);
							holder.commentActionTextView.setVisibility(View.GONE);
							holder.commentNoTextView.setVisibility(View.GONE);
						}

						//Like.
						int likeNo = (photoStatusCTO.getLikeNo() + photoStatusCTO.getAwesomeNo());
						if (likeNo > 0) {
							holder.likeImageView.setVisibility(View.VISIBLE);
							holder.likeActionTextView.setVisibility(View.VISIBLE);
							holder.likeNoTextView.setVisibility(View.VISIBLE);
							holder.likeImageView.setImageDrawable(ImageTOA.getIntentIcon((short) 254));
							holder.likeActionTextView.setText(R.string.Stream_Like_Action_Text);
							holder.likeNoTextView.setText(String.valueOf(likeNo));
						} else {
							holder.likeImageView.setImageDrawable(null);
							holder.likeActionTextView.setText("");
							holder.likeNoTextView.setText("");
							holder.likeImageView.setVisibility(View.GONE);
							holder.likeActionTextView.setVisibility(View.GONE);
							holder.likeNoTextView.setVisibility(View.GONE);
						}
					
						//Photo.
						String photoURL = photoStatusCTO.getPhotoURL("s");
						
						// With no photo URL, the photo view is left as it is, including any image
						// from a recycled row.
						if (!StringUtils.isNullOrEmpty(photoURL)) {
							if (ImageTOA.exists(photoURL)) {
								try {
									bitmap = ImageTOA.getLocal(photoURL);
									holder.photoImageView.setImageBitmap(bitmap);
								} catch (TOAException te) {
									//Do nothing.
								}
							} else {
								holder.photoImageView.setImageDrawable(ImageTOA.getDefaultPhoto());
								
								ImageLoaderBD.getInstance().setImageWithURL(photoURL, holder.photoImageView);
							}
						}
						
						//Set the position value for the photo image view.
						holder.photoImageView.setId(position);
						holder.photoImageView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (mOnTapPhotoListener != null) {
									int position = (int)v.getId();
									// The item is cast to PhotoStatusCTO for the listener, which
									// fits because only photo-type rows attach this handler.
									mOnTapPhotoListener.onTapPhoto(position, (PhotoStatusCTO)(mFavoriteStatusList.get(position)).getStreamCTO());
								}
							}
							
						});
					}
					
					break;
				}
				// Follows the photo-status binding step by step, without a photo view.
				case VIEW_TYPE_ID_USER_STATUS: {
					UserStatusCTO userStatusCTO = (UserStatusCTO)streamCTO;
					
					//User Infos.
					userTO = userStatusCTO.getUserTO();
					
					if (userTO != null) {						
						iconURL = userTO.getAvatarURL("s");
						if (!StringUtils.isNullOrEmpty(iconURL)) {
							if (ImageTOA.exists(iconURL)) {
								try {
									bitmap = ImageTOA.getLocal(iconURL);
									holder.avatarImageView.setImageBitmap(bitmap);
								} catch (TOAException te) {
									//Do nothing.
								}
							} else {
								holder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 2));
								ImageLoaderBD.getInstance().setImageWithURL(iconURL, holder.avatarImageView);
							}
						} else {
							holder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 2));
						}
						
						holder.userNameTextView.setText(userTO.getUserName());
						
						if (!StringUtils.isNullOrEmpty(userStatusCTO.getToUserName())) {
							holder.toUserNameTextView.setText(userStatusCTO.getToUserName());
							
							switch (userStatusCTO.getIntentTypeId()) {
								case 21: {
									holder.actionTextView.setText(R.string.Stream_Forward_Status_Action_Text);
									break;
								}
								case 22: {
									holder.actionTextView.setText(R.string.Stream_Reply_To_Status_Action_Text);
									break;
								}
								case 23: {
									holder.actionTextView.setText(R.string.Stream_Reply_To_User_Action_Text);
									break;
								}
								default: {
									holder.toUserNameTextView.setText("");
									holder.actionTextView.setText("");
									break;
								}
							}
						} else {
							holder.toUserNameTextView.setText("");
							holder.actionTextView.setText("");
						}
						

						holder.streamTextView.setText("");
						if (!StringUtils.isNullOrEmpty(userStatusCTO.getText())) {
							if (userStatusCTO.getText().length() <= (kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS + 8)) {
								TextUtils.linkifyText(holder.streamTextView, userStatusCTO.getText());
							} else {
								TextUtils.linkifyText(holder.streamTextView, 
										userStatusCTO.getText().substring(0, kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS)
										+ StringUtils.getLocalizedString(R.string.Stream_More_Text));
							}
						}
						
						//Place Info.
						placeTO = userStatusCTO.getPlaceTO();
						
						if (placeTO != null) {
					    	holder.metaTextView.setText(
					    			TextUtils.buildStreamMetaText(mMetaTextStringBuilder, 
					    					placeTO.getPlaceNameAndAddress(), userStatusCTO.getCreatedAtDate(), userStatusCTO.getSourceName()) 
					    				);
					    } else {
					    	holder.metaTextView.setText(
					    			TextUtils.buildStreamMetaText(mMetaTextStringBuilder, 
					    					null, userStatusCTO.getCreatedAtDate(), userStatusCTO.getSourceName()) 
					    				);
					    }
						
						//Comment.
						if (userStatusCTO.getCommentNo() > 0) {
							holder.commentImageView.setVisibility(View.VISIBLE);
							holder.commentActionTextView.setVisibility(View.VISIBLE);
							holder.commentNoTextView.setVisibility(View.VISIBLE);
							holder.commentImageView.setImageDrawable(ImageTOA.getIntentIcon((short) 22));
							holder.commentActionTextView.setText(R.string.Stream_Comment_Action_Text);
							holder.commentNoTextView.setText(String.valueOf(userStatusCTO.getCommentNo()));
						} else {
							holder.commentImageView.setImageDrawable(null);
							holder.commentActionTextView.setText("");
							holder.commentNoTextView.setText("");
							holder.commentImageView.setVisibility(View.GONE);
							holder.commentActionTextView.setVisibility(View.GONE);
							holder.commentNoTextView.setVisibility(View.GONE);
						}

						//Like.
						int likeNo = (userStatusCTO.getLikeNo() + userStatusCTO.getAwesomeNo());
						if (likeNo > 0) {
							holder.likeImageView.setVisibility(View.VISIBLE);
							holder.likeActionTextView.setVisibility(View.VISIBLE);
							holder.likeNoTextView.setVisibility(View.VISIBLE);
							holder.likeImageView.setImageDrawable(ImageTOA.getIntentIcon((short) 254));
							holder.likeActionTextView.setText(R.string.Stream_Like_Action_Text);
							holder.likeNoTextView.setText(String.valueOf(likeNo));
						} else {
							holder.likeImageView.setImageDrawable(null);
							holder.likeActionTextView.setText("");
							holder.likeNoTextView.setText("");
							holder.likeImageView.setVisibility(View.GONE);
							holder.likeActionTextView.setVisibility(View.GONE);
							holder.likeNoTextView.setVisibility(View.GONE);
						}
					}
					
					break;
				}
				// A check-in's user name, place, date and source all go into the single meta view
				// through buildCheckinMetaText. A failed local avatar read is printed here instead
				// of being ignored.
				case VIEW_TYPE_ID_CHECKIN_ACTIVITY: {
					CheckinActivityCTO checkinActivityCTO = (CheckinActivityCTO)streamCTO;
					
					//User Infos.
					userTO = checkinActivityCTO.getUserTO();

					if (userTO != null) {						
						iconURL = userTO.getAvatarURL("s");
						if (!StringUtils.isNullOrEmpty(iconURL)) {
							if (ImageTOA.exists(iconURL)) {
								try {
									bitmap = ImageTOA.getLocal(iconURL);
									holder.avatarImageView.setImageBitmap(bitmap);

								} catch (TOAException te) {
									te.printStackTrace();
								}
							} else {
								holder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 2));
								ImageLoaderBD.getInstance().setImageWithURL(iconURL, holder.avatarImageView);
							}
						} else {
							holder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 2));
						}

						//Place Info.
						placeTO = checkinActivityCTO.getPlaceTO();

						if (placeTO != null) {
							holder.metaTextView.setText(
									TextUtils.buildCheckinMetaText(mMetaTextStringBuilder, 
											userTO.getUserName() ,placeTO.getPlaceNameAndAddress(), checkinActivityCTO.getCreatedAtDate(), checkinActivityCTO.getSourceName()) 
									);
						} else {
							holder.metaTextView.setText(
									TextUtils.buildCheckinMetaText(mMetaTextStringBuilder, 
											userTO.getUserName(), null, checkinActivityCTO.getCreatedAtDate(), checkinActivityCTO.getSourceName()) 
									);
						}
					}
					
					break;
				}
				default:
					break;
			}
		}
	}
	
	/**
	 * Caches a row's child views along with the view type it was inflated for. Fields a layout
	 * doesn't use stay null.
	 */
	public static class ViewHolder {
		public byte viewTypeId;
		public ImageView avatarImageView;
		public ImageView placeVisibilityImageView;
		public TextView userNameTextView;
        public TextView actionTextView;
        public TextView toUserNameTextView;
        public TextView streamTextView;
        public TextView metaTextView;
        public ImageView photoImageView;
        
        public ImageView commentImageView;
        public TextView commentActionTextView;
        public TextView commentNoTextView;
        
        public ImageView likeImageView;
        public TextView likeActionTextView;
        public TextView likeNoTextView;
    }
	
	/**
	 * Builds a list of the stream objects wrapped by each favorite, through
	 * FavoriteStatusCTO.getStreamCTOList.
	 */
	public ArrayList<StreamCTO> getStreamList() {
		return FavoriteStatusCTO.getStreamCTOList(mFavoriteStatusList);
	}
	
	public ArrayList<FavoriteStatusCTO> getFavoriteList() {
		// Returns the adapter's own list, not a copy, so changes made through it appear only after
		// a refresh.
		return mFavoriteStatusList;
	}
	
	public void setFavoriteList(ArrayList<FavoriteStatusCTO> mStreamList) {
		// Replaces the backing list reference without notifying observers. A null list makes the
		// adapter report itself empty.
		this.mFavoriteStatusList = mStreamList;
	}
	
	/**
	 * Callback for avatar taps, receiving the row position and that row's stream object.
	 */
	public interface onTapAvatarListener {
	    void onTapAvatar(int position, StreamCTO streamCTO);
	}
	
	public StreamArrayAdatper.onTapAvatarListener getOnTapAvatarListener() {
		return mOnTapAvatarListener;
	}
	
	/**
	 * Takes the StreamArrayAdatper listener type, which is the one the avatar handler in
	 * configureView calls.
	 */
	public void setOnTapAvatarListener(StreamArrayAdatper.onTapAvatarListener mOnTapAvatarListener) {
		this.mOnTapAvatarListener = mOnTapAvatarListener;
	}

	/**
	 * Callback for photo taps, receiving the row position and that row's photo status.
	 */
	public interface onTapPhotoListener {
	    void onTapPhoto(int position, PhotoStatusCTO photoStatusCTO);
	}
	
	public StreamArrayAdatper.onTapPhotoListener getOnTapPhotoListener() {
		return mOnTapPhotoListener;
	}
	
	/**
	 * Takes the StreamArrayAdatper photo listener type. Passing null turns photo taps off.
	 */
	public void setOnTapPhotoListener(StreamArrayAdatper.onTapPhotoListener mOnTapPhotoListener) {
		this.mOnTapPhotoListener = mOnTapPhotoListener;
	}
	
}
