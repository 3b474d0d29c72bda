/*
 * Backs a list view of stream entries, one row per StreamCTO held in mStreamList. Callers feed
 * entries through the refresh overloads, which replace, prepend or append the incoming batch, can
 * trim the opposite end through DataSourceUtils, and then notify the list view. For each position,
 * getView picks a view type from the entry's stream type and format. It reuses the recycled row
 * when that row's ViewHolder carries the same type, or inflates one through getViewByTypeId, and
 * then configureView fills the holder's views. Only status entries with format id 11 get a layout
 * here, and configureView casts those entries to PhotoStatusCTO.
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
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.to.PlaceTO;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.StringUtils;
import com.draveno.util.TextUtils;
import com.draveno.wao.WAOUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * All refresh and cleanup methods edit one list in place, and a list passed to setStreamList
 * becomes that list itself.
 */
public class AlbumPhotoListArrayAdapter extends BaseAdapter {

	private final static String TAG = "com.foobar.datasource.AlbumPhotoListArrayAdapter";

    // View type id
	public static final byte VIEW_TYPE_ID_PHOTO_STATUS = 1;
	
    // Maximum text charaters for status display
    public static final int kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS = 150;
    
    // Stream list
	protected ArrayList<StreamCTO> mStreamList = new ArrayList<StreamCTO>();
	
	// Context
	private Context mContext;
	
	// List inflater
	protected LayoutInflater mInflater;
	
	/**
	 * Scratch builder passed to TextUtils.buildStreamMetaText for every bound row, so one instance
	 * is reused rather than allocated per row.
	 */
	protected StringBuilder mMetaTextStringBuilder;
	
	/**
	 * Layout inflated for photo status rows; whatever the caller passes must contain the
	 * Album_Photo_List view ids looked up in getViewByTypeId.
	 */
	private int mPhotoStatusLayoutResourceId;
	
	public AlbumPhotoListArrayAdapter(Context context, int viewLayoutResourceId) {
		super();
		
		mContext = context;
		
		// The inflater is built once here and reused for every new row.
		mInflater = LayoutInflater.from(mContext);

        mMetaTextStringBuilder = new StringBuilder();
		
		mPhotoStatusLayoutResourceId = viewLayoutResourceId;
	}
	
    /**
     * Merges an incoming batch into mStreamList by refreshMode: REPLACE swaps the contents,
     * ADD_TO_TOP inserts the batch ahead of the existing entries in its own order, and
     * ADD_TO_BOTTOM appends it. An unrecognized mode changes nothing but still notifies.
     */
    public void refresh(ArrayList<StreamCTO> list, int refreshMode) {

        // A null or empty batch returns before notifying, so REPLACE with an empty list cannot
        // clear the adapter; cleanup() is what empties it.
        if (list == null || list.isEmpty()) {
            return;
        }
        
        switch (refreshMode) {
        case DataSourceConstants.REFRESH_MODE_REPLACE:
            mStreamList.clear();
            mStreamList.addAll(list);
            break;
        case DataSourceConstants.REFRESH_MODE_ADD_TO_TOP:
            mStreamList.addAll(0, list);
            break;
        case DataSourceConstants.REFRESH_MODE_ADD_TO_BOTTOM:
            mStreamList.addAll(list);
            break;
        }
        
        notifyDataSetChanged();
    }
    
    /**
     * Does the same merge as the two-argument refresh, then trims the end opposite to where the
     * batch went. The ratio applies to the merged size: 20 entries plus 10 prepended at ratio 0.5
     * gives 30, and round(15) = 15 entries are cut from the bottom. A ratio of 0 or less skips
     * trimming, and REPLACE never trims.
     */
    public void refresh(ArrayList<StreamCTO> list, int refreshMode, float removalRatio) {
        if (list == null || list.isEmpty() || mStreamList == null) {
            return;
        }
        
        switch (refreshMode) {
        case DataSourceConstants.REFRESH_MODE_REPLACE:
            mStreamList.clear();
            mStreamList.addAll(list);
            break;
        case DataSourceConstants.REFRESH_MODE_ADD_TO_TOP:
            mStreamList.addAll(0, list);
            if (removalRatio > 0) {
                cleanupList(removalRatio, DataSourceConstants.CLEANUP_LIST_MODE_REMOVE_BOTTOM);
            }
            break;
        case DataSourceConstants.REFRESH_MODE_ADD_TO_BOTTOM:
            mStreamList.addAll(list);
            if (removalRatio > 0) {
                cleanupList(removalRatio, DataSourceConstants.CLEANUP_LIST_MODE_REMOVE_TOP);
            }
            break;
        }
        
        notifyDataSetChanged();
    }
	
	/**
	 * Re-notifies without changing data, but only while the list has entries, so after cleanup()
	 * this call does not notify.
	 */
	public void refresh() {
		if (mStreamList == null || mStreamList.isEmpty()) {
			return;
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Empties the list in place and does not call notifyDataSetChanged.
	 */
	public void cleanup() {
		if(mStreamList != null){
			mStreamList.clear();
		}
	}
	
    /**
     * Trims mStreamList by ratio; DataSourceUtils does the rounding and picks the end to cut. Does
     * not notify.
     */
    public void cleanupList(float removalRatio, int cleanupMode) {
        DataSourceUtils.cleanupList(mStreamList, removalRatio, cleanupMode);
    }

    /**
     * Clears the range [startIndex, endIndex) of whatever list is passed, which need not be
     * mStreamList.
     */
    public void cleanupList(List<?> list, int startIndex, int endIndex){
    	DataSourceUtils.cleanupList(list, startIndex, endIndex);
    }
    
	/**
	 * A null list also counts as empty here.
	 */
	public boolean isEmpty() {
		return (mStreamList == null || mStreamList.isEmpty()) ? true : false;
	}

	@Override
	public int getCount() {
		return (mStreamList != null) ? mStreamList.size() : 0;
	}

	@Override
	public Object getItem(int index) {
    	// An empty list or an out-of-range index gives null rather than an exception.
    	return (mStreamList != null && !mStreamList.isEmpty() && index >= 0 && index < mStreamList.size()) ? mStreamList.get(index) : null ;
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so ids shift when entries are prepended or removed.
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
	    
	    View view = null;

	    // A null list, or an index at or past the size, yields a null row.
	    if (mStreamList == null || index >= mStreamList.size()) {
	        return view;
	    }

		// Position 0  ~ n  Stream
	    
	    StreamCTO streamCTO = mStreamList.get(index);
	    
	    byte streamTypeId = streamCTO.getStreamTypeId();



	    // Starts at 0; only the status branch below assigns a type that has a layout.
	    byte viewTypeId = 0;
	    
	    // Status stream types are cast to UserStatusCTO to read the format id that picks the row
	    // layout.
	    if (WAOUtils.isStatus(streamTypeId)) {
	        UserStatusCTO userStatusCTO = (UserStatusCTO) streamCTO;

	        byte statusStyleFormatId = userStatusCTO.getStreamFormatId();

	        switch (statusStyleFormatId) {
	            // Photo status format
	            case 11:
	                // Format 11 is the only one mapped to a layout; other formats leave viewTypeId
	                // at 0.
	                viewTypeId = VIEW_TYPE_ID_PHOTO_STATUS;


	        }
	    }
	    else {
	        switch( streamTypeId ) {

	            default:
	                break;

	        }
	    }
	    

	    
	    // A recycled row is reused only when its ViewHolder records the same view type; otherwise
	    // a fresh row is inflated, so configureView finds the fields it expects.
	    if (convertView == null) {
	        convertView = getViewByTypeId(viewTypeId, parent);
	    }
	    else{
	        ViewHolder holder = (ViewHolder)convertView.getTag();
	        
            if (holder.ViewTypeId != viewTypeId) {

                convertView = getViewByTypeId(viewTypeId, parent);
            }
	    }
	    
        // Set the data in the views
        configureView(convertView, viewTypeId, index);

        view = convertView;
	    
		return view;
	}

    /**
     * Inflates the layout for a view type without attaching it to the parent, and caches its child
     * views in a ViewHolder stored as the row's tag, so binding needs no repeated findViewById.
     * The holder's ViewTypeId is what getView compares when deciding whether a recycled row fits.
     * A type with no case returns null.
     */
    private View getViewByTypeId(byte viewTypeId, ViewGroup parent) {
        View view = null;
        
        ViewHolder viewHolder = new ViewHolder();

        switch (viewTypeId) {
            case VIEW_TYPE_ID_PHOTO_STATUS:
                // Status
                view = mInflater.inflate(mPhotoStatusLayoutResourceId,  parent, false);
                
                viewHolder.ViewTypeId = viewTypeId;
                
                viewHolder.photoImageView = (ImageView)view.findViewById(R.id.Album_Photo_List_Photo_ImageView);
                
                viewHolder.streamTextView = (TextView)view.findViewById(R.id.Album_Photo_List_Text_TextView);
                
                viewHolder.metaTextView = (TextView)view.findViewById(R.id.Album_Photo_List_Meta_Text_TextView);
                
                viewHolder.commentImageView = (ImageView)view.findViewById(R.id.Album_Photo_List_Comment_Icon_ImageView);
                viewHolder.commentActionTextView = (TextView)view.findViewById(R.id.Album_Photo_List_Comment_Action_TextView);
                viewHolder.commentNoTextView = (TextView)view.findViewById(R.id.Album_Photo_List_Comment_No_TextView);
                
                viewHolder.likeImageView = (ImageView)view.findViewById(R.id.Album_Photo_List_Like_Icon_ImageView);
                viewHolder.likeActionTextView = (TextView)view.findViewById(R.id.Album_Photo_List_Like_Action_TextView);
                viewHolder.likeNoTextView = (TextView)view.findViewById(R.id.Album_Photo_List_Like_No_TextView);
                
                view.setTag(viewHolder);

                break;

        }
        return view;
    }
    
	/**
	 * Fills a row's holder from the entry at index. For the photo type the entry is cast to
	 * PhotoStatusCTO, so any entry mapped to VIEW_TYPE_ID_PHOTO_STATUS must be of that class. The
	 * text, meta, comment and like views are set on both sides of each check, so a recycled row
	 * does not keep old values there.
	 */
	private void configureView(View view, byte viewTypeId, int index) {
		if (view == null || mStreamList == null) return;
		
		if (mStreamList != null && ((index >= mStreamList.size()) || (index < 0))) return;
		    
		ViewHolder holder = (ViewHolder)view.getTag();
		
		switch(viewTypeId) {

            case VIEW_TYPE_ID_PHOTO_STATUS:
                
                PhotoStatusCTO photoStatusCTO = (PhotoStatusCTO) mStreamList.get(index);

                // Binding runs only when the entry has a user.
                if (photoStatusCTO.getUserTO() != null) {

                    // Photo
                    String photoURL = photoStatusCTO.getPhotoURL("s");
                    
                    if (!StringUtils.isNullOrEmpty(photoURL)) {
                        // A locally stored image is shown at once. Otherwise the default photo
                        // goes in as a placeholder before the loader gets the URL and view, so a
                        // recycled row does not show the previous entry's photo in the meantime.
                        if (ImageTOA.exists(photoURL)) {

                            // If reading the local image throws, the exception is dropped and the
                            // image view keeps whatever it already showed.
                            try {
                                holder.photoImageView.setImageBitmap(ImageTOA.getLocal(photoURL));
                            }
                            catch (TOAException e) {
                                
                            }
                        }
                        else {

                            holder.photoImageView.setImageDrawable(ImageTOA.getDefaultPhoto());
                            
                            ImageLoaderBD.getInstance().setImageWithURL(photoURL, holder.photoImageView);
                        }
                    }
                    else {
                        // With no URL, the default photo is shown.
                        holder.photoImageView.setImageDrawable(ImageTOA.getDefaultPhoto());
                    }
 
                    // Status text
                    if (!StringUtils.isNullOrEmpty(photoStatusCTO.getText())) {
                        
                        // Text of up to 158 characters is shown whole. Longer text is cut to the
                        // first kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS (150) characters plus the
                        // localized more text. For example, a 155-character status shows in full,
                        // while a 200-character one shows characters 0 to 149 followed by the more
                        // text.
                        if (photoStatusCTO.getText().length() <= 158) {
                            TextUtils.linkifyText(holder.streamTextView, photoStatusCTO.getText());
                        }
                        else {

                            TextUtils.linkifyText(holder.streamTextView, photoStatusCTO.getText().substring(0, kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS) + StringUtils.getLocalizedString(R.string.Stream_More_Text) );
                        }
                    }
                    else {
                        // Empty text clears the view so a recycled row loses the previous status.
                        holder.streamTextView.setText("");
                    }

                    // Meta text
                    PlaceTO placeTO = photoStatusCTO.getPlaceTO();

                    // The place name and address go into the meta text only when a place is
                    // attached; otherwise null is passed for that part, along with the creation
                    // date and source name.
                    if (placeTO != null) {

                        holder.metaTextView.setText(TextUtils.buildStreamMetaText(mMetaTextStringBuilder, placeTO.getPlaceNameAndAddress(), photoStatusCTO.getCreatedAtDate(), photoStatusCTO.getSourceName()));
                    }
                    else {

                        holder.metaTextView.setText(TextUtils.buildStreamMetaText(mMetaTextStringBuilder, null, photoStatusCTO.getCreatedAtDate(), photoStatusCTO.getSourceName()));
                    }
                    
                    // Show total comment No. if there are any comments
                    if (photoStatusCTO.getCommentNo() > 0) {
                        
                        // A comment count above zero shows the icon, action label and count; zero
                        // or less clears and hides all three.
                        holder.commentImageView.setVisibility(View.VISIBLE);
                        holder.commentActionTextView.setVisibility(View.VISIBLE);
                        holder.commentNoTextView.setVisibility(View.VISIBLE);
                        
                        holder.commentImageView.setImageDrawable(ImageTOA.getIntentIcon((short) 22));
                        holder.commentActionTextView.setText(R.string.Stream_Comment_Action_Text);
                        holder.commentNoTextView.setText(String.valueOf(photoStatusCTO.getCommentNo()));
                    }
                    else {

                        holder.commentImageView.setImageDrawable(null);
                        holder.commentActionTextView.setText("");
                        holder.commentNoTextView.setText("");
                        holder.commentImageView.setVisibility(View.GONE);
                        holder.commentActionTextView.setVisibility(View.GONE);
                        holder.commentNoTextView.setVisibility(View.GONE);
                    }
                    
                    // Likes follow the same show-or-hide rule as comments, keyed on
                    // getTotalLikeNo.
                    int likeNo = photoStatusCTO.getTotalLikeNo();
                    if (likeNo > 0) {

                        holder.likeImageView.setVisibility(View.VISIBLE);
                        holder.likeActionTextView.setVisibility(View.VISIBLE);
                        holder.likeNoTextView.setVisibility(View.VISIBLE);
                        
                        holder.likeImageView.setImageDrawable(ImageTOA.getIntentIcon((short) 254));
                        holder.likeActionTextView.setText(R.string.Stream_Like_Action_Text);
                        holder.likeNoTextView.setText(String.valueOf(likeNo));
                    }
                    else {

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

	}
	
    /**
     * Returns the adapter's own list, not a copy, and the list view is not notified of changes
     * made through it.
     */
    public ArrayList<StreamCTO> getStreamList() {
        return mStreamList;
    }

    /**
     * Replaces the list reference without notifying. getCount, getItem, isEmpty and getView treat
     * a null list as empty.
     */
    public void setStreamList(ArrayList<StreamCTO> streamList) {
        this.mStreamList = streamList;
    }



	/**
     * View Holder
	 */
	public static class ViewHolder {
	    
	    /**
	     * The layout type this holder was built for; getView compares it to decide whether a row
	     * can be reused.
	     */
	    private byte ViewTypeId;
	    

	    /**
	     * Child views are found once in getViewByTypeId and reused on every bind of the row.
	     */
	    public ImageView photoImageView;
	    
	    public TextView streamTextView;

	    public TextView metaTextView;

        public ImageView commentImageView;
      
        public TextView commentActionTextView;
      
        public TextView commentNoTextView;
      
        public ImageView likeImageView;
      
        public TextView likeActionTextView;
      
        public TextView likeNoTextView;
	}

}
