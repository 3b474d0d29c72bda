/*
 * Feeds a list view with a mixed stream of status, photo status and check-in items held in
 * mStreamList. Callers push new batches through refresh, which replaces, prepends or appends,
 * optionally trims the list through DataSourceUtils, and then notifies the view. For each item,
 * getView picks a view type and reuses a recycled row only when its ViewHolder tag carries that
 * same type; otherwise getViewByTypeId inflates a new row. configureView then fills the
 * ViewHolder's widgets from the item. Taps on avatars and photos reach the registered listeners
 * through the row position stored as the tapped view's id.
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

import java.util.ArrayList;
import java.util.List;

public class StreamArrayAdatper extends BaseAdapter
{
	private static final String TAG = "com.foobar.datasource.StreamArrayAdatper";
	
	//View type id
	public static final byte VIEW_TYPE_ID_USER_STATUS = 1;
	
	public static final byte VIEW_TYPE_ID_PHOTO_STATUS = 2;
	
	public static final byte VIEW_TYPE_ID_CHECKIN_ACTIVITY = 3;
	
	/**
	 * Status and photo status text longer than this plus 8 characters is cut to this many
	 * characters and followed by the localized "more" text.
	 */
	public static final int kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS = 150;
	
	private Context mContext;
	
	protected LayoutInflater mInflater;
	
	/**
	 * A single buffer handed to TextUtils for every row's meta line, shared by all rows rather
	 * than allocated on each bind.
	 */
	protected StringBuilder mMetaTextStringBuilder;
	
	/**
	 * Layout for user-status rows, and the only layout set by the two-argument constructor.
	 */
	private int mUserStatusLayoutResourceId;
	
	private int mPhotoStatusLayoutResourceId;
	
	/**
	 * Layout for check-in rows; it stays 0 under the two-argument constructor, as does the photo
	 * layout id.
	 */
	private int mCheckinActivityLayoutResrouceId;
	
	private onTapAvatarListener mOnTapAvatarListener;
	
	private onTapPhotoListener mOnTapPhotoListener;
	
	/**
	 * Backing list for every count, item and view lookup; refresh changes it in place, while
	 * setStreamList swaps in the caller's list reference.
	 */
	protected ArrayList<StreamCTO> mStreamList = new ArrayList<StreamCTO>();

	
	/**
	 * Sets only the user-status layout, so this form fits streams whose items all map to
	 * VIEW_TYPE_ID_USER_STATUS; the photo and check-in layout ids are left at 0.
	 */
	public StreamArrayAdatper(Context context, int viewLayoutResourceId)
	{
		super();
		
		mContext = context;
		// The inflater is obtained once here and reused by getViewByTypeId for every new row.
		mInflater = LayoutInflater.from(mContext);

		mMetaTextStringBuilder = new StringBuilder();
		
		mUserStatusLayoutResourceId = viewLayoutResourceId;
	}
	
	public StreamArrayAdatper(Context context, int userStatusLayoutResourceId, int photoStatusLayoutResourceId, int checkinActivityLayoutResourceId)
	{
		super();
		
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		
		mMetaTextStringBuilder = new StringBuilder();
		
		mUserStatusLayoutResourceId = userStatusLayoutResourceId;
		mPhotoStatusLayoutResourceId = photoStatusLayoutResourceId;
		mCheckinActivityLayoutResrouceId = checkinActivityLayoutResourceId;
	}
	
	/**
	 * Merges a batch by mode: 0 replaces the whole list, 1 inserts the batch at the front, 2 adds
	 * it at the end, and any other value leaves the list unchanged but still notifies. A null or
	 * empty batch returns early without notifying, so it can't be used to clear the list. Example:
	 * list [A,B] and batch [C] give [C,A,B] with mode 1 and [A,B,C] with mode 2.
	 */
	public void refresh(ArrayList<StreamCTO> streamList, int refreshMode)
	{
		if(streamList == null || streamList.isEmpty())
		{
			return;
		}
		
		switch (refreshMode)
		{
			case 0:
			{
				mStreamList.clear();
				mStreamList.addAll(streamList);
			}
			break;
			case 1:
			{
				// addAll at index 0 keeps the batch in its own order ahead of the existing items.
				mStreamList.addAll(0, streamList);
			}
			break;
			case 2:
			{
				mStreamList.addAll(streamList);
			}
			break;
			default:
				break;
		}
		
		this.notifyDataSetChanged();
	}
	
	/**
	 * Follows the same merge rules as the two-argument refresh, then trims when clearRatio is
	 * above 0. After a prepend it calls cleanupList with mode 2, and after an append with mode 1,
	 * so the trim mode depends on which end got the new items. A replace (mode 0) never trims, and
	 * a ratio of 0 or less skips trimming.
	 */
	public void refresh(ArrayList<StreamCTO> streamList, int refreshMode, float clearRatio)
	{
		if(streamList == null || streamList.isEmpty() || mStreamList == null)
		{
			return;
		}
		
		switch (refreshMode)
		{
			case 0:
			{
				mStreamList.clear();
				mStreamList.addAll(streamList);
			}
			break;
			case 1:
			{
				mStreamList.addAll(0, streamList);
				
				if(clearRatio > 0)
				{
					cleanupList(clearRatio, 2);
				}
			}
			break;
			case 2:
			{
				mStreamList.addAll(streamList);
				if(clearRatio > 0)
				{
					cleanupList(clearRatio, 1);
				}
			}
			break;
			default:
				break;
		}
		
		// Notifying after both the merge and the trim lets the list view see the final size in one
		// pass.
		this.notifyDataSetChanged();
	}	
	
	/**
	 * Re-renders the current contents only when there is something to show; an empty list sends no
	 * notification.
	 */
	public void refresh()
	{
		if(mStreamList == null || mStreamList.isEmpty())
		{
			return;
		}
		
		this.notifyDataSetChanged();
	}
	
	/**
	 * Empties the list without calling notifyDataSetChanged, so the attached view keeps its old
	 * rows until the next refresh or notify.
	 */
	public void cleanup()
	{
		if(mStreamList!= null)
		{
			mStreamList.clear();
		}
	}
	
	/**
	 * Hands the ratio-based trimming of mStreamList to DataSourceUtils, which defines what each
	 * mode value means.
	 */
	public void cleanupList(float ratio, int cleanupMode)
	{
		DataSourceUtils.cleanupList(mStreamList, ratio, cleanupMode);
	}
	
	/**
	 * Removes the index range from mStreamList through DataSourceUtils.
	 */
	public void cleanupList(List<?> list, int fromIndex, int toIndex)
	{
		DataSourceUtils.cleanupList(mStreamList, fromIndex, toIndex);
	}
	
	@Override
	public boolean isEmpty()
	{
		return mStreamList == null || mStreamList.isEmpty();
	}

	@Override
	public int getCount()
	{
		return mStreamList != null ? mStreamList.size() : 0;
	}

	/**
	 * Returns null rather than throwing for any position outside 0..size-1, including every
	 * position when the list is empty.
	 */
	@Override
	public StreamCTO getItem(int position)
	{
		return mStreamList != null && !mStreamList.isEmpty() && (position >= 0) && (position < mStreamList.size()) ? mStreamList.get(position) : null;
	}

	/**
	 * The id is just the position, so an item's id shifts whenever items are prepended or trimmed.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	
	//WARNING: Don't setTag on the passed-in convertView since it can be null
	//Since view type can change from UserStatusCTO, PhotoStatusCTO and CheckinActivityCTO, have one view for each type
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The view stays null when position is past the end of the list, and that null is
		// returned.
		View view = null;
		
		if(mStreamList != null && position < mStreamList.size())
		{
			StreamCTO streamCTO = mStreamList.get(position);
			
			byte viewTypeId = 0;
			
			byte streamTypeId = streamCTO.getStreamTypeId();
			
			// Status stream types are split by format id: 11 gets the photo-status layout, while 1
			// and any other format get the plain user-status layout.
			if(WAOUtils.isStatus(streamTypeId))
			{
				UserStatusCTO userStatusCTO = (UserStatusCTO)streamCTO;
				byte streamFormatId = userStatusCTO.getStreamFormatId();
				
				switch(streamFormatId)
				{
					case 1:
					{
						viewTypeId = StreamArrayAdatper.VIEW_TYPE_ID_USER_STATUS;
					}
					break;
					case 11:
					{
						viewTypeId = StreamArrayAdatper.VIEW_TYPE_ID_PHOTO_STATUS;
					}
					break;
					default:
					{
						viewTypeId = StreamArrayAdatper.VIEW_TYPE_ID_USER_STATUS;
					}
					break;
				}
			}
			else
			{
				// Among non-status types only 21 maps to the check-in layout. Any other type
				// leaves viewTypeId at 0, which getViewByTypeId turns into an empty View and for
				// which configureView is skipped.
				switch(streamTypeId)
				{
					case 21:
					{
						viewTypeId = StreamArrayAdatper.VIEW_TYPE_ID_CHECKIN_ACTIVITY;
					}
					break;
					default:
					{
						
					}
					break;
				}
			}
			
			// A recycled row is reused only when its ViewHolder tag has the same view type,
			// because each layout exposes a different set of widgets; a mismatch inflates a new
			// row. Example: a photo row recycled for a check-in item gets a fresh check-in layout.
			if(convertView == null)
			{
				view = getViewByTypeId(viewTypeId, parent);
			}
			else
			{
				view = convertView;
				// Every view built by getViewByTypeId carries a ViewHolder tag, and this cast
				// depends on that.
				ViewHolder viewHolder = (ViewHolder)(convertView.getTag());
				
				if(viewHolder.viewTypeId != viewTypeId)
				{
					view = getViewByTypeId(viewTypeId, parent);
				}
			}
		
			if(viewTypeId != 0)
			{
				configureView(view, viewTypeId, position);
			}
		}
		else
		{
			view = null;
		}
		
		return view;
	}
	
	/**
	 * Inflates the layout for the given type, looks up its widgets once and stores them, with the
	 * type id, in a ViewHolder set as the view's tag, so later binds skip findViewById. The user
	 * and photo layouts share the same widget ids, and the photo layout adds the photo view. The
	 * check-in layout fills only the avatar and its own meta text view. Unknown types get a bare
	 * View tagged with a holder whose widgets are all null.
	 */
	private View getViewByTypeId(byte viewTypeId, ViewGroup parent)
	{
		View view = null;
		ViewHolder viewHolder = new ViewHolder();
		
		switch(viewTypeId)
		{
			case StreamArrayAdatper.VIEW_TYPE_ID_USER_STATUS:
			{
				// Inflating with attachToRoot false leaves attaching the row to the list view.
				view = mInflater.inflate(mUserStatusLayoutResourceId, parent, false);
				
				viewHolder.viewTypeId = viewTypeId;
				
				viewHolder.avatarImageView = (ImageView)view.findViewById(R.id.Stream_User_Avatar_ImageView);
				viewHolder.userNameTextView = (TextView)view.findViewById(R.id.Stream_User_Name_TextView);
				viewHolder.actionTextView = (TextView)view.findViewById(R.id.Stream_Action_TextView);
				viewHolder.toUserNameTextView = (TextView)view.findViewById(R.id.Stream_To_User_Name_TextView);
				viewHolder.streamTextView = (TextView)view.findViewById(R.id.Stream_Text_TextView);
				viewHolder.metaTextView = (TextView)view.findViewById(R.id.Stream_Meta_Text_TextView);
				
				viewHolder.commentImageView = (ImageView)view.findViewById(R.id.Stream_Comment_Icon_ImageView);
				viewHolder.commentActionTextView = (TextView)view.findViewById(R.id.Stream_Comment_Action_TextView);
				viewHolder.commentNoTextView = (TextView)view.findViewById(R.id.Stream_Comment_No_TextView);
				
				
				viewHolder.likeImageView = (ImageView)view.findViewById(R.id.Stream_Like_Icon_ImageView);
				viewHolder.likeActionTextView = (TextView)view.findViewById(R.id.Stream_Like_Action_TextView);
				viewHolder.likeNoTextView = (TextView)view.findViewById(R.id.Stream_Like_No_TextView);
				view.setTag(viewHolder);
			}
			break;
			case StreamArrayAdatper.VIEW_TYPE_ID_PHOTO_STATUS:
			{
				view = mInflater.inflate(mPhotoStatusLayoutResourceId, parent, false);
				
				viewHolder.viewTypeId = viewTypeId;

				viewHolder.avatarImageView = (ImageView)view.findViewById(R.id.Stream_User_Avatar_ImageView);
				viewHolder.userNameTextView = (TextView)view.findViewById(R.id.Stream_User_Name_TextView);
				viewHolder.actionTextView = (TextView)view.findViewById(R.id.Stream_Action_TextView);
				viewHolder.toUserNameTextView = (TextView)view.findViewById(R.id.Stream_To_User_Name_TextView);
				viewHolder.streamTextView = (TextView)view.findViewById(R.id.Stream_Text_TextView);
				viewHolder.photoImageView = (ImageView)view.findViewById(R.id.Stream_Photo_ImageView);
				viewHolder.metaTextView = (TextView)view.findViewById(R.id.Stream_Meta_Text_TextView);

				viewHolder.commentImageView = (ImageView)view.findViewById(R.id.Stream_Comment_Icon_ImageView);
				viewHolder.commentActionTextView = (TextView)view.findViewById(R.id.Stream_Comment_Action_TextView);
				viewHolder.commentNoTextView = (TextView)view.findViewById(R.id.Stream_Comment_No_TextView);
				
				
				viewHolder.likeImageView = (ImageView)view.findViewById(R.id.Stream_Like_Icon_ImageView);
				viewHolder.likeActionTextView = (TextView)view.findViewById(R.id.Stream_Like_Action_TextView);
				viewHolder.likeNoTextView = (TextView)view.findViewById(R.id.Stream_Like_No_TextView);
				
				view.setTag(viewHolder);
			}
			break;
			case StreamArrayAdatper.VIEW_TYPE_ID_CHECKIN_ACTIVITY:
			{
				view = mInflater.inflate(mCheckinActivityLayoutResrouceId, parent, false);
				
				viewHolder.viewTypeId = viewTypeId;

				viewHolder.avatarImageView = (ImageView)view.findViewById(R.id.Stream_User_Avatar_ImageView);
				// Check-in rows use a different meta text id but store it in the same metaTextView
				// field, so configureView can treat it like the others.
				viewHolder.metaTextView = (TextView)view.findViewById(R.id.Stream_Checkin_Meta_Text_TextView);

				view.setTag(viewHolder);
			}
			break;
			default:
			{
				view = new View(mContext);
				
				viewHolder.viewTypeId = viewTypeId;
				
				view.setTag(viewHolder);
			}
			break;
		}
		
		return view;
	}
	
	/**
	 * Binds the item at position into the row's ViewHolder. Each branch casts the item to the
	 * class that matches viewTypeId, so getView's type mapping must agree with the item's real
	 * class.
	 */
	private void configureView(View view, byte viewTypeId, int position)
	{	
		if(view != null && mStreamList != null && (mStreamList == null || position < mStreamList.size() && position >= 0))
		{
			ViewHolder viewHolder = (ViewHolder)view.getTag();
			
			// The row position is kept as the avatar's view id so the shared click handler can
			// look up the item at tap time; rebinding a recycled row overwrites it with the new
			// position.
			viewHolder.avatarImageView.setId(position);
			viewHolder.avatarImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(mOnTapAvatarListener != null)
					{
						int position = v.getId();
						// The lookup runs at tap time against the current list, so the listener
						// gets whatever item sits at that position then.
						mOnTapAvatarListener.onTapAvatar(position, mStreamList.get(position));
					}
				}
			});
			
			StreamCTO streamCTO = mStreamList.get(position);
			UserTO userTO;
			String avatarURL;
			PlaceTO placeTO;
			int likeNo;
			
			switch(viewTypeId)
			{
				case StreamArrayAdatper.VIEW_TYPE_ID_USER_STATUS:
				{
					// Every field below is set in both branches, either filled or cleared, because
					// recycled rows still show the previous item's values.
					UserStatusCTO userStatusCTO = (UserStatusCTO)streamCTO;
					userTO = userStatusCTO.getUserTO();
					
					if(userTO != null)
					{
						// Avatar loading order: a cached image for the "s" URL is shown directly.
						// Otherwise the default avatar shows at once and ImageLoaderBD is asked to
						// set the image from the URL. An empty URL just shows the default. If
						// reading the cached image throws TOAException, the view keeps whatever
						// image it already had.
						avatarURL = userTO.getAvatarURL("s");
						
						if(!StringUtils.isNullOrEmpty(avatarURL))
						{
							if(ImageTOA.exists(avatarURL))
							{
								try
								{
									viewHolder.avatarImageView.setImageBitmap(ImageTOA.getLocal(avatarURL));
								}
								catch(TOAException e)
								{
									
								}
							}
							else
							{
								viewHolder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 2));
								ImageLoaderBD.getInstance().setImageWithURL(avatarURL, viewHolder.avatarImageView);
							}
						}
						else
						{
							viewHolder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 2));
						}
						
						viewHolder.userNameTextView.setText(userTO.getUserName());
						
						// The recipient name and the action text are shown together only for
						// intent types 21, 22 and 23; any other intent, or no recipient, blanks
						// both fields.
						if(!StringUtils.isNullOrEmpty(userStatusCTO.getToUserName()))
						{
							viewHolder.toUserNameTextView.setText(userStatusCTO.getToUserName());
							
							switch(userStatusCTO.getIntentTypeId())
							{
								case 21:
								{
									viewHolder.actionTextView.setText(R.string.Stream_Forward_Status_Action_Text);
								}
								break;
								case 22:
								{
									viewHolder.actionTextView.setText(R.string.Stream_Reply_To_Status_Action_Text);
								}
								break;
								case 23:
								{
									viewHolder.actionTextView.setText(R.string.Stream_Reply_To_User_Action_Text);
								}
								break;
								default:
								{
									viewHolder.toUserNameTextView.setText("");
									viewHolder.actionTextView.setText("");
								}
								break;
							}
						}
						else
						{
							viewHolder.toUserNameTextView.setText("");
							viewHolder.actionTextView.setText("");
						}
						
						// Text up to 158 characters is shown whole. Longer text keeps its first
						// 150 characters, followed by two spaces and the localized "more" text.
						// Example: a 159-character status becomes those 150 characters plus the
						// spaces and the suffix, while a 158-character status is shown untouched.
						if(!StringUtils.isNullOrEmpty(userStatusCTO.getText()))
						{
							if(userStatusCTO.getText().length() <= (kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS + 8))
							{
								TextUtils.linkifyText(viewHolder.streamTextView, userStatusCTO.getText());
							}
							else
							{
								//For feed list, truncate (150 maximum charaters + More ...) if the status text is too long
								TextUtils.linkifyText(viewHolder.streamTextView, new StringBuilder(userStatusCTO.getText().substring(0, kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS))
																						.append("  ")
																						.append(StringUtils.getLocalizedString(R.string.Stream_More_Text))
																						.toString());
							}
						}
						else
						{
							viewHolder.streamTextView.setText("");
						}
						
						placeTO = userStatusCTO.getPlaceTO();
						
						if(placeTO != null)
						{
							// The place name and address are passed only when a place is attached;
							// null is passed otherwise.
							viewHolder.metaTextView.setText(TextUtils.buildStreamMetaText(mMetaTextStringBuilder, placeTO.getPlaceNameAndAddress(), userStatusCTO.getCreatedAtDate(), userStatusCTO.getSourceName()));
						}
						else
						{
							viewHolder.metaTextView.setText(TextUtils.buildStreamMetaText(mMetaTextStringBuilder, null, userStatusCTO.getCreatedAtDate(), userStatusCTO.getSourceName()));
						}
						
						// A count of zero clears the icon, label and number and sets them to GONE,
						// so the row collapses instead of showing an empty slot. A positive count
						// sets VISIBLE first, since a recycled row may have been hidden.
						if(userStatusCTO.getCommentNo() > 0)
						{
							viewHolder.commentImageView.setVisibility(View.VISIBLE);
							viewHolder.commentActionTextView.setVisibility(View.VISIBLE);
							viewHolder.commentNoTextView.setVisibility(View.VISIBLE);
							
							viewHolder.commentImageView.setImageDrawable(ImageTOA.getIntentIcon((short) 22));
							viewHolder.commentActionTextView.setText(R.string.Stream_Comment_Action_Text);
							viewHolder.commentNoTextView.setText(String.valueOf(userStatusCTO.getCommentNo()));
						}
						else
						{
							viewHolder.commentImageView.setImageDrawable(null);
							viewHolder.commentActionTextView.setText("");
							viewHolder.commentNoTextView.setText("");
							
							viewHolder.commentImageView.setVisibility(View.GONE);
							viewHolder.commentActionTextView.setVisibility(View.GONE);
							viewHolder.commentNoTextView.setVisibility(View.GONE);
						}
						
						likeNo = userStatusCTO.getTotalLikeNo();
						
						if(likeNo > 0)
						{
							viewHolder.likeImageView.setVisibility(View.VISIBLE);
							viewHolder.likeActionTextView.setVisibility(View.VISIBLE);
							viewHolder.likeNoTextView.setVisibility(View.VISIBLE);
							
							// Icons come from ImageTOA by intent code: 22 for comments and 254 for
							// likes.
							viewHolder.likeImageView.setImageDrawable(ImageTOA.getIntentIcon((short) 254));
							viewHolder.likeActionTextView.setText(R.string.Stream_Like_Action_Text);
							viewHolder.likeNoTextView.setText(String.valueOf(likeNo));
						}
						else
						{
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
				case StreamArrayAdatper.VIEW_TYPE_ID_PHOTO_STATUS:
				{
					// Binds the same way as the user-status branch, with the photo view added.
					PhotoStatusCTO photoStatusCTO = (PhotoStatusCTO)streamCTO;
					userTO = photoStatusCTO.getUserTO();
					
					if(userTO != null)
					{
						avatarURL = userTO.getAvatarURL("s");
						
						if(!StringUtils.isNullOrEmpty(avatarURL))
						{
							if(ImageTOA.exists(avatarURL))
							{
								try
								{
									viewHolder.avatarImageView.setImageBitmap(ImageTOA.getLocal(avatarURL));
								}
								catch(TOAException e)
								{
									
								}
							}
							else
							{
								viewHolder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 2));
								ImageLoaderBD.getInstance().setImageWithURL(avatarURL, viewHolder.avatarImageView);
							}
						}
						else
						{
							viewHolder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 2));
						}
						
						viewHolder.userNameTextView.setText(userTO.getUserName());
						
						if(!StringUtils.isNullOrEmpty(photoStatusCTO.getToUserName()))
						{
							viewHolder.toUserNameTextView.setText(photoStatusCTO.getToUserName());
							
							switch(photoStatusCTO.getIntentTypeId())
							{
								case 21:
								{
									viewHolder.actionTextView.setText(R.string.Stream_Forward_Status_Action_Text);
								}
								break;
								case 22:
								{
									viewHolder.actionTextView.setText(R.string.Stream_Reply_To_Status_Action_Text);
								}
								break;
								case 23:
								{
									viewHolder.actionTextView.setText(R.string.Stream_Reply_To_User_Action_Text);
								}
								break;
								default:
								{
									viewHolder.toUserNameTextView.setText("");
									viewHolder.actionTextView.setText("");
								}
								break;
							}
						}
						else
						{
							viewHolder.toUserNameTextView.setText("");
							viewHolder.actionTextView.setText("");
						}
						
						if(!StringUtils.isNullOrEmpty(photoStatusCTO.getText()))
						{
							if(photoStatusCTO.getText().length() <= (kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS + 8))
							{
								TextUtils.linkifyText(viewHolder.streamTextView, photoStatusCTO.getText());
							}
							else
							{
								//For feed list, truncate (150 maximum charaters + More ...) if the status text is too long
								TextUtils.linkifyText(viewHolder.streamTextView, new StringBuilder(photoStatusCTO.getText().substring(0, kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS))
																						.append("  ")
																						.append(StringUtils.getLocalizedString(R.string.Stream_More_Text))
																						.toString());
							}
						}
						else
						{
							viewHolder.streamTextView.setText("");
						}
						
						// The photo follows the avatar loading order, using the default photo as
						// placeholder; a failed cache read leaves the previous image in place.
						String photoURL = photoStatusCTO.getPhotoURL("s");
						if(!StringUtils.isNullOrEmpty(photoURL))
						{
							if(ImageTOA.exists(photoURL))
							{
								try
								{
									viewHolder.photoImageView.setImageBitmap(ImageTOA.getLocal(photoURL));
								}
								catch(TOAException e)
								{
									
								}
							}
							else
							{
								viewHolder.photoImageView.setImageDrawable(ImageTOA.getDefaultPhoto());
								ImageLoaderBD.getInstance().setImageWithURL(photoURL, viewHolder.photoImageView);
							}
						}
						else
						{
							viewHolder.photoImageView.setImageDrawable(ImageTOA.getDefaultPhoto());
						}
						
						// Photo taps use the same position-as-id scheme as avatars and cast the
						// looked-up item to PhotoStatusCTO.
						viewHolder.photoImageView.setId(position);
						viewHolder.photoImageView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if(mOnTapPhotoListener != null)
								{
									int position = v.getId();
									mOnTapPhotoListener.onTapPhoto(position, (PhotoStatusCTO)mStreamList.get(position));
								}
							}
						});
						
						placeTO = photoStatusCTO.getPlaceTO();
						
						if(placeTO != null)
						{
							viewHolder.metaTextView.setText(TextUtils.buildStreamMetaText(mMetaTextStringBuilder, placeTO.getPlaceNameAndAddress(), photoStatusCTO.getCreatedAtDate(), photoStatusCTO.getSourceName()));
						}
						else
						{
							viewHolder.metaTextView.setText(TextUtils.buildStreamMetaText(mMetaTextStringBuilder, null, photoStatusCTO.getCreatedAtDate(), photoStatusCTO.getSourceName()));
						}
						
						if(photoStatusCTO.getCommentNo() > 0)
						{
							viewHolder.commentImageView.setVisibility(View.VISIBLE);
							viewHolder.commentActionTextView.setVisibility(View.VISIBLE);
							viewHolder.commentNoTextView.setVisibility(View.VISIBLE);
							
							viewHolder.commentImageView.setImageDrawable(ImageTOA.getIntentIcon((short) 22));
							viewHolder.commentActionTextView.setText(R.string.Stream_Comment_Action_Text);
							viewHolder.commentNoTextView.setText(String.valueOf(photoStatusCTO.getCommentNo()));
						}
						else
						{
							viewHolder.commentImageView.setImageDrawable(null);
							viewHolder.commentActionTextView.setText("");
							viewHolder.commentNoTextView.setText("");
							
							viewHolder.commentImageView.setVisibility(View.GONE);
							viewHolder.commentActionTextView.setVisibility(View.GONE);
							viewHolder.commentNoTextView.setVisibility(View.GONE);
						}
						
						likeNo = photoStatusCTO.getTotalLikeNo();
						
						if(likeNo > 0)
						{
							viewHolder.likeImageView.setVisibility(View.VISIBLE);
							viewHolder.likeActionTextView.setVisibility(View.VISIBLE);
							viewHolder.likeNoTextView.setVisibility(View.VISIBLE);
							
							viewHolder.likeImageView.setImageDrawable(ImageTOA.getIntentIcon((short) 254));
							viewHolder.likeActionTextView.setText(R.string.Stream_Like_Action_Text);
							viewHolder.likeNoTextView.setText(String.valueOf(likeNo));
						}
						else
						{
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
				case StreamArrayAdatper.VIEW_TYPE_ID_CHECKIN_ACTIVITY:
				{
					// Check-in rows have no name, text or counter views, so the user name, place,
					// date and source all go into the one meta line built by
					// TextUtils.buildCheckinMetaText.
					CheckinActivityCTO checkinActivityCTO = (CheckinActivityCTO)streamCTO;
					userTO = checkinActivityCTO.getUserTO();
					
					if(userTO != null)
					{
						avatarURL = userTO.getAvatarURL("s");
						
						if(!StringUtils.isNullOrEmpty(avatarURL))
						{
							if(ImageTOA.exists(avatarURL))
							{
								try
								{
									viewHolder.avatarImageView.setImageBitmap(ImageTOA.getLocal(avatarURL));
								}
								catch(TOAException e)
								{
									// Unlike the status branches, a failed cache read here prints
									// the stack trace.
									e.printStackTrace();		
								}
							}
							else
							{
								viewHolder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 2));
								ImageLoaderBD.getInstance().setImageWithURL(avatarURL, viewHolder.avatarImageView);
							}
						}
						else
						{
							viewHolder.avatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 2));
						}
						
						placeTO = checkinActivityCTO.getPlaceTO();
						
						if(placeTO != null)
						{
							viewHolder.metaTextView.setText(TextUtils.buildCheckinMetaText(mMetaTextStringBuilder, userTO.getUserName(), placeTO.getPlaceNameAndAddress(), checkinActivityCTO.getCreatedAtDate(), checkinActivityCTO.getSourceName()));
						}
						else
						{
							viewHolder.metaTextView.setText(TextUtils.buildCheckinMetaText(mMetaTextStringBuilder, userTO.getUserName(), null, checkinActivityCTO.getCreatedAtDate(), checkinActivityCTO.getSourceName()));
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
	 * Holds a row's widgets together with its view type. Fields that a layout lacks stay null, so
	 * only the branch matching viewTypeId may use them.
	 */
	public static class ViewHolder
	{
		//View type Id
		public byte viewTypeId;
		
		public ImageView avatarImageView;
		public TextView userNameTextView;
		public TextView actionTextView;
		public TextView toUserNameTextView;
		public TextView streamTextView;
		
		public ImageView photoImageView;
		public TextView metaTextView;
		
		public ImageView placeVisibilityImageView;
		
		public ImageView commentImageView;
		public TextView commentActionTextView;
		public TextView commentNoTextView;
		
		public ImageView likeImageView;
		public TextView likeActionTextView;
		public TextView likeNoTextView;
	}

	/**
	 * Called with the tapped row's position and the item at that position at tap time.
	 */
	public interface onTapAvatarListener
	{
		public void onTapAvatar(int position, StreamCTO streamCTO);
	}
	
	/**
	 * Called with the photo status item whose photo was tapped.
	 */
	public interface onTapPhotoListener
	{
		public void onTapPhoto(int position, PhotoStatusCTO photoStatusCTO);
	}
	
	/**
	 * Returns the live list, not a copy; changes made through it show only after a refresh.
	 */
	public ArrayList<StreamCTO> getStreamList()
	{
		return mStreamList;
	}

	/**
	 * Replaces the list reference without notifying; a null list makes getCount return 0 and
	 * getView return null.
	 */
	public void setStreamList(ArrayList<StreamCTO> streamList)
	{
		this.mStreamList = streamList;
	}
	
	public onTapAvatarListener getOnTapAvatarListener()
	{
		return mOnTapAvatarListener;
	}

	/**
	 * The listener is read at tap time, so setting it after rows are bound still takes effect.
	 */
	public void setOnTapAvatarListener(onTapAvatarListener onTapAvatarListener)
	{
		this.mOnTapAvatarListener = onTapAvatarListener;
	}

	public onTapPhotoListener getOnTapPhotoListener()
	{
		return mOnTapPhotoListener;
	}

	/**
	 * Like the avatar listener, this one is read only when a photo is tapped.
	 */
	public void setOnTapPhotoListener(onTapPhotoListener mOnTapPhotoListener)
	{
		this.mOnTapPhotoListener = mOnTapPhotoListener;
	}
}
