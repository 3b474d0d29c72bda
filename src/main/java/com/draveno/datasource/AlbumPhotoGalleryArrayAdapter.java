package com.draveno.datasource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.draveno.R;
import com.draveno.bd.ImageLoaderBD;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.StringUtils;
import com.draveno.wao.WAOUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Album photo array adapter
 * 
 */
public class AlbumPhotoGalleryArrayAdapter extends BaseAdapter {
	private final static String TAG = "com.foobar.datasource.AlbumPhotoGalleryArrayAdapter";
	
    /**
     * Zero stands for items without a known view type. getViewByTypeId inflates nothing for zero,
     * so getView returns null for such rows.
     */
    public static final byte VIEW_TYPE_ID_PHOTO_STATUS = 1;

    /**
     * Context
     */
    private Context mContext;

    /**
     * Data source list
     */
    protected ArrayList<StreamCTO> mStreamList = new ArrayList<StreamCTO>();

    /**
     * Layout resource id
     */
    private int mPhotoStatusLayoutResourceId;
    private int mGalleryItemBackgroundResId;
    
    private Drawable mGalleryItemBackgroundDrawable;

    /**
     * LayoutInflater
     */
    protected LayoutInflater mInflater;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context
	 * @param viewPhotoLayoutResourceId
	 *            Layout resource id
	 */
    public AlbumPhotoGalleryArrayAdapter(Context context, int viewPhotoLayoutResourceId) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);

        this.mPhotoStatusLayoutResourceId = viewPhotoLayoutResourceId;
        // Loaded once; every item view this adapter inflates gets its own copy as background.
        mGalleryItemBackgroundDrawable = context.getResources().getDrawable(R.drawable.gallery_selector);
    }
    
    /**
     * Refresh stream list
     * 
     * @param streamList
     *            DataSource
     * @param refreshMode
     *            Refresh mode: 0 reset, 1 prepend, 2 append
     */
    public void refresh(ArrayList<StreamCTO> streamList, int refreshMode) {
        // A null or empty input changes nothing and sends no notification, so a reset with an
        // empty list keeps the old items.
        if (streamList != null && !streamList.isEmpty()) {
            switch (refreshMode) {
                case 0: // reset
                    mStreamList.clear();
                    mStreamList.addAll(streamList);
                    break;

                case 1: // prepend
                    // Inserting at index 0 puts the incoming items, in their own order, ahead of
                    // the existing ones.
                    mStreamList.addAll(0, streamList);
                    break;

                case 2: // append
                    mStreamList.addAll(streamList);
                    break;

                // An unknown mode leaves the list unchanged but still notifies observers.
                default:
                    break;
            }

            this.notifyDataSetChanged();
        }
    }

   /**
    * Refresh stream list
    * 
    * @param streamList
    *            DataSource
    * @param refreshMode
    *            Refresh mode: 0 reset, 1 prepend, 2 append
    * @param ratio
    *            The limitation ratio. If positive, the list is trimmed
    *            after prepending or appending.
    */
    public void refresh(ArrayList<StreamCTO> streamList, int refreshMode, float ratio) {
        if (streamList != null && !streamList.isEmpty() && mStreamList != null) {
            switch (refreshMode) {
            case 0: // reset
                mStreamList.clear();
                mStreamList.addAll(streamList);
                break;

            case 1: // prepend
                mStreamList.addAll(0, streamList);
                
                // A ratio of zero or less skips trimming. Prepend passes cleanup mode 2 and append
                // passes mode 1 to DataSourceUtils.
                if (ratio > 0.0f) {
                    this.cleanupList(ratio, 2);
                }
            	break;

            case 2: // append
            	mStreamList.addAll(streamList);
            	
                if (ratio > 0.0f) {
                    this.cleanupList(ratio, 1);
                }
            	break;

            default:
                break;
            }

            this.notifyDataSetChanged();
        }
    }

    /**
     * Refresh without change list
     */
    public void refresh() {
        // An empty list sends no change notification.
        if (mStreamList != null && !mStreamList.isEmpty()) {
            this.notifyDataSetChanged();
        }
    }
    
    /**
     * Cleanup list
     */
    public void cleanup() {
        // Sends no notification. Since refresh() skips empty lists, a caller that needs the views
        // updated must notify them itself.
        if (mStreamList != null) {
            mStreamList.clear();
        }
    }
    
    public void cleanupList(float ratio, int cleanupMode) {
        DataSourceUtils.cleanupList(mStreamList, ratio, cleanupMode);
    }
    
    public void cleanupList(List<?> streamList, int fromIndex, int endIndex) {
        DataSourceUtils.cleanupList(mStreamList, fromIndex, endIndex);
    }

    /**
     * Tell adapter is empty or not
     * 
     * @return true if empty, false otherwise
     */
    public boolean isEmpty() {
        return (mStreamList == null || mStreamList.isEmpty()) ? true : false;
    }

    /**
     * Get the number of list
     * 
     * @return number
     */
    public int getCount() {
        return mStreamList != null ? mStreamList.size() : 0;
    }

    /**
     * Get an item of list
     * 
     * @param position
     *            Position of the item
     * @return item object
     */
    public Object getItem(int position) {
        if (mStreamList == null || mStreamList.isEmpty() || position < 0 || position >= mStreamList.size()) {
            return null;
        }

        return mStreamList.get(position);
    }

    /**
     * Get a item id of list
     * 
     * @param position
     *            Position of the item
     * @return id
     */
    public long getItemId(int position) {
        // The id is the position, so an item's id changes when items are prepended or removed.
        return position;
    }

    /**
     * Get view through position
     * 
     * @param position
     *            Position of the item
     * @param convertView
     *            View
     * @param parent
     *            Parent view
     * @return View
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        byte viewTypeId = 0;

        // If the position is past the end, nothing is built and null is returned.
        if (this.mStreamList != null && position < this.mStreamList.size()) {
            StreamCTO stream = mStreamList.get(position);
            byte streamTypeId = stream.getStreamTypeId();

            if (WAOUtils.isStatus(streamTypeId)) {
                // The cast relies on every stream that WAOUtils reports as a status being a
                // UserStatusCTO.
                byte streamFormatId = ((UserStatusCTO)stream).getStreamFormatId();

                switch (streamFormatId) {
                // Format 11 is the only format with a view here; all others keep view type 0.
                case 11: // photo status
                    viewTypeId = VIEW_TYPE_ID_PHOTO_STATUS;
                    break;

                default:
                    break;
                }
            } else {
                switch (streamTypeId) {
                default:
                    break;
                }
            }

            // Reuse the convert view only if it has the same view type
            if (convertView == null) {
                view = getViewByTypeId(viewTypeId, parent);
            } else {
                view = convertView;
                // A recycled view must carry a ViewHolder tag; getViewByTypeId sets one on every
                // view it inflates.
                ViewHolder holder = (ViewHolder)convertView.getTag();

                if (holder.ViewTypeId != viewTypeId) {
                    view = getViewByTypeId(viewTypeId, parent);
                }
            }

            // Reused views are configured too, so a recycled view shows this position's photo
            // rather than its previous one.
            this.configureView(view, viewTypeId, position);
        } else {
            Log.i(TAG, "mStreamList == null or position >= mStreamList.size()" + position);
        }
        
        return view;
    }

    /**
     * Get view through view type
     * 
     * @param viewTypeId
     *            ViewTypeId
     * @param viewGroup
     *            ViewGroup
     * @return View
     */
    private View getViewByTypeId(byte viewTypeId, ViewGroup viewGroup) {
        View view = null;
        ViewHolder holder = new ViewHolder();

        switch (viewTypeId) {
        case VIEW_TYPE_ID_PHOTO_STATUS:
            view = mInflater.inflate(this.mPhotoStatusLayoutResourceId, viewGroup, false);
            view.setBackgroundDrawable(mGalleryItemBackgroundDrawable.getConstantState().newDrawable());

            holder.ViewTypeId = viewTypeId;
            // The layout passed to the constructor must contain this id, or the holder's image
            // view is null.
            holder.photoImageView = (ImageView)view.findViewById(R.id.Album_Photo_Gallery_Photo_ImageView);
            view.setTag(holder);

            break;

        default:
            break;
        }

        return view;
    }

    /**
     * Configure view properties
     * 
     * @param convertView
     *            View to configure
     * @param viewTypeId
     *            ViewTypeId
     * @param position
     *            Position
     */
    private void configureView(View convertView, byte viewTypeId, int position) {
        // A null view, as built for view type 0, stops here.
        if (convertView == null) {
            return;
        }

        if (mStreamList == null || position >= mStreamList.size() || position < 0) {
            return;
        }

        ViewHolder holder = (ViewHolder)convertView.getTag();

        switch (viewTypeId) {
        case VIEW_TYPE_ID_PHOTO_STATUS:
            // Type 1 is assigned only to format 11, and the cast assumes those items are
            // PhotoStatusCTO.
            String photoURL = ((PhotoStatusCTO)mStreamList.get(position)).getPhotoURL("s");
            
            if (!StringUtils.isNullOrEmpty(photoURL)) {
                if (ImageTOA.exists(photoURL)) {
                    try {
                        // If reading the local copy fails, the view keeps whatever image it
                        // already showed.
                        holder.photoImageView.setImageBitmap(ImageTOA.getLocal(photoURL));
                    } catch (TOAException te) {
                        // Keep the current image
                    }
                } else {
                    // The placeholder is set first so a recycled view does not show the old photo
                    // while the loader fetches the new one.
                    holder.photoImageView.setImageDrawable(ImageTOA.getDefaultPhoto());
                    ImageLoaderBD.getInstance().setImageWithURL(photoURL, holder.photoImageView);
                }
            } else {
                holder.photoImageView.setImageDrawable(ImageTOA.getDefaultPhoto());
            }
            
            break;

        default:
            break;
        }
    }

    /**
     * Get stream list
     * 
     * @return List of stream
     */
    public ArrayList<StreamCTO> getStreamList() {
        return mStreamList;
    }

    /**
     * Set stream list
     * 
     * @param streamList
     *            List of stream
     */
    public void setStreamList(ArrayList<StreamCTO> streamList) {
        // Keeps the caller's list itself, so later changes on either side are seen by both. A null
        // list makes the adapter report empty.
        this.mStreamList = streamList;
    }

    /**
     * Holder of view
     * 
     */
    public static class ViewHolder {
        /** ViewTypeId */
        private byte ViewTypeId;

        /** Photo ImageView object */
        public ImageView photoImageView;
    }
}
