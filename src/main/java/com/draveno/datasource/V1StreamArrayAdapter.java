/*
 * Backs a list view with stream items, binding each one to a row inflated from the layout id given
 * at construction. refresh replaces or extends the backing list and notifies observers. getView
 * reuses recycled rows through a ViewHolder kept as the view tag and fills in the user name, the
 * linkified text and the meta text. Avatar and photo thumbnails come from the local image store
 * through ImageTOA; when an image is not stored yet, a default drawable is shown and the URL and
 * target view go to ImageLoaderBD. One StringBuilder is shared by all rows for building meta text.
 */
package com.draveno.datasource;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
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
import com.draveno.to.UserTO;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.StringUtils;
import com.draveno.util.TextUtils;

import java.util.ArrayList;

public class V1StreamArrayAdapter extends BaseAdapter {
	
	private static final String TAG = "com.foobar.widget.StreamArrayAdatperV1";

	/**
	 * Modes for refresh; any value other than 1 or 2 takes the replace path, not only 0.
	 */
	public static final int REFRESH_MODE_REPLACE = 0;
	public static final int REFRESH_MODE_ADD_TO_TOP = 1;
	public static final int REFRESH_MODE_ADD_TO_BOTTOM = 2;
	
	protected LayoutInflater mInflater;
	
	protected ArrayList<StreamCTO> mStreamList;
	
	/**
	 * Reused on every getView call and passed to TextUtils.buildStreamMetaText, so rows do not
	 * each allocate their own builder.
	 */
	protected StringBuilder mMetaTextStringBuilder;
	
	private Context mContext;
	
	private int mViewLayoutResourceId;
	
	public V1StreamArrayAdapter(Context context, int viewLayoutResourceId){
		mStreamList = new ArrayList<StreamCTO>();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mMetaTextStringBuilder = new StringBuilder();
		mViewLayoutResourceId = viewLayoutResourceId;
	}
	
	/**
	 * Add-to-top inserts the new items before the existing ones and keeps their order, e.g.
	 * existing [c,d] plus [a,b] gives [a,b,c,d]; add-to-bottom appends. Replace keeps the passed
	 * list object itself, so later add modes modify the caller's list.
	 */
	public void refresh(ArrayList<StreamCTO> streamList, int refreshMode){

		switch(refreshMode){
		case REFRESH_MODE_ADD_TO_TOP: 
			this.mStreamList.addAll(0, streamList);
			break;
		case REFRESH_MODE_ADD_TO_BOTTOM: 
			this.mStreamList.addAll(streamList);
			break;
		default:
			this.mStreamList = streamList;
			break;
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mStreamList.size();
	}

	@Override
	public Object getItem(int position) {
		return mStreamList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an item's id changes when items are inserted at the
		// top.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// Only fresh rows look up their child views; recycled rows already carry the holder in
		// their tag, which the cast below relies on.
		if (convertView == null){
			view = mInflater.inflate(mViewLayoutResourceId, parent, false);
			
			ViewHolder holder = new ViewHolder();
			holder.userTextView = (TextView) view.findViewById(R.id.stream_user_text);
			holder.streamTextView = (TextView) view.findViewById(R.id.stream_text);
			holder.avatarImageView = (ImageView) view.findViewById(R.id.user_avatar);
			holder.metaTextView = (TextView) view.findViewById(R.id.stream_meta_text);
			holder.photoImageView = (ImageView) view.findViewById(R.id.stream_photo);
			view.setTag(holder);	
		}
		
		final ViewHolder holder = (ViewHolder) view.getTag();
		
		final StreamCTO stream = mStreamList.get(position);
		
		final UserTO user = stream.getUserTO();
		String url = null;
		
		if (user != null){
			holder.userTextView.setText(stream.getUserTO().getUserName());
		}

		TextUtils.linkifyText(holder.streamTextView, stream.getText());
		
		holder.metaTextView.setText( 
				TextUtils.buildStreamMetaText(mMetaTextStringBuilder, stream.getCreatedAtDate(), stream.getSourceName()) );
		
		// Hidden first so that a recycled row that showed a photo does not keep it for another
		// item; only the photo branch below makes it visible again.
		holder.photoImageView.setVisibility(View.GONE);
		try{
			if (user != null){
				// -------------------------------------------------------------------
				// For now, get only thumbnail size avatar
				url = user.getAvatarURL("t");
			}
				
			if (!StringUtils.isNullOrEmpty(url)) {

				// A stored copy is shown straight away; otherwise the default avatar stays until
				// ImageLoaderBD sets the image on this view.
				if (ImageTOA.exists(url)) {
					Bitmap bitmap = ImageTOA.getLocal(url);
					holder.avatarImageView.setImageBitmap(bitmap);
				} else {
					holder.avatarImageView.setImageResource(R.drawable.default_avatar);
					// Trigger loading to local device
					ImageLoaderBD.getInstance().setImageWithURL(url, holder.avatarImageView);
				}

			}

			// Finally the photo
			if (2 == stream.getStreamTypeId()){

				// -------------------------------------------------------------------
				// For now, get only thumbnail size photo
				url = ((PhotoStatusCTO)stream).getPhotoURL("t");
				
				// Reached only when getStreamTypeId() is 2, where the stream is cast to
				// PhotoStatusCTO; a non-empty photo URL makes the view visible whether the bitmap
				// is local or still the default placeholder.
				if (!StringUtils.isNullOrEmpty(url)) {

					if (ImageTOA.exists(url)) {
						
						Bitmap bitmap = ImageTOA.getLocal(url);
						holder.photoImageView.setImageBitmap(bitmap);
						holder.photoImageView.setVisibility(View.VISIBLE);
					} else {
						
						holder.photoImageView.setImageResource(R.drawable.default_photo);						
						holder.photoImageView.setVisibility(View.VISIBLE);
						// Trigger loading to local device
						ImageLoaderBD.getInstance().setImageWithURL(url, holder.photoImageView);
					}

				}
			}
		} catch (TOAException te){
			// A TOAException from any image step is only logged, so the row is still returned with
			// the text and images set before it.
			Log.e(TAG, "getView get TOAException: " + te.getMessage(), te);
		}
		
		return view;
		
	}
	
	
	public static class ViewHolder {
		public TextView userTextView;
		public TextView streamTextView;
		
		public TextView metaTextView;
		
		public ImageView avatarImageView;
		public ImageView photoImageView;
		
		public boolean isAvatarLocal;
		public boolean isPhotoLocal;
		
	}

}
