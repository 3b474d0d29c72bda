/*
 * Shows an album's photos as a slide show without a title bar: a Gallery strip drives a
 * ViewSwitcher whose current page holds a pinch-zoomable image, caption, meta text, comment button
 * and opinion bar. Photos come from the launching intent or, when none are passed, from background
 * fetches that page through the album by stream id cursors and prepend or append to mStreamList,
 * which the gallery adapter also reads. Every touch goes through a GestureDetector first: taps
 * toggle the overlays, double taps toggle a 2x zoom, and swipes move the gallery selection, which
 * reconfigures and flips the switcher. Opinions are posted in the background, and failures of any
 * fetch or post funnel through handleException and tryAgain, keyed by mRequestTypeId and
 * mDataRequestTypeId.
 */
package com.draveno.activity.album;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import android.widget.ZoomControls;

import com.draveno.R;
import com.draveno.activity.ActivityUtils;
import com.draveno.activity.BaseActivity;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.bd.ImageLoaderBD;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.datasource.AlbumPhotoGalleryArrayAdapter;
import com.draveno.security.LoginAuth;
import com.draveno.to.AlbumTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.RewardTO;
import com.draveno.toa.AlbumTOA;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserActivityTOA;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;
import com.draveno.util.TextUtils;
import com.draveno.widget.OpinionsView;
import com.draveno.widget.PinchImageView;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.StreamTextView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AlbumPhotoGallerySlideShowActivity extends BaseActivity implements com.draveno.widget.OpinionsView.OnReceiveOpinionListener, ViewSwitcher.ViewFactory {
	
	public static final int ActivityRequestType_FROM_ALBUM_PHOTO_LIST_VIEW= 1;
	public static final int ActivityRequestType_FROM_STREAM_LIST_VIEW= 2;
	public static final int ActivityRequestType_FROM_STREAM_SHOW= 3;
	
	private static final String TAG = "com.foobar.activity.AlbumPhotoGallerySlideShowActivity";
	
	private static final byte VIEW_TYPE_ID_GALLERY_SLIDE_SHOW_PHOTO_VIEW= 1;
	/**
	 * Captions longer than this limit plus 8 characters are cut to this many characters and
	 * followed by a localized "more" text in configureView.
	 */
	private static final int kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS= 50;
	
	//Define the Input Intent user data key
	private static final String INTENT_ACTION = "com.foobar.action.album.AlbumPhotoGallery";
	private static final String INTENT_EXTRA_STREAM_CTO_LIST = "StreamList";
	private static final String INTENT_EXTRA_ALBUM_TO = "AlbumTO";
	private static final String INTENT_EXTRA_SELECTED_PHOTO_STATUS_CTO = "PhotoStatusCTO";
	private static final String INTENT_EXTRA_SELECTED_PHOTO_STATUS_INDEX = "SelectedIndex";
	private static final String INTENT_EXTRA_ALBUM_ID = "AlbumID";
	private static final String INTENT_EXTRA_ALBUM_PHOTO_NO= "PhotoNO";
	private static final String INTENT_EXTRA_ALBUM_PASSWORD = "Password";
	private static final String INTENT_EXTRA_ACTIVITY_REQUEST_TYPE_ID= "ActivityRequestTypeId";
	
	private static final String SIS_RUNNING_KEY = "running";
	/**
	 * Bounds for the zoom controls: each press changes the scale by ZOOM_INCREMENTAL_LEVEL and is
	 * ignored if the result leaves this range, e.g. at scale 3.9 zoom-in would give 4.1 and
	 * nothing happens.
	 */
	private static final float ZOOM_MIN_LEVEL= 1.0f;
	private static final float ZOOM_MAX_LEVEL= 4.0f;
	private static final float ZOOM_INCREMENTAL_LEVEL= 0.2f;
	
	private Gallery mGallery;
	private TextView mTitleTextView;
	private ViewSwitcher mViewSwitcher;
	private RelativeLayout mNavigationRelativeLayout;
	private Button mBackButton;
	private RelativeLayout mRootLayout;
	private ZoomControls mZoomControls;
	private AlbumPhotoGalleryArrayAdapter mPhotoGalleryArrayAdapter = null;
	
	// Async task
	private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetOlderAlbumPhotoListTask;
	private AsyncTask<Long, Void, ArrayList<StreamCTO>> mGetLatestAlbumPhotoListTask;
	private AsyncTask<Long, Void, HashMap<String, Object>> mPostOpinionTask;
	private ProgressIndicatorView mProgressIndicatorView = null;
	//The stream list of this request
	private ArrayList<StreamCTO> mStreamList = new ArrayList<StreamCTO>();
    private AlbumTO mAlbumTO;
    private PhotoStatusCTO mSelectedPhotoStatusCTO;
    /**
     * Position of the photo shown in the switcher; kept in step with the gallery by onItemSelected
     * and used by swipes to pick the neighbour to select.
     */
    private int mSelectedPhotoIndex;
    private int mAlbumId;
    private int mAlbumPhotoNo;
    private String mAlbumPassword;
    private int mActivityRequestTypeId;
    /**
     * Set when a swipe has moved the selection and cleared by a timer one second after the next
     * selection, so one long drag advances by one photo only.
     */
    private boolean mIsScrolled = false;
    private boolean mShouldRetrieveStream= false;
    
    private byte mRankTypeId;
    /**
     * Paging cursors holding stream ids: the before cursor feeds the older-photos task and the
     * after cursor the latest-photos task; 0 means no cursor yet.
     */
    private long mBeforeCursor = 0;
    private long mAfterCursor= 0;
    private int mPageSize = 20;
    private int mPageNo;
    private boolean mIsLoading = false;
    /**
     * Set by isLastStream when a page comes back short; doGetNextStream and the gallery's
     * end-of-list check stop loading more once it is true.
     */
    private boolean mIsLastStream = false;

    /**
     * 1 means the pending fetch is a first or previous page whose results are prepended, 2 means a
     * next page whose results are appended; updateDataModel, isLastStream, handleException and
     * tryAgain all branch on it.
     */
    private int mRequestTypeId= 1;
    /**
     * Written by a task's doInBackground when the service call throws, then read and cleared by
     * handleException on the UI thread in onPostExecute.
     */
    private TOAException mException = null;
    private int mRetryNo = 0;
    /**
     * Set to 101 by PostOpinionTask on failure so handleException can tell a failed opinion post
     * from a failed list fetch.
     */
    private int mDataRequestTypeId;
    /**
     * Opinion type picked on the opinion bar; PostOpinionTask sends it and updateOpinionStatistics
     * maps 252 to 256 to the five counters.
     */
    private short mSelectedOpinionIntentTypeId;
    private OpinionsView mSelectedOpinionsView;
    private boolean mIsInfoRetrieved;
    
    private boolean mIsLatestPhotoListRetrieved = true;
    private boolean mIsOlderPhotoListRetrieved= true;
    private boolean misAlbumInfoRetrieved= true;
    /**
     * Cleared when an opinion post fails with an exception; handleException and tryAgain read it
     * to show the failure toast or repost.
     */
    private boolean mIsPostOpinionSuccess= true;
	/**
	 * Tracks onPause and onResume so handleException does not open a try-again dialog while the
	 * activity is in the background.
	 */
	private boolean mIsPaused = false;
	
	/**
	 * Starts the slide show on the given album; the list and album object are put in the intent
	 * only when non-null, and the photo index must be a valid position in the list when a list is
	 * passed.
	 */
	public static void show(Context context, int albumId, AlbumTO albumTO, String password, int photoIndex, PhotoStatusCTO photoStatusCTO, ArrayList<StreamCTO> streamList, int activityRequestTypeId) {

		Intent intent = new Intent(context, AlbumPhotoGallerySlideShowActivity.class);
		//Set user data to the intent
		if(streamList!= null) {
			intent.putParcelableArrayListExtra(INTENT_EXTRA_STREAM_CTO_LIST, streamList);
		}
		if(albumTO!= null) {
			intent.putExtra(INTENT_EXTRA_ALBUM_TO, albumTO);
		}
		intent.putExtra(INTENT_EXTRA_ALBUM_ID, albumId);
		intent.putExtra(INTENT_EXTRA_SELECTED_PHOTO_STATUS_INDEX, photoIndex);
		intent.putExtra(INTENT_EXTRA_ALBUM_PASSWORD, password);
		intent.putExtra(INTENT_EXTRA_ACTIVITY_REQUEST_TYPE_ID, activityRequestTypeId);
		//Start the activity
		context.startActivity(intent);
	}
	
	/**
	 * Same as the other overload but also passes the album's photo count, which doGetNextStream
	 * compares against the list size to stop paging once every photo is loaded.
	 */
	public static void show(Context context, int albumId, AlbumTO albumTO, String password, int photoIndex,  short photoNO, ArrayList<StreamCTO> streamList, int activityRequestTypeId) {

		Intent intent = new Intent(context, AlbumPhotoGallerySlideShowActivity.class);
		//Set user data to the intent
		if(streamList!= null) {
			intent.putParcelableArrayListExtra(INTENT_EXTRA_STREAM_CTO_LIST, streamList);
		}
		if(albumTO!= null) {
			intent.putExtra(INTENT_EXTRA_ALBUM_TO, albumTO);
		}
		intent.putExtra(INTENT_EXTRA_ALBUM_ID, albumId);
		intent.putExtra(INTENT_EXTRA_ALBUM_PHOTO_NO, photoNO);
		intent.putExtra(INTENT_EXTRA_SELECTED_PHOTO_STATUS_INDEX, photoIndex);
		intent.putExtra(INTENT_EXTRA_ALBUM_PASSWORD, password);
		intent.putExtra(INTENT_EXTRA_ACTIVITY_REQUEST_TYPE_ID, activityRequestTypeId);
		//Start the activity
		context.startActivity(intent);
	}
	
	/**
	 * Parse the intent from the input request object.
	**/
	private void parseIntent(Intent intent) {
		//Receive intent user data
		Bundle bundle = intent.getExtras();
		
		// Without extras there is nothing to show, so the activity finishes; onCreate still goes
		// on to build its views afterwards.
		if (bundle != null) {
			//Retrieve data from the intent extras
			mStreamList = bundle.getParcelableArrayList(INTENT_EXTRA_STREAM_CTO_LIST);
			if(mStreamList== null) {
				mStreamList= new ArrayList<StreamCTO>();
			}
			mAlbumTO= (AlbumTO) bundle.getSerializable(INTENT_EXTRA_ALBUM_TO);
			mAlbumId= bundle.getInt(INTENT_EXTRA_ALBUM_ID);
			// getShort gives 0 when the launcher used the overload without a photo count, which
			// sends the value to the AlbumTO fallback below.
			mAlbumPhotoNo= bundle.getShort(INTENT_EXTRA_ALBUM_PHOTO_NO);
			mSelectedPhotoIndex= bundle.getInt(INTENT_EXTRA_SELECTED_PHOTO_STATUS_INDEX);
			if(mStreamList!= null && !mStreamList.isEmpty()) {
				// The selected index is taken as given and used directly to pick the starting
				// photo, so it must be inside the passed list.
				mSelectedPhotoStatusCTO= (PhotoStatusCTO) mStreamList.get(mSelectedPhotoIndex);
			}
			mAlbumPassword= bundle.getString(INTENT_EXTRA_ALBUM_PASSWORD);
			mActivityRequestTypeId= bundle.getInt(INTENT_EXTRA_ACTIVITY_REQUEST_TYPE_ID);
			// Intent values win; the AlbumTO only fills in an id or photo count that is missing or
			// non-positive.
			if(mAlbumTO!= null) {
				if(mAlbumId<= 0){
					mAlbumId= mAlbumTO.getAid();
				}
				if(mAlbumPhotoNo<= 0) {
					mAlbumPhotoNo= mAlbumTO.getPhotoNo();
				}
			}
		} else {
			finish();
		}
	}

	/**
	 * Three gestures share one scheme: the raw touch position is adjusted near the top and bottom
	 * and then tested against the current page's image hit rectangle before the gesture acts.
	 */
	private GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			int coorX= (int)e.getRawX();
			int coorY= (int)e.getRawY();
			// A y below 70 is pushed further up and one above 420 further down, e.g. y 50 becomes
			// -20 and y 450 becomes 510, before the hit test.
			if(coorY< 70) coorY-= 70;
			else if(coorY> 420) coorY+= 60;
			
			if(mViewSwitcher!= null && mViewSwitcher.getCurrentView()!= null) {
				View view= mViewSwitcher.getCurrentView();
				ViewHolder viewHolder= (ViewHolder) view.getTag();
				Rect rect = new Rect();
				viewHolder.pinchImageView.getHitRect(rect);
				if(rect.contains(coorX, coorY)) {
					// Anything above 1.05 counts as zoomed in: a double tap then restores scale 1
					// and shows the overlays, otherwise it zooms to 2 and hides them.
					if(viewHolder.pinchImageView.getScale()> 1.05f) {
						showMetaInfo(view);
						showGallery();
						showNavigationBar();
						viewHolder.pinchImageView.zoomTo(ZOOM_MIN_LEVEL);
					}
					else {
						hideMetaInfo(view);
						hideGallery();
						hideNavigationBar();
						viewHolder.pinchImageView.zoomTo(2.0f);
					}
					return true;
				}
			}
			return false;
		}
		
	    @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	int coorX= (int)e1.getRawX();
			int coorY= (int)e1.getRawY();
			if(coorY< 70) coorY-= 70;
			else if(coorY> 420) coorY+= 60;
			
			if(mViewSwitcher!= null && mViewSwitcher.getCurrentView()!= null) {
				View view= mViewSwitcher.getCurrentView();
				ViewHolder viewHolder= (ViewHolder) view.getTag();
				// While zoomed in, a drag pans the image and hides the caption and gallery instead
				// of changing photos.
				if(viewHolder.pinchImageView.getScale()> 1.05f) {
					hideMetaInfo(view);
					hideGallery();
					viewHolder.pinchImageView.translate(distanceX, distanceY);
					return true;
				}
				
				Rect rect = new Rect();
				viewHolder.pinchImageView.getHitRect(rect);
				float xStart = e1.getRawX();
				float xEnd = e2.getRawX();
				float xDelta = xStart - xEnd;
				if(rect.contains(coorX, coorY)) {
					// distanceX is the previous minus the current x, so a leftward drag of more
					// than 30 pixels in one step selects the next photo and a rightward one the
					// previous; the index bounds keep the selection inside the list.
					if(distanceX> 30 && !mIsScrolled) {
						if (mStreamList != null && !mStreamList.isEmpty()	&& mSelectedPhotoIndex+ 1 < mStreamList.size() && mSelectedPhotoIndex>= 0) {
							mIsScrolled= true;
							mGallery.setSelection(mSelectedPhotoIndex+ 1);
						}
					}
					else if(distanceX< -30 && !mIsScrolled) {
						if (mStreamList != null && !mStreamList.isEmpty()	&& mSelectedPhotoIndex- 1>= 0 && mSelectedPhotoIndex- 1< mStreamList.size()) {
							mIsScrolled= true;
							mGallery.setSelection(mSelectedPhotoIndex- 1);
						}
					}
				}
			}
			// Returns false even after a swipe so the event still reaches the views through
			// dispatchTouchEvent.
			return false;
		}
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	// The tap x is shifted 30 pixels right before the hit test, unlike the other two
        	// gestures.
        	int coorX= (int)e.getRawX()+ 30;
			int coorY= (int)e.getRawY();
			if(coorY< 70) coorY-= 70;
			else if(coorY> 420) coorY+= 60;
			
			if(mViewSwitcher!= null && mViewSwitcher.getCurrentView()!= null) {
				View view= mViewSwitcher.getCurrentView();
				ViewHolder viewHolder= (ViewHolder) view.getTag();
				Rect rect = new Rect();
				viewHolder.pinchImageView.getHitRect(rect);
				if(rect.contains(coorX, coorY)) {
					// Meta info is only toggled while the image is not zoomed in
					if(viewHolder.pinchImageView.getScale()<= 1.01f) {
						// The opinion bar's visibility stands for the whole overlay state: hidden
						// means show caption, gallery and navigation bar, otherwise hide them all.
						if(viewHolder.opinionsView.getVisibility()== View.GONE) {
							showMetaInfo(view);
							showGallery();
							showNavigationBar();
						}
						else {
							hideMetaInfo(view);
							hideGallery();
							hideNavigationBar();
						}
					}
				}
			}
			return false;
        }
	});
	
	@Override
	public boolean dispatchTouchEvent (MotionEvent event) {
	    // Gestures are checked before any child view; an event the detector consumes never reaches
	    // the gallery, buttons or image.
	    return (mGestureDetector.onTouchEvent(event))?
	    		true : super.dispatchTouchEvent(event);
	}
	
	/**
	 * Called by a page's OpinionsView; the chosen type and view are kept so
	 * updateOpinionStatistics can refresh that view once the post succeeds.
	 */
	public void OnReceiveOpinion(OpinionsView view, short opinionTypeId) {
		mSelectedOpinionIntentTypeId= opinionTypeId;
		mSelectedOpinionsView= view;
		doPostOpinion();
	}

	/**
	 * ViewSwitcher factory callback: setFactory in prepareView calls it to build the switcher's
	 * two pages, which are then reused for every photo.
	 */
	public View makeView() {
		View v= getViewByTypeId(VIEW_TYPE_ID_GALLERY_SLIDE_SHOW_PHOTO_VIEW, mViewSwitcher);
		
		return v;
	}
	
	/**
	 * Inflates a page and caches its child views in a ViewHolder stored as the view's tag; every
	 * later step reads the tag, so each page must come from here.
	 */
	private View getViewByTypeId(byte viewTypeId, ViewGroup parent) {
		View v= null;
		ViewHolder viewHolder= null;
		switch(viewTypeId) {
		case VIEW_TYPE_ID_GALLERY_SLIDE_SHOW_PHOTO_VIEW:
			v = LayoutInflater.from(this).inflate(R.layout.album_photo_gallery_photo_view, mViewSwitcher, false);
			viewHolder= new ViewHolder();
			viewHolder.ViewTypeId= viewTypeId;
			viewHolder.streamTextView= (StreamTextView)v.findViewById(R.id.Album_Photo_Gallery_Photo_View_Stream_Text_TextView);
			viewHolder.metaTextView= (TextView)v.findViewById(R.id.Album_Photo_Gallery_Photo_View_Stream_Meta_Text_TextView);
			viewHolder.commentNoButton= (Button)v.findViewById(R.id.Album_Photo_Gallery_Photo_View_Comment_Button);
			viewHolder.pinchImageView= (PinchImageView)v.findViewById(R.id.Album_Photo_Gallery_Photo_View_PinchImageView);
			viewHolder.opinionsView= (OpinionsView)v.findViewById(R.id.Album_Photo_Gallery_Photo_View_Rating_OpinionsView);
			viewHolder.opinionsView.setOnReceiveOpinionListener(this);
			v.setTag(viewHolder);
		    break;
		    default:
		}
		return v;
	}
		
	/**
	 * Fills a switcher page with one photo's caption, meta text, comment count, image and opinion
	 * totals; it does nothing when the view or stream is null.
	 */
	private void configureView(View view, byte viewTypeId, StreamCTO streamCTO, int position) {
		if(view!= null && streamCTO!= null) {
			ViewHolder viewHolder= (ViewHolder) view.getTag();
			StringBuilder metaTextStringBuilder = new StringBuilder();
			String url= null; 
			switch(viewTypeId) {
			case VIEW_TYPE_ID_GALLERY_SLIDE_SHOW_PHOTO_VIEW: {
				PhotoStatusCTO photoStatusCTO = (PhotoStatusCTO) streamCTO;
				if(!StringUtils.isNullOrEmpty(photoStatusCTO.getText())) {
					viewHolder.streamTextView.setVisibility(TextView.VISIBLE);
					// A caption of up to 58 characters is shown whole; e.g. one of 60 characters
					// is cut to its first 50 plus the "more" text.
					if(photoStatusCTO.getText().length()<= (kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS+ 8)) {
						TextUtils.linkifyText(viewHolder.streamTextView, photoStatusCTO.getText());
					}
					else {
						TextUtils.linkifyText(viewHolder.streamTextView, photoStatusCTO.getText().substring(0, kStatus_TEXT_MAXIMUM_ALLOWED_CHARATERS)+  StringUtils.getLocalizedString(R.string.Stream_More_Text));
					}
				}
				else {
					viewHolder.streamTextView.setVisibility(View.GONE);
				}
				PlaceTO placeTO= photoStatusCTO.getPlaceTO();
				if(placeTO!= null) {
					viewHolder.metaTextView.setText(TextUtils.buildStreamMetaText(metaTextStringBuilder, placeTO.getPlaceNameAndAddress(), photoStatusCTO.getCreatedAtDate(), photoStatusCTO.getSourceName()));
				}
				else {
					viewHolder.metaTextView.setText(TextUtils.buildStreamMetaText(metaTextStringBuilder, null, photoStatusCTO.getCreatedAtDate(), photoStatusCTO.getSourceName()));
				}
				if(photoStatusCTO.getCommentNo()> 0) {
					viewHolder.commentNoButton.setText(String.valueOf(photoStatusCTO.getCommentNo()));
				}
				else {
					// With no comments the button shows "i" instead of a count.
					viewHolder.commentNoButton.setText("i");
				}
				// The button's id holds the photo's list position so the click listener can find
				// the stream again without capturing it.
				viewHolder.commentNoButton.setId(position);
				
				viewHolder.commentNoButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						int position= v.getId();
						// The position is bounds-checked because the list may have changed since
						// the page was configured.
						if(mStreamList!= null && position>= 0 && position< mStreamList.size()) {
							StreamCTO streamCTO= mStreamList.get(position);
							if (streamCTO != null) {
								showStream(streamCTO);
							}
						}
					}
				});
				url= photoStatusCTO.getPhotoURL("n");
				if(!StringUtils.isNullOrEmpty(url)) {
					// A locally cached large image is shown at once; otherwise the cached small
					// image, or nothing, is shown while ImageLoaderBD fetches the large one into
					// the view.
					if (ImageTOA.exists(url)) {
						try {
							viewHolder.pinchImageView.setImageBitmap(ImageTOA.getLocal(url));
						} catch (TOAException e) { }
					} else {
						// Show the cached small photo while the large one is loading
						String smallUrl= photoStatusCTO.getPhotoURL("s");
						if (ImageTOA.exists(smallUrl)) {
							try {
								viewHolder.pinchImageView.setImageBitmap(ImageTOA.getLocal(smallUrl));
							} catch (TOAException e) {
							}
						} else {
							viewHolder.pinchImageView.setImageBitmap(null);
						}
						ImageLoaderBD.getInstance().setImageWithURL(url, viewHolder.pinchImageView);
					}
		    	}
				else {
					viewHolder.pinchImageView.setImageBitmap(null);
				}
			   	viewHolder.opinionsView.updateOpinionStatistics(photoStatusCTO.getDislikeNo(), photoStatusCTO.getPassbyNo(), photoStatusCTO.getLikeNo(), photoStatusCTO.getCoolNo(), photoStatusCTO.getAwesomeNo());
				break;
			}
			default:
			}
		}
	}

	/**
	 * The navigation bar is shown and hidden together with the meta info and gallery by the tap
	 * and double-tap gestures.
	 */
	private void hideNavigationBar() {
		mNavigationRelativeLayout.setVisibility(View.GONE);
	}

	private void showNavigationBar() {
		mNavigationRelativeLayout.setVisibility(View.VISIBLE);
	}

	private void hideMetaInfo(View view) {
		if(view!= null) {
			ViewHolder viewHolder= (ViewHolder) view.getTag();
			viewHolder.streamTextView.setVisibility(View.GONE);
			viewHolder.metaTextView.setVisibility(View.GONE);
			viewHolder.opinionsView.setVisibility(View.GONE);
		}
	}

	private void showMetaInfo(View view) {
		if(view!= null) {
			ViewHolder viewHolder= (ViewHolder) view.getTag();
			viewHolder.streamTextView.setVisibility(View.VISIBLE);
			viewHolder.metaTextView.setVisibility(View.VISIBLE);
			viewHolder.opinionsView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies a successful opinion locally by adding one to the counter matching the posted type,
	 * then redraws the opinion view the user touched with all five totals.
	 */
	public void updateOpinionStatistics() {
		if(mSelectedOpinionsView!= null) {
			if(mSelectedPhotoStatusCTO!= null) {
				switch(mSelectedOpinionIntentTypeId) {
				// Types 252 to 256 map to dislike, pass-by, like, cool and awesome; any other
				// value changes no counter but still redraws.
				case 252:
					mSelectedPhotoStatusCTO.setDislikeNo((short)(mSelectedPhotoStatusCTO.getDislikeNo()+ 1));
					break;
				case 253:
					mSelectedPhotoStatusCTO.setPassbyNo((short)(mSelectedPhotoStatusCTO.getPassbyNo()+ 1));
					break;	
				case 254:
					mSelectedPhotoStatusCTO.setLikeNo((short)(mSelectedPhotoStatusCTO.getLikeNo()+ 1));
					break;
				case 255:
					mSelectedPhotoStatusCTO.setCoolNo((short)(mSelectedPhotoStatusCTO.getCoolNo()+ 1));
					break;
				case 256:
					mSelectedPhotoStatusCTO.setAwesomeNo((short)(mSelectedPhotoStatusCTO.getAwesomeNo()+ 1));
					break;
				}
			}
			mSelectedOpinionsView.updateOpinionStatistics(mSelectedPhotoStatusCTO.getDislikeNo(), 
											            mSelectedPhotoStatusCTO.getPassbyNo(), 
											            mSelectedPhotoStatusCTO.getLikeNo(), 
											            mSelectedPhotoStatusCTO.getCoolNo(), 
											            mSelectedPhotoStatusCTO.getAwesomeNo());
		}
	}

	@Override
	/** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState) {
		// A user who is not logged in is sent to the login screen with this intent and the
		// activity closes before any view is built.
		super.onCreate(savedInstanceState);
		//If user data login auth token is empty, the user hasn't log in, redirect him to the login home/login screen
		if(!LoginAuth.isLogin()) {
			//Go to login home
			UserLoginActivity.show(this, this.getIntent());
			//Close the current activity
			finish();
			return;
		}
		
		// Parse intent to retrieve the user data
		Intent intent= getIntent();
		// Fields must be parsed before prepareData, which hands mStreamList to the adapter.
		parseIntent(intent);
		
		//Remove the title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Set the layout
		setContentView(R.layout.list_album_photo_gallery_slide_show);
		
		// prepare controls
		prepareView();
		// prepare underlying data
		prepareData();
		// populate view
	    populateView();
        // prepare user actions
	    prepareAction();
	    
	    // With no photos passed in, the first page is fetched in the background; otherwise the
	    // passed list is shown as is.
	    if(mStreamList== null || mStreamList.isEmpty()) {
	    	mShouldRetrieveStream= true;
	    }
	    
	    if(mShouldRetrieveStream) {
	    	doGetPreviousStream();
	    }
	    // Selecting the starting index fires onItemSelected, which configures and shows the first
	    // switcher page.
	    updateViewContent();
	}
	
	private void prepareView() {
		//Initiate all the controls
		mRootLayout= (RelativeLayout)findViewById(R.id.Album_Photo_Gallery_Slide_Show_Root_RelativeLayout);
		mNavigationRelativeLayout = (RelativeLayout)findViewById(R.id.Album_Photo_Gallery_Slide_Show_Navigation_Bar_RelativeLayout);
		mBackButton= (Button)findViewById(R.id.Album_Photo_Gallery_Slide_Show_Left_Button);
		mTitleTextView = (TextView)findViewById(R.id.Album_Photo_Gallery_Slide_Show_Title_TextView);
		mViewSwitcher = (ViewSwitcher)findViewById(R.id.Album_Photo_Gallery_Slide_Show_ViewSwitcher);
		// Setting the factory here makes the switcher build its pages through makeView, so
		// mViewSwitcher must be assigned first.
		mViewSwitcher.setFactory(this);
		mGallery = (Gallery)findViewById(R.id.Album_Photo_Gallery_Slide_Show_Gallery);
		mGallery.setFocusable(true);
		mZoomControls= (ZoomControls) findViewById(R.id.Album_Photo_Gallery_Slide_Show_ZoomControls);
		// Zoom controls start hidden; hideGallery shows them and showGallery hides them, so only
		// one of the two is visible.
		mZoomControls.setVisibility(View.GONE);
	}
	
	private void prepareData() {
		// instantiate photo gallery array adapter
		mPhotoGalleryArrayAdapter = new AlbumPhotoGalleryArrayAdapter(this, R.layout.adapter_album_photo_gallery);
		
		if(mStreamList!= null) {
			// The adapter receives the activity's own list, so later in-place changes to
			// mStreamList show up after a refresh.
			mPhotoGalleryArrayAdapter.setStreamList(mStreamList);
        }
	}
	
	private void populateView() {
		mGallery.setAdapter(mPhotoGalleryArrayAdapter);
		mViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		mViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
	}
	
	/**
	 * Prepare action
	 */
	private void prepareAction() {

		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// A selection configures the switcher's hidden page for the chosen photo, shows its
			// meta info and flips to it with the fade animations from populateView.
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (mStreamList != null && !mStreamList.isEmpty() && position>= 0	&& position < mStreamList.size()) {
					StreamCTO streamCTO= mStreamList.get(position);
					if (streamCTO != null) {
						mSelectedPhotoStatusCTO= (PhotoStatusCTO) streamCTO;
						mSelectedPhotoIndex= position;
						View view = mViewSwitcher.getNextView();
						configureView(view, VIEW_TYPE_ID_GALLERY_SLIDE_SHOW_PHOTO_VIEW, streamCTO, position);
						showMetaInfo(view);
						mViewSwitcher.showNext();
						long delay = 1000;
						// Clears mIsScrolled after one second so the next swipe can move the
						// selection again; the exceptions from scheduling are ignored.
						Timer timer = new Timer();
						try {
							timer.schedule(new TimerTask() {
								public void run() {
									mIsScrolled= false;
								}
							}, delay);
						} catch (IllegalArgumentException e) {} 
						catch (IllegalStateException e) {}
					}
					// Reaching the last loaded photo asks for the next page unless the last page
					// has already been seen.
					if (position== mStreamList.size()-1) {
						if(!mIsLastStream){
						 loadMore();
						}
					}
				}
			}
	        public void onNothingSelected(AdapterView<?> parent)  {
	        	
	        }
	    });

		mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(mViewSwitcher!= null && mViewSwitcher.getCurrentView()!= null) {
					View view= mViewSwitcher.getCurrentView();
					ViewHolder viewHolder= (ViewHolder) view.getTag();
					// The new scale is the current one plus one step and is applied only if it
					// stays at or below the maximum.
					float scale= viewHolder.pinchImageView.getScale()+ ZOOM_INCREMENTAL_LEVEL;
					if(scale<= ZOOM_MAX_LEVEL && viewHolder.pinchImageView!= null) {
						viewHolder.pinchImageView.zoomTo(scale);
					}
				}
			}
		});

		mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(mViewSwitcher!= null && mViewSwitcher.getCurrentView()!= null) {
					View view= mViewSwitcher.getCurrentView();
					ViewHolder viewHolder= (ViewHolder) view.getTag();
					// One step down, applied only if the scale stays at or above the minimum, so
					// zoom-out stops at 1.0.
					float scale= viewHolder.pinchImageView.getScale()- ZOOM_INCREMENTAL_LEVEL;
					if(scale>= ZOOM_MIN_LEVEL && viewHolder.pinchImageView!= null) {
						viewHolder.pinchImageView.zoomTo(scale);
					}
				}
			}
		});
		
		mBackButton.setOnClickListener(new View.OnClickListener(){
		    	public void onClick(View v) {
		    		finish();
		    	}
		    });
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

	    // ASYNC TASK
	    if (mGetLatestAlbumPhotoListTask != null && mGetLatestAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
	        outState.putBoolean(SIS_RUNNING_KEY, true);
	    }
	    if (mGetOlderAlbumPhotoListTask != null && mGetOlderAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
	        outState.putBoolean(SIS_RUNNING_KEY, true);
	    }
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		mIsPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsPaused = false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	protected void onDestroy() {
		//Clean up async tasks
		
		//ASYNC TASK
		if(mGetLatestAlbumPhotoListTask!= null && mGetLatestAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetLatestAlbumPhotoListTask.cancel(true);
		}
		if(mGetOlderAlbumPhotoListTask!= null && mGetOlderAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetOlderAlbumPhotoListTask.cancel(true);
		}
		
		super.onDestroy();
	}

	private void showStream(StreamCTO streamCTO) {
		ActivityUtils.showStream(this, streamCTO);
	}
	
	//Code works to update the view
	private void updateViewContent() {
		if(mStreamList!= null && !mStreamList.isEmpty()) {
			if(mSelectedPhotoIndex>= 0 && mSelectedPhotoIndex< mStreamList.size()) {
				mGallery.setSelection(mSelectedPhotoIndex);
			}			
	    }
	}

	/**
	 * Showing the gallery hides the zoom controls, so zooming by button is only offered while the
	 * gallery is hidden.
	 */
	private void showGallery() {
		mGallery.setVisibility(View.VISIBLE);
		mZoomControls.setVisibility(View.GONE);
	}
	
	private void hideGallery() {
		mGallery.setVisibility(View.GONE);
		mZoomControls.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Extracts the reward from an opinion post's result map and, if present, overlays it on the
	 * root layout.
	 */
	public void onRewardReceived(HashMap<String, Object> resultValueMap) {
		RewardTO totalRewardTO= WidgetUtils.getReward(resultValueMap);
		if(totalRewardTO!= null) {
			WidgetUtils.showReward(this, mRootLayout, totalRewardTO.getRewardCredit(), totalRewardTO.getRewardActivity());
		}
	}


	private void updateProgress(String text) {}
	
	private void showProgress() {
		// Only one indicator is added at a time; a second call while one is shown does nothing.
		if(mProgressIndicatorView== null) {
			mProgressIndicatorView= new ProgressIndicatorView(this);
			mProgressIndicatorView.fadeIn();
			RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mRootLayout.addView(mProgressIndicatorView, params);
		}
	}
	
	private void hideProgress() {
		if(mProgressIndicatorView!= null) {
			mProgressIndicatorView.fadeOut();
			// The field is cleared after removal so the next showProgress creates a fresh
			// indicator.
			mRootLayout.removeView(mProgressIndicatorView);
			mProgressIndicatorView= null;
		}
	}

	//This function only relies upon mStreamList
	private boolean isEmpty() {
		// A null list counts as empty.
		return mStreamList== null? true: mStreamList.isEmpty();
	}
	
	private int count() {
		return mStreamList== null?0: mStreamList.size();
	}

	private void cleanup() {
		if(mStreamList!= null) {
			mStreamList.clear();
		}
	}
	
	/**
	 * Merges a fetched page into the shared list: a previous or first page (type 1) goes in front,
	 * a next page (type 2) at the end; null or empty pages change nothing.
	 */
	private void updateDataModel(ArrayList<StreamCTO> streamList) {
		
		if(streamList!= null && !streamList.isEmpty()) {
			switch(mRequestTypeId) {
			case 1: 
				mStreamList.addAll(0, streamList);
				break;
			case 2:
				mStreamList.addAll(streamList);
				break;
			}
		}
	}
	
	//Update request state
	private void isLastStream(ArrayList<StreamCTO> streamList) {
		switch(mRequestTypeId) {
		case 1:
			// For a first or previous page the flag is only set when the list is still empty,
			// which is why callers run this before updateDataModel.
			if(isEmpty() && streamList!= null && !streamList.isEmpty()) {
				if(streamList.size()< mPageSize* 0.66f) {
					mIsLastStream= true;
				}
				else {
					mIsLastStream= false;
				}
			}
			break;
		case 2:
			// For a next page an empty or missing result also marks the end.
			if(streamList== null || streamList.isEmpty()) {
				mIsLastStream= true;
			}
			else  {
				if(streamList.size()< mPageSize* 0.66f) {
					mIsLastStream= true;
				}
				else {
					mIsLastStream= false;
				}
			}
			break;
		}
	}
	
	/**
	 * Handles the exception left by a finished task and then clears it; code 4 ends in a try-again
	 * dialog, 400 in a toast, and 401 logs out and goes to the login screen.
	 */
	private void handleException() {
		if(mException!= null) {
			int exceptionCode= mException.getExceptionCode();
			switch(exceptionCode) {
			case 4:
				mIsInfoRetrieved= false;
				mRetryNo++;
				if(mRetryNo<= 0) {
					long delay = 500;
					Timer timer = new Timer();
                    try {
					timer.schedule(new TimerTask() {
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									tryAgain();
								}
							});
						}
					}, delay);
					 mIsInfoRetrieved= true;
                    }
                    catch(IllegalArgumentException e){
                    }
                    catch(IllegalStateException e){	
                    }
					break;
				}
				// The dialog is skipped while paused, and the progress indicator is removed first
				// so it does not stay on screen behind the dialog.
				if(!mIsPaused) {
					onStopLoading();
					tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title), 
							StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
					}
				break;
			case 400:
				switch(mDataRequestTypeId) {
				case 101: 
					// A failed opinion post shows its own toast, resets the failure flag and
					// returns early, clearing the exception itself.
					if(!mIsPostOpinionSuccess) {
						mIsPostOpinionSuccess= true;
						Toast.makeText(this, StringUtils.getLocalizedString(R.string.UserStatusShowActivity_Fail_to_Rate_Status), Toast.LENGTH_LONG).show();
						mException= null;
						return;
					}
					break;
				}
				// Otherwise the failure is from a photo-list fetch, and the same toast is used for
				// either request type.
				switch(mRequestTypeId) {
				case 1:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.AlbumPhotoListHomeActivity_Error_Fail_To_Retrieve_Photo_List_Text), Toast.LENGTH_LONG).show();
					break;
				case 2: 
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.AlbumPhotoListHomeActivity_Error_Fail_To_Retrieve_Photo_List_Text), Toast.LENGTH_LONG).show();
					break;
				}
				break;
			case 401:
				LoginAuth.logoutAndCleanup();
				//Go to the Login page
				UserLoginActivity.show(this, this.getIntent());
				//Finish the current activity
				finish();
				break;
			default:
			}
			mException = null;
		}
	}
	
	/**
	 * Repeats the last list request by its type, reloading from the start for type 1 or loading
	 * the next page for type 2, and reposts an opinion whose post failed.
	 */
	private void tryAgain() {
		
		switch(mRequestTypeId) {
		case 1:
			restartLoad();
			break;
		case 2:
			loadMore();
			break;
		}
		
		if(!mIsPostOpinionSuccess) {
			mIsPostOpinionSuccess= true;
			doPostOpinion();
		}
					
		if(!misAlbumInfoRetrieved) {
			misAlbumInfoRetrieved= true;
		}
	}
	
	/**
	 * Asks the user whether to retry; only the positive button calls tryAgain, and cancel simply
	 * dismisses.
	 */
	private void tryAgain(String title, String message) {
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				tryAgain();
		    }
		})
		.setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.show();
	}
	
	/**
	 * Starts over: cursors and page number reset, the shared list emptied and a first page
	 * fetched, which will be prepended to the now empty list.
	 */
	private void restartLoad() {
		mBeforeCursor = 0;
		mAfterCursor= 0;
		mPageNo= 0;
		mRequestTypeId= 1;
		if(!isEmpty()) {
			cleanup();
	    }
		doGetPreviousStream();
	}
	
	/**
	 * Takes the cursor from the last loaded photo's stream id: rank type 2 pages with the before
	 * cursor through the older task, any other rank with the after cursor through the latest task.
	 */
	private void loadMore() {
		if(!isEmpty() && mStreamList!= null && mStreamList.size()>0) {
			switch(mRankTypeId) {
			case 1: {
				mAfterCursor= mStreamList.get(mStreamList.size()-1).getSid();
				mBeforeCursor= 0;
				doGetNextStream();
		        break;
			}
			case 2: {
				mBeforeCursor= mStreamList.get(mStreamList.size()-1).getSid();
				mAfterCursor= 0;
				doGetNextStream();
				break;
			}
			default: {
				mAfterCursor= mStreamList.get(mStreamList.size()-1).getSid();
				mBeforeCursor= 0;
				doGetNextStream();
				break;
			}
			}
		}
	}
	
	/**
	 * Every task's onPreExecute calls this and every onPostExecute ends with onStopLoading, so the
	 * indicator stays up only while a task runs.
	 */
	private void onRetrieveBegin() {
		mIsLoading= true;
		showProgress();
	}
	
	private void onStopLoading() {
		mIsLoading= false;
		hideProgress();
    }
	
	/**
	 * Sets the after cursor to the first photo's id and the before cursor to the last one's, or
	 * both to 0 for an empty list.
	 */
	private void updateState() {
		if(mStreamList!= null && !mStreamList.isEmpty()) { 
			mPageNo= 0;
        	mAfterCursor= mStreamList.get(0).getSid();
        	mBeforeCursor= mStreamList.get(mStreamList.size()-1).getSid();
		}
		else {
			mPageNo= 0;
			mBeforeCursor= 0;
	    	mAfterCursor= 0;
		  }
   }

	/**
	 * Fetches a first or previous page for a valid album id; if the matching task is already
	 * running the call is only logged, so requests never overlap per task.
	 */
	private void doGetPreviousStream() {
		if(mAlbumId> 0) {
			 mRequestTypeId= 1;
			 switch(mRankTypeId) {
			   case 1:
				     // The cursor may be 0 here, as for the very first page.
				     if(mBeforeCursor>= 0 ) {
					    if (mGetOlderAlbumPhotoListTask != null && mGetOlderAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
						         Log.w(TAG, "Already retrieving latest public stream.");
					       } else {
							 mIsLoading= true;
					    	 mGetOlderAlbumPhotoListTask= new GetOlderAlbumPhotoListTask();
						 	 mGetOlderAlbumPhotoListTask.execute( mBeforeCursor);
					       }
				     }
				     break;
				  case 2:
					  if(mAfterCursor>= 0 ) {
						 if (mGetLatestAlbumPhotoListTask != null && mGetLatestAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
							  Log.w(TAG, "Already retrieving latest public stream.");
						 }
						 else {
							 mIsLoading= true;
							 mGetLatestAlbumPhotoListTask= new GetLatestAlbumPhotoListTask(); 
						 	 mGetLatestAlbumPhotoListTask.execute( mAfterCursor);
						 }
					   }
					   break;
				  default:
					  if(mBeforeCursor>= 0 ) {
						  if (mGetOlderAlbumPhotoListTask != null && mGetOlderAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
							  Log.w(TAG, "Already retrieving latest public stream.");
						  } else {
							 mIsLoading= true;
						     mGetOlderAlbumPhotoListTask= new GetOlderAlbumPhotoListTask();
						 	 mGetOlderAlbumPhotoListTask.execute( mBeforeCursor);
					      }
				     }
					 break;
			 }
		}
	}
	
	private void doGetNextStream() {
		// Paging stops once the last page is known or the list already holds the album's photo
		// count, e.g. 30 loaded of 30; a count of 0 or less means unknown and does not block.
		if(mAlbumId> 0 && !mIsLastStream && (mStreamList== null || mAlbumPhotoNo<= 0 || mStreamList.size()< mAlbumPhotoNo)) {
		   mRequestTypeId= 2;
		   switch(mRankTypeId) {
		    case 1:
		    	// Unlike the previous-page fetch, a next page needs a cursor above 0, which
		    	// loadMore sets from the last photo's id.
		    	if(mAfterCursor> 0) {
				   if (mGetLatestAlbumPhotoListTask != null && mGetLatestAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
					     Log.w(TAG, "Already retrieving latest public stream.");
					   } else {
							mIsLoading= true;
							mGetLatestAlbumPhotoListTask= new GetLatestAlbumPhotoListTask();
						 	mGetLatestAlbumPhotoListTask.execute( mAfterCursor);
					   }
			   }
				  break;
		    case 2:
		    	if(mBeforeCursor> 0) {
				   if (mGetOlderAlbumPhotoListTask != null && mGetOlderAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
					   Log.w(TAG, "Already retrieving latest public stream.");
				   } else {
							mIsLoading= true;
							mGetOlderAlbumPhotoListTask= new GetOlderAlbumPhotoListTask();
						 	mGetOlderAlbumPhotoListTask.execute( mBeforeCursor);
				   }
			   }
				  break;
		    default:
		    	if(mAfterCursor> 0) {
				   if (mGetLatestAlbumPhotoListTask != null && mGetLatestAlbumPhotoListTask.getStatus() == AsyncTask.Status.RUNNING) {
					   Log.w(TAG, "Already retrieving latest public stream.");
				   } else {
						mIsLoading= true;
						mGetLatestAlbumPhotoListTask= new GetLatestAlbumPhotoListTask();
					 	mGetLatestAlbumPhotoListTask.execute(mAfterCursor);
						}
				}
			    break;
		}
	}
}
	
	private void doPostOpinion() {
		// Posts only for a selected photo with a positive stream id, and not while another post is
		// running.
		if(mSelectedPhotoStatusCTO!= null && mSelectedPhotoStatusCTO.getSid()> 0) {
			if (mPostOpinionTask != null && mPostOpinionTask.getStatus() == AsyncTask.Status.RUNNING) {
	            	 Log.w(TAG, "Already retrieving older user public stream.");
	            } else {
	          	  mIsLoading= true;
	          	  mPostOpinionTask= new PostOpinionTask();
	           	  mPostOpinionTask.execute(mSelectedPhotoStatusCTO.getSid());
	              }
		}
	}
	
	/**
	 * Fetches photos after mAfterCursor; doInBackground reads the activity's fields off the UI
	 * thread and reports failure by setting mException and returning null.
	 */
	private class GetLatestAlbumPhotoListTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {
		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... unused) { }

		@Override
		public ArrayList<StreamCTO> doInBackground(Long... params) {
			ArrayList<StreamCTO> streamList = new ArrayList<StreamCTO>();
			
			try {
				streamList = AlbumTOA.getLatestUserAlbumPhotoList(mAlbumId, mAlbumPassword, mRankTypeId, mPageNo, mPageSize, mAfterCursor);
				if (!isCancelled()) {
				}
			} catch (TOAException ex) {
				DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				streamList= null;
			}

			return streamList;
		}

		@Override
		public void onPostExecute(ArrayList<StreamCTO> streamList) {		
			mIsLatestPhotoListRetrieved= true;
			if(streamList!= null) {
				// Any answer, even an empty one, resets the retry count.
				mRetryNo = 0;
			}
			// A non-empty page is checked for being the last before it is merged, then the adapter
			// is refreshed and the gallery set to position 0.
			if(streamList!= null && !streamList.isEmpty()) { 
				isLastStream(streamList);
				updateDataModel(streamList);
				mPhotoGalleryArrayAdapter.refresh();
				mGallery.setSelection(0);
				mGetLatestAlbumPhotoListTask= null;
				onStopLoading();
			}
			else if (streamList== null)  {
				mGetLatestAlbumPhotoListTask= null;
				if(mException!= null) { 
					handleException();
				}
				else {
					isLastStream(streamList);
				}
			}
			
		    onStopLoading();
			mGetLatestAlbumPhotoListTask= null;
		}
	}
	
	/**
	 * Fetches photos before mBeforeCursor, following the same success and failure rules as the
	 * latest-photos task.
	 */
	private class GetOlderAlbumPhotoListTask extends AsyncTask<Long, Void, ArrayList<StreamCTO>> {
		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... unused) {
		}

		@Override
		public ArrayList<StreamCTO> doInBackground(Long... params) {
			ArrayList<StreamCTO> streamList = new ArrayList<StreamCTO>();
			
			try {
				streamList = AlbumTOA.getOlderUserAlbumPhotoList(mAlbumId, mAlbumPassword, mRankTypeId, mPageNo, mPageSize, mBeforeCursor);
				if (!isCancelled()) {
				}
			} catch (TOAException ex) {
				DebugUtils.logError(TAG, "GetOlderStreamTask get TOAException: " + ex.getMessage(), ex);
				mException = ex;
				streamList = null;
			}

			return streamList;
		}

		@Override
		public void onPostExecute(ArrayList<StreamCTO> streamList) {		
			mIsOlderPhotoListRetrieved= true;
			if(streamList!= null) {
				mRetryNo = 0;
			}
			if(streamList!= null && !streamList.isEmpty()) { 
				isLastStream(streamList);
				updateDataModel(streamList);
				mPhotoGalleryArrayAdapter.refresh();
				mGetOlderAlbumPhotoListTask= null;
				onStopLoading();
			}
			else {
				mGetOlderAlbumPhotoListTask= null;
				if(mException!= null) { 
					handleException();
				}
				else {
					isLastStream(streamList);
				}
			}
			
			onStopLoading();	
			mGetOlderAlbumPhotoListTask= null;
		}
	}
	
	/**
	 * Posts the selected opinion for a stream id; success is judged by the result map holding a
	 * stream object, not merely by a non-null map.
	 */
	private class PostOpinionTask extends AsyncTask<Long, Void, HashMap<String, Object>> {
		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... unused) { }

		@Override
		public HashMap<String, Object> doInBackground(Long... params) {
			HashMap<String, Object> resultValueMap = null;
			long statusId = (Long) params[0];
			byte toObjectTypeId = 0;

			try {
				// The opinion type is read from the field at run time, so a new choice made before
				// this line runs would be the one sent.
				resultValueMap = UserActivityTOA.createOpinionActivity( mSelectedOpinionIntentTypeId, statusId, (byte) 21, 0, toObjectTypeId, null);
				if (!isCancelled()) {
				}
			} catch (TOAException ex) {
				DebugUtils.logError(TAG, "createOpinionActivity  get TOAException: " + ex.getMessage(), ex);
				mException= ex;
				resultValueMap= null;
			}

			return resultValueMap;
		}

		@Override
		public void onPostExecute(HashMap<String, Object> resultValueMap) {	
			mIsPostOpinionSuccess= true;
			if(resultValueMap!= null) {
				mRetryNo = 0;
			}
			StreamCTO streamCTO = null;
			if(resultValueMap!= null && !resultValueMap.isEmpty())	    {
	        	 streamCTO= (StreamCTO) resultValueMap.get("InfoDic_Key_WAO_STREAM_CTO");
			}
			// On success the local counters and view are bumped and any reward shown; on an
			// exception the failure is flagged with request type 101 so handleException shows the
			// opinion toast and tryAgain reposts.
			if(streamCTO!= null) {
				updateOpinionStatistics();
				onRewardReceived(resultValueMap);
				mPostOpinionTask= null;
		        onStopLoading();
			}
			else {
				mPostOpinionTask= null;
				if(mException!= null) { 
					mIsPostOpinionSuccess= false;
					mDataRequestTypeId= 101;
					handleException();
				}
			}
			onStopLoading();
			mPostOpinionTask= null;
		}
	}
	
	/**
	 * Holds the child views of one switcher page; getViewByTypeId stores it as the page's tag and
	 * every gesture and configure step reads it back from there.
	 */
	public static class ViewHolder {
		 private byte ViewTypeId;
		 public StreamTextView streamTextView;
		 public TextView metaTextView;
		 public Button commentNoButton;
		 public PinchImageView pinchImageView;
		 public OpinionsView opinionsView;
	}
	
}
