/*
 * Builds and fills the popup view shown for a place on the map. getView reuses a passed-in view
 * whose ViewHolder has the wanted type or inflates a new one, and configureView then writes the
 * place's category icon, name, address and activity counts into the holder's views. The PlaceCTO
 * last given to getView is kept, so listener callbacks, which receive this object, can read it
 * through getPlaceCTO. The text-area and right-callout listeners are wired only when a view is
 * inflated, so they must be set before the first getView call to take effect.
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
import com.draveno.cto.PlaceCTO;
import com.draveno.to.PlaceTO;
import com.draveno.toa.ImageTOA;
import com.draveno.util.StringUtils;

public class UserPlaceOverlayPopupView
{
    private static final String TAG = "com.foobar.map.UserPlaceOverlayPopupView";

    /**
     * The only view type: getView always asks for it, and getViewByTypeId inflates for no other.
     */
    public final static byte VIEW_TYPE_ID_PLACE = 1;

    public final static int kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS = 50;

    private Context mContext;
    protected LayoutInflater mInflater;

    protected PlaceCTO mPlaceCTO;

    /**
     * Layout inflated for place popups; it must contain every view id looked up in
     * getViewByTypeId.
     */
    private int mPlaceLayoutResourceId;

    protected StringBuilder mMetaTextStringBuilder;
    private onTapPopupTextAreaListener mOnTapPopupTextAreaListener;
    private onTapPopupRightCalloutListener mOnTapPopupRightCalloutListener;

    public UserPlaceOverlayPopupView(Context context, int layoutResourceId)
    {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        mMetaTextStringBuilder = new StringBuilder();
        this.mPlaceLayoutResourceId = layoutResourceId;
    }

    /**
     * Returns null for a null place and keeps the previous mPlaceCTO. A convertView must carry a
     * ViewHolder tag as set by getViewByTypeId; reusing it only refills its views.
     */
    public View getView(PlaceCTO placeCTO, View convertView)
    {
        if (placeCTO == null)
            return null;

        View view = null;

        mPlaceCTO = placeCTO;

        byte viewTypeId = VIEW_TYPE_ID_PLACE;

        if (convertView == null)
        {
            view = getViewByTypeId(viewTypeId);
        }
        else
        {
            view = convertView;

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            // A holder of another type gets a freshly inflated view instead of the recycled one.
            if (viewHolder.ViewTypeId != viewTypeId)
                view = getViewByTypeId(viewTypeId);
        }

        configureView(view, viewTypeId);

        return view;
    }

    /**
     * Inflates the layout and caches its child views in a ViewHolder set as the view's tag, so
     * later reuse skips findViewById; any other type id returns null.
     */
    private View getViewByTypeId(byte viewTypeId)
    {
        View view = null;
        ViewHolder holder = new ViewHolder();

        switch (viewTypeId)
        {
        case VIEW_TYPE_ID_PLACE:
            // Null root with attachToRoot false leaves attaching the view to whatever shows the
            // popup.
            view = mInflater.inflate(mPlaceLayoutResourceId, null, false);

            holder.ViewTypeId = viewTypeId;

            holder.categoryImageView = (ImageView)view.findViewById(R.id.Popup_Window_Place_Category_ImageView);

            holder.placeNameTextView = (TextView)view.findViewById(R.id.Popup_Window_Place_Name_TextView);
            holder.placeAddressTextView = (TextView)view.findViewById(R.id.Popup_Window_Place_Address_TextView);

            holder.textAreaLinearLayout = (LinearLayout)view.findViewById(R.id.Popup_Window_Text_Area_LinearLayout);
            // The click handler reads the listener field at click time, so a listener replaced
            // later is still the one called, but one first set after inflation is never attached
            // to this view.
            if (mOnTapPopupTextAreaListener != null)
            {
                holder.textAreaLinearLayout.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        mOnTapPopupTextAreaListener.onTapTextArea(UserPlaceOverlayPopupView.this);
                    }
                });
            }

            holder.rightCalloutImageButton = (ImageButton)view.findViewById(R.id.Popup_Window_Right_Callout_Button);
            if (mOnTapPopupRightCalloutListener != null)
            {
                holder.rightCalloutImageButton.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        mOnTapPopupRightCalloutListener.onTapRightCallout(UserPlaceOverlayPopupView.this);
                    }
                });
            }

            holder.commentImageView = (ImageView)view.findViewById(R.id.Place_Comment_Icon_ImageView);
            holder.commentActionTextView = (TextView)view.findViewById(R.id.Place_Comment_Action_TextView);
            holder.commentNoTextView = (TextView)view.findViewById(R.id.Place_Comment_No_TextView);

            holder.likeImageView = (ImageView)view.findViewById(R.id.Place_Like_Icon_ImageView);
            holder.likeActionTextView = (TextView)view.findViewById(R.id.Place_Like_Action_TextView);
            holder.likeNoTextView = (TextView)view.findViewById(R.id.Place_Like_No_TextView);

            view.setTag(holder);
        break;

        default:
        break;
        }

        return view;
    }

    /**
     * Fills the holder's views from mPlaceCTO; with no view, place or PlaceTO it returns before
     * touching any of them.
     */
    private void configureView(View view, byte viewTypeId)
    {
        if ((view == null) || (mPlaceCTO == null))
            return;

        ViewHolder holder = (ViewHolder) view.getTag();

        switch (viewTypeId)
        {
        case VIEW_TYPE_ID_PLACE:
            if (mPlaceCTO == null)
                return;

            mPlaceCTO.getPlaceUserStatisticsTO(); // result is not used
            PlaceTO placeTO = mPlaceCTO.getPlaceTO();

            if (placeTO == null)
                return;

            //----------------
            //== category
            //----------------
            byte categoryId = placeTO.getPlaceCategoryId();
            holder.categoryImageView.setImageDrawable(ImageTOA.getPlaceCategoryIcon(categoryId));

            //----------------
            //== name
            //----------------
            if (StringUtils.isNullOrEmpty(mPlaceCTO.getPlaceNameByUser()) == false)
                holder.placeNameTextView.setText(mPlaceCTO.getPlaceNameByUser());
            else
                holder.placeNameTextView.setText(placeTO.getPlaceName());

            //-------------------
            //== address
            //-------------------
            holder.placeAddressTextView.setText(placeTO.getAddress());

            //--------------------------------
            //== count for statuses & photos
            //--------------------------------
            int statusNo = placeTO.getStatusNo() + placeTO.getPhotoNo(); // status + photo

            // Statuses and photos are shown as one count: 3 statuses and 2 photos show 5. At zero
            // or below the icon and both texts are cleared, so a recycled view does not keep the
            // previous place's count.
            if (statusNo > 0)
            {
                holder.commentImageView.setImageDrawable(ImageTOA.getIntentIcon((short)22));
                holder.commentActionTextView.setText(R.string.Stream_Comment_Action_Text);
                holder.commentNoTextView.setText(String.valueOf(statusNo));
            }
            else
            {
                holder.commentImageView.setImageDrawable(null);
                holder.commentActionTextView.setText("");
                holder.commentNoTextView.setText("");
            }

            //-----------------------------------
            //== count for likes & awesomes
            //-----------------------------------
            int likeNo = placeTO.getLikeNo() + placeTO.getAwesomeNo(); // like + awesome

            // Likes and awesomes are combined the same way, e.g. 4 likes and 1 awesome show 5, and
            // are cleared when the sum is not positive.
            if (likeNo > 0)
            {
                holder.likeImageView.setImageDrawable(ImageTOA.getIntentIcon((short)254));
                holder.likeActionTextView.setText(R.string.Stream_Like_Action_Text);
                holder.likeNoTextView.setText(String.valueOf(likeNo));
            }
            else
            {
                holder.likeImageView.setImageDrawable(null);
                holder.likeActionTextView.setText("");
                holder.likeNoTextView.setText("");
            }

            break;

            default:
            break;
        }
    }

    public PlaceCTO getPlaceCTO()
    {
        return mPlaceCTO;
    }

    public void setPlaceCTO(PlaceCTO aPlaceCTO)
    {
        this.mPlaceCTO = aPlaceCTO;
    }

    public onTapPopupRightCalloutListener getOnTapPopupRightCalloutListener()
    {
        return mOnTapPopupRightCalloutListener;
    }

    public void setOnTapPopupRightCalloutListener(onTapPopupRightCalloutListener aOnTapPopupRightCalloutListener)
    {
        this.mOnTapPopupRightCalloutListener = aOnTapPopupRightCalloutListener;
    }

    public onTapPopupTextAreaListener getOnTapPopupTextAreaListener()
    {
        return mOnTapPopupTextAreaListener;
    }

    public void setOnTapPopupTextAreaListener(onTapPopupTextAreaListener aOnTapPopupTextAreaListener)
    {
        this.mOnTapPopupTextAreaListener = aOnTapPopupTextAreaListener;
    }

    public interface onTapPopupTextAreaListener
    {
        void onTapTextArea(UserPlaceOverlayPopupView view);
    }

    public interface onTapPopupRightCalloutListener
    {
        void onTapRightCallout(UserPlaceOverlayPopupView view);
    }

    /**
     * One cached set of child views per inflated popup, stored as its tag; ViewTypeId lets getView
     * tell whether a recycled view matches the wanted type.
     */
    public static class ViewHolder
    {
        private byte ViewTypeId;

        public ImageView categoryImageView;

        public TextView placeNameTextView, placeAddressTextView;

        public LinearLayout textAreaLinearLayout;
        public ImageButton rightCalloutImageButton;

        public ImageView commentImageView;
        public TextView commentActionTextView;
        public TextView commentNoTextView;

        public ImageView likeImageView;
        public TextView likeActionTextView;
        public TextView likeNoTextView;
    }
}
