/*
 * Builds and fills the popup view shown for a place on the map. getView takes a PlaceTO and either
 * inflates a fresh layout through getViewByTypeId or reuses a recycled view whose ViewHolder tag
 * has the same type. configureView then writes the place's name, address and distance from the
 * stored current place into the holder's views. The place passed to getView stays in mPlaceTO, so
 * the tap listeners, which receive this object rather than the place, can read it back with
 * getPlaceTO. Listeners must be set before a view is inflated, because click handlers are attached
 * only at inflation time.
 */
package com.draveno.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.to.PlaceTO;

public class PlaceOverlayPopupView {
	private final static String TAG = "com.foobar.map.PlaceOverlayPopupView";
	
	public final static int kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS = 50;
	// corresponding to the layout resource id
	public final static byte VIEW_TYPE_ID_PLACE = 1; 
	
	private Context mContext;
	/**
	 * Layout inflated for every new popup; it must contain every view looked up by the R.id
	 * constants in getViewByTypeId.
	 */
	private int mPlaceLayoutResourceId;
	protected LayoutInflater mInflater;
	protected StringBuilder mMetaTextStringBuilder;
	
	/**
	 * Reference point for the distance label, read from preferences in the constructor and read
	 * again in configureView while it is still null.
	 */
	private PlaceTO mCurrentPlaceTO;
	/**
	 * Place last given to getView, or set through setPlaceTO; configureView reads it rather than
	 * taking a parameter.
	 */
	protected PlaceTO mPlaceTO;
	
	private int mPlaceOverlayTypeId;
	
	private onTapPopupRightCalloutListener mOnTapPopupRightCalloutListener;
	private onTapPopupTextAreaListener mOnTapPopupTextAreaListener;
	
	/**
	 * Caches the child views of one inflated popup and is stored as that view's tag, so reuse
	 * skips findViewById; ViewTypeId tells getView which layout a recycled view came from.
	 */
	static public class ViewHolder {
		private byte ViewTypeId;
		// Place section
		public TextView placeNameTextView;
		public TextView placeAddressTextView;
		public TextView distanceTextView;		// the distance between the current location to the place of the status
		
		public ImageButton rightCalloutImageButton;
		public LinearLayout textAreaLinearLayout;
	}
	
    public interface onTapPopupRightCalloutListener {
        public abstract void onTapRightCallout(PlaceOverlayPopupView v);
    }

    public interface onTapPopupTextAreaListener {
        public abstract void onTapTextArea(PlaceOverlayPopupView v);
    }	

	
	public PlaceOverlayPopupView(Context context, int placeLayoutResourceId ) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mMetaTextStringBuilder = new StringBuilder();
		mPlaceLayoutResourceId = placeLayoutResourceId;
		
		mCurrentPlaceTO = PlaceTO.getPlaceFromPreference();
	}

	/**
	 * Returns null for a null place and then leaves mPlaceTO unchanged. A recycled convertView is
	 * kept only when its holder's type matches; since the type here is always VIEW_TYPE_ID_PLACE,
	 * a view built by this class is reused and just refilled.
	 */
	public View getView(final PlaceTO aPlaceTO, View convertView ) {

		View view = null;

		if (aPlaceTO == null) {
			view = null;
		}
		else {
			byte viewTypeId = VIEW_TYPE_ID_PLACE;
			mPlaceTO = aPlaceTO;
	
			if (convertView == null) {
				// Create a new view.
				view = getViewByTypeId(viewTypeId);
			}
			else {
	
				// Use the previous view and update it's data. But first 
				// check whether it's a view of the same meta type. If not
				// create a new view based on the type.
				view = convertView;
				// convertView must carry a ViewHolder tag, as set by getViewByTypeId.
				ViewHolder holder = (ViewHolder) convertView.getTag();
				if (holder.ViewTypeId != viewTypeId) {
					// if different view type, create correct type
					view = getViewByTypeId(viewTypeId);
                }
            }
	
			configureView(view, viewTypeId);
		}

		return (view);
	}

	/**
	 * Inflates the layout without attaching it to a parent, looks up its child views once and
	 * stores them in a new ViewHolder set as the view's tag. The listeners are checked now, not at
	 * click time: a listener set after this call is never attached to this view, while replacing
	 * an already non-null listener takes effect because the handlers read the field when clicked.
	 */
	private View getViewByTypeId(byte viewTypeId) {

		View view = null;
		ViewHolder holder = new ViewHolder();

		switch (viewTypeId) {
		case VIEW_TYPE_ID_PLACE:	
			view = mInflater.inflate(mPlaceLayoutResourceId, null, false);

			// Stores the handles to the views in the viewholder. 
			holder.ViewTypeId = viewTypeId; 
			
			holder.placeNameTextView = (TextView) view.findViewById(R.id.Popup_Window_Place_Name_TextView);
			holder.placeAddressTextView = (TextView) view.findViewById(R.id.Popup_Window_Place_Address_TextView);
			holder.distanceTextView = (TextView) view.findViewById(R.id.Popup_Window_Place_Distance_TextView);

			holder.textAreaLinearLayout = (LinearLayout) view.findViewById(R.id.Popup_Window_Text_Area_LinearLayout);
			if (mOnTapPopupTextAreaListener != null) {
			    holder.textAreaLinearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mOnTapPopupTextAreaListener.onTapTextArea(PlaceOverlayPopupView.this);
					}
				});
			}
			
			holder.rightCalloutImageButton = (ImageButton) view.findViewById(R.id.Popup_Window_Right_Callout_Button);
			if (mOnTapPopupRightCalloutListener != null) {
			    holder.rightCalloutImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mOnTapPopupRightCalloutListener.onTapRightCallout(PlaceOverlayPopupView.this);  
					}
				});
			}
			
			view.setTag(holder);
			
			break;
		default:
			break;
		}

		return (view);
	}

	/**
	* configures the view based on the view type id
	*
	*/
	private void configureView(View view, byte viewTypeId) {

		// Does nothing when the view or mPlaceTO is null; expects the view's tag to be the holder
		// built by getViewByTypeId.
		if (view != null && mPlaceTO != null) {
			ViewHolder holder = (ViewHolder) view.getTag();
			switch (viewTypeId) {
			case VIEW_TYPE_ID_PLACE:
				if (mPlaceTO != null) {
					holder.placeNameTextView.setText(mPlaceTO.getPlaceName());
					holder.placeAddressTextView.setText(mPlaceTO.getAddress());
					
		    		// Distance
		    		if (mCurrentPlaceTO == null) {
		    			mCurrentPlaceTO = PlaceTO.getPlaceFromPreference();
		    		}
		    		
		    		if (mCurrentPlaceTO != null) {
		    			// MapUtils.getDistanceBetween takes longitude before latitude for each
		    			// point.
		    			float distance = MapUtils.getDistanceBetween(mCurrentPlaceTO.getLongitude(), mCurrentPlaceTO.getLatitude(), mPlaceTO.getLongitude(), mPlaceTO.getLatitude());
		    			// Distances of 0.1 or less, in the units returned by getDistanceBetween,
		    			// are shown as blank; for example a place at the current place itself
		    			// gives 0 and no text.
		    			if (distance > 0.1) {
							holder.distanceTextView.setText(MapUtils.getRelativeDistance(distance));
		    			}
		    			else {
		    				holder.distanceTextView.setText("");
		    			}
		    		}
		    		else {
		    			// Blanked so that a recycled view does not keep the previous place's
		    			// distance.
		    			holder.distanceTextView.setText("");
		    		}
		    		
    			}
				break;
			default:
				break;
			}
		}
	}
	 
    // define getter and setter
	public PlaceTO getPlaceTO() {
		return mPlaceTO;
	}

	/**
	 * Changes only what getPlaceTO returns; views already configured keep their text until getView
	 * is called again.
	 */
	public void setPlaceTO(PlaceTO aPlaceTO) {
		mPlaceTO = aPlaceTO;
	}

	public onTapPopupRightCalloutListener getOnTapPopupRightCalloutListener() {
		return mOnTapPopupRightCalloutListener;
	}

	public void setOnTapPopupRightCalloutListener(
			onTapPopupRightCalloutListener mOnTapPopupRightCalloutListener) {
		this.mOnTapPopupRightCalloutListener = mOnTapPopupRightCalloutListener;
	}

	public onTapPopupTextAreaListener getOnTapPopupTextAreaListener() {
		return mOnTapPopupTextAreaListener;
	}

	public void setOnTapPopupTextAreaListener(
			onTapPopupTextAreaListener mOnTapPopupTextAreaListener) {
		this.mOnTapPopupTextAreaListener = mOnTapPopupTextAreaListener;
	}

	public int getPlaceOverlayTypeId() {
		return mPlaceOverlayTypeId;
	}

	/**
	 * Stored only for callers; nothing here reads it.
	 */
	public void setPlaceOverlayTypeId(int mPlaceOverlayTypeId) {
		this.mPlaceOverlayTypeId = mPlaceOverlayTypeId;
	}
	
}
