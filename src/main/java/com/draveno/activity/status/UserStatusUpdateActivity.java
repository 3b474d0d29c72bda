/*
 * Lets a logged-in user write a text or photo status, optionally as a reply and tied to a place,
 * and posts it in the background. The static show and showForResult helpers pack reply, place,
 * album and stream-type extras into an Intent. onCreate reads those extras through parseIntent,
 * then runs prepareView, prepareData, populateView and prepareAction in that order, because each
 * step uses views or place data set by the one before. Submitting starts UserStatusUpdateTask or
 * PhotoStatusUpdateTask, chosen by whether an image file is attached. Both tasks build a transfer
 * object from the shared fields, pass failures to handleException through mException, and on
 * success clear the saved draft and finish after a delay.
 */
package com.draveno.activity.status;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.draveno.R;
import com.draveno.activity.BaseMapActivity;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.album.UserAlbumListActivity;
import com.draveno.activity.map.MapPlaceShowActivity;
import com.draveno.activity.place.PlaceCheckinCreateActivity;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.PlaceCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.fao.ImageFAO;
import com.draveno.fao.PreferenceFAO;
import com.draveno.map.MapUtils;
import com.draveno.map.PinItemizedOverlay;
import com.draveno.sao.LocationSAO;
import com.draveno.security.LoginAuth;
import com.draveno.to.AlbumTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.RewardTO;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserStatusTOA;
import com.draveno.util.DebugUtils;
import com.draveno.util.ImageUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.WidgetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class UserStatusUpdateActivity extends BaseMapActivity {
	/**
	 * Log tag passed to DebugUtils when a task is already running or a TOAException is caught.
	 */
	private static final String TAG = "com.foobar.activity.UserStatusUpdateActivity";
	/**
	 * Written by onSaveInstanceState whenever either update task is in the RUNNING state.
	 */
	private static final String SIS_RUNNING_KEY = "running";
	/**
	 * Extra keys shared by the show helpers and parseIntent. Each key must be read with the same
	 * type it was written with (stream type as byte, intent type as short, ids as long or int). If
	 * a key is missing or has another type, the Bundle getter returns its default of 0 or null.
	 */
	public static final String INTENT_EXTRA_RESPONSE_TO_SID = "Response_to_sid";
	public static final String INTENT_EXTRA_RESPONSE_TO_UID = "Response_to_uid";
	public static final String INTENT_EXTRA_RESPONSE_TO_USERNAME = "Response_to_username";
	public static final String INTENT_EXTRA_RESPONSE_TO_ROOT_SID = "Response_to_root_sid";
	public static final String INTENT_EXTRA_STREAM_TYPE_ID = "Stream_Type_Id";
	public static final String INTENT_EXTRA_CHECKIN_PLACE_ID = "Checkin_Place_ID";
	public static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";
	public static final String INTENT_EXTRA_INTENT_TYPE_ID = "Intent_Type_Id";
	public static final String INTENT_EXTRA_ALBUM_ID = "Album_Id";
	public static final String INTENT_EXTRA_ALBUM_TO = "AlbumTO";
	public static final String INTENT_EXTRA_ACTIVITY_REQUEST_TYPE_ID = "Activity_Reqeust_Type_Id";
	private static final String INTENT_ACTION = "com.foobar.action.status.UpdateUserStatus";
	/**
	 * Key under which returnResult hands the server's PhotoStatusCTO back to the calling activity.
	 */
	public static final String INTENT_EXTRA_PHOTO_STATUS_CTO = "Photo_Status_CTO";
	/**
	 * Request codes for startActivityForResult. onActivityResult handles the two image-pick codes
	 * the same way and handles the album code separately.
	 */
	public static final int REQUEST_CODE_PICK_IMAGE = 0;
	public static final int REQUEST_CODE_PICK_IMAGE_LOCAL_DEVICE = 1;
	public static final int REQUEST_CODE_PICK_IMAGE_SD_CARD = 2;
	public static final int REQUEST_CODE_GET_USER_ALBUM_ID = 3;
	public static final int REQUEST_CODE_GET_USER_ALBUM_TO = 4;
	/**
	 * Internal exception code that PhotoStatusUpdateTask raises when compression yields no file.
	 * handleException shows a message for it only when mDataRequestTypeId is 22, which only the
	 * photo task sets.
	 */
	private static final int Exception_Code_Image_Size_Exceed_Maximum_Size = 100;
	
	private Button mCancelButton;
	private TextView mTitleTextView;
	private Button mMapViewButton;
	private ImageButton mLocateMeImageButton;
	private ImageButton mPlaceInfoButton;
	private TextView mPlaceNameTextView;
	private TextView mPlaceAddressTextView;
	private EditText mStatusInputEditText;
	private Button mSubmitButton;
	private Button mLocateMeButton;
	private TextView mRemainCharacterTextView;
	private Button mChoosePhotoButton;
	private Button mChooseAlbumButton;
	private Button mCancelAlbumButton;
	private ImageView mPhotoPreviewImageView;
	private TextView mAlbumNameTextView;
	private LinearLayout mPhotoAlbumLinearLayout;
	private RelativeLayout mRootLayout;
	
	private ProgressIndicatorView mProgressIndicatorView;
	
	private MapView mMapView;
	private PinItemizedOverlay mPinItemizedoverlay;
	
	/**
	 * References to the running tasks. They are kept so a second start can be refused while one is
	 * RUNNING, and each is nulled in its onPostExecute.
	 */
	private AsyncTask<Void, Void, HashMap<String, Object>> mUserStatusUpdateTask;
	private AsyncTask<Void, Void, HashMap<String, Object>> mPhotoStatusUpdateTask;
	
	/**
	 * Reply targets read from the intent. When the extras are absent they stay 0 or null, and they
	 * are sent to the server in that state.
	 */
	private long mResponseToSid = 0L;
	private String mResponseToUserName = null;
	private int mResponseToUid = 0;
	private long mResponseToRootSid;
	/**
	 * Stream type read as a byte. With 0 the tasks send a fixed type: 1 for text and 2 for photo.
	 * When this is 2, postStatus requires an attached image and allows empty text.
	 */
	private byte mStreamTypeId;
	private String mPuid = null;
	private PlaceTO mPlaceTO = null; 
	/**
	 * Set to 21 by the text task and 22 by the photo task just before handleException runs, so
	 * that method can tell which upload failed.
	 */
	private int mDataRequestTypeId; 
	private boolean mIsProviderEnabled = false;
	/**
	 * Set to 1 when falling back to stored GPS coordinates and to 2 when a resolved place is used;
	 * passed to PlaceCheckinCreateActivity.
	 */
	private int mGPSDataSourceTypeId; 
	/**
	 * Reset at each locate request so the handler opens the check-in screen at most once for that
	 * request.
	 */
	private boolean mIsLocationReceived = false;
	private Uri mSelectedImageUri = null;
	/**
	 * Attached image. A non-null value sends postStatus down the photo path. The photo task may
	 * replace it with a compressed copy.
	 */
	private File mFile = null;
	private String mStatusText = null;
	/**
	 * Sent as the place visibility by both tasks. No code in this class assigns it, so the int
	 * default 0 is what gets sent.
	 */
	private int mPlaceVisibilityTypeId; 
	/**
	 * Status returned by a successful photo upload. returnResult passes it back to the caller.
	 */
	private PhotoStatusCTO mPhotoStatusCTO;
	private short mIntentTypeId;
	/**
	 * 0 means no album. cancelAlbum resets it to 0, and parseIntent and onActivityResult overwrite
	 * it from an AlbumTO when one is given.
	 */
	private int mAlbumId; 
	/**
	 * When this is 157, delayFinish returns a result to the caller instead of just finishing.
	 */
	private int mActivityRequestTypeId; 
	private AlbumTO mAlbumTO; 
	
	private String mLocationProvider; 
	private LocationManager mLocationManager; 
	/**
	 * True when the place comes from preferences rather than from the intent. Only then does
	 * onResume replace the place if the stored current place has changed.
	 */
	private boolean mIsFromCurrentLocation = true; 
	private boolean mIsInfoRetrieved;
	private boolean mIsLoading = false;
	/**
	 * Written on the background thread by doInBackground, then read and cleared on the UI thread
	 * by handleException.
	 */
	private TOAException mException = null;
	/**
	 * Incremented on each failure with exception code 4; nothing in this class resets it.
	 */
	private int mRetryNo = 0;
	/**
	 * Set to false on failure, so tryAgain knows to repeat the post or the location request.
	 * tryAgain sets each flag back to true before retrying.
	 */
	private boolean mIsPostStatusSuccess = true;
	private boolean mIsLocateMeSuccess = true;
	/**
	 * While paused, the reward overlay and the network retry dialog are not shown.
	 */
	private boolean mIsPaused = false;
	
	/**
	 * Caps the input through a LengthFilter and is also the base for the remaining-character
	 * count.
	 */
	private static final int MAX_STATUS_TEXT_LENGTH = 1000;
	/**
	 * Largest width or height, in pixels, of the preview thumbnail built from a picked image.
	 */
	private static final int MAX_THUMBNAIL_BITMAP_WIDTH_OR_HEIGHT = 250;
	
	/**
	 * Starts the activity with no extras. getExtras then returns null, parseIntent skips
	 * everything, and prepareData loads the place from preferences.
	 */
	public static void show(Context context) {
		Intent intent = new Intent(context, UserStatusUpdateActivity.class);
		context.startActivity(intent);
	}

	public static void show(Context context, String checkinPuid) {
		Intent intent = new Intent(context, UserStatusUpdateActivity.class);
		intent.putExtra(INTENT_EXTRA_CHECKIN_PLACE_ID, checkinPuid);
		context.startActivity(intent);
	}

	/**
	 * The place is passed as a Parcelable. parseIntent takes the puid from it and clears
	 * mIsFromCurrentLocation, so onResume keeps this place.
	 */
	public static void show(Context context, PlaceTO placeTO) {
		Intent intent = new Intent(context, UserStatusUpdateActivity.class);
		intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
		context.startActivity(intent);
	}
	
	/**
	 * Copies the reply target, stream type and intent type from an existing status. A null status
	 * or place leaves those extras unset, so parseIntent reads 0 or null for them.
	 */
	public static void show(
			Context context,
			UserStatusCTO userStatusCTO, 
			PlaceTO placeTO) {
		Intent intent = new Intent(context, UserStatusUpdateActivity.class);
		if (userStatusCTO != null) {
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_SID, userStatusCTO.getToStatusId());
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_USERNAME, userStatusCTO.getToUserName());
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_UID, userStatusCTO.getToUid());
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_ROOT_SID, userStatusCTO.getToRootSid());
			intent.putExtra(INTENT_EXTRA_STREAM_TYPE_ID, userStatusCTO.getStreamTypeId());
			intent.putExtra(INTENT_EXTRA_INTENT_TYPE_ID, userStatusCTO.getIntentTypeId());
		}
		if (placeTO != null) {
			intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
		}
		context.startActivity(intent);
	}
	
	/**
	 * Same as the previous helper, but the album id is always written; 0 means no album.
	 */
	public static void show(
			Context context,
			UserStatusCTO userStatusCTO, 
			PlaceTO placeTO,
			int albumId) {
		Intent intent = new Intent(context, UserStatusUpdateActivity.class);
		if (userStatusCTO != null) {
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_SID, userStatusCTO.getToStatusId());
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_USERNAME, userStatusCTO.getToUserName());
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_UID, userStatusCTO.getToUid());
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_ROOT_SID, userStatusCTO.getToRootSid());
			intent.putExtra(INTENT_EXTRA_STREAM_TYPE_ID, userStatusCTO.getStreamTypeId());
			intent.putExtra(INTENT_EXTRA_INTENT_TYPE_ID, userStatusCTO.getIntentTypeId());
		}
		if (placeTO != null) {
			intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
		}
		intent.putExtra(INTENT_EXTRA_ALBUM_ID, albumId);
		context.startActivity(intent);
	}
	
	/**
	 * The album is passed as a Serializable. parseIntent derives mAlbumId from it, which overrides
	 * any plain album id extra.
	 */
	public static void show(
			Context context,
			UserStatusCTO userStatusCTO, 
			PlaceTO placeTO,
			AlbumTO albumTO) {
		Intent intent = new Intent(context, UserStatusUpdateActivity.class);
		if (userStatusCTO != null) {
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_SID, userStatusCTO.getToStatusId());
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_USERNAME, userStatusCTO.getToUserName());
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_UID, userStatusCTO.getToUid());
			intent.putExtra(INTENT_EXTRA_RESPONSE_TO_ROOT_SID, userStatusCTO.getToRootSid());
			intent.putExtra(INTENT_EXTRA_STREAM_TYPE_ID, userStatusCTO.getStreamTypeId());
			intent.putExtra(INTENT_EXTRA_INTENT_TYPE_ID, userStatusCTO.getIntentTypeId());
		}
		if (placeTO != null) {
			intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
		}
		if (albumTO != null) {
			intent.putExtra(INTENT_EXTRA_ALBUM_TO, albumTO);
		}
		context.startActivity(intent);
	}

	/**
	 * Reply to a status by id only; the user id and name stay at their defaults.
	 */
	public static void show(
			Context context, 
			long responseToSid) {
		Intent intent = new Intent(context, UserStatusUpdateActivity.class);
		intent.putExtra(INTENT_EXTRA_RESPONSE_TO_SID, responseToSid);
		context.startActivity(intent);
	}

	public static void show(
			Context context, 
			int responseToUid, 
			String responseToUserName) {
		Intent intent = new Intent(context, UserStatusUpdateActivity.class);
		intent.putExtra(INTENT_EXTRA_RESPONSE_TO_USERNAME, responseToUserName);
		intent.putExtra(INTENT_EXTRA_RESPONSE_TO_UID, responseToUid);
		context.startActivity(intent);
	}

	public static void show(
			Context context, 
			long				responseToSid, 
			int					responseToUid, 
			String				responseToUserName) {
		Intent intent = new Intent(context, UserStatusUpdateActivity.class);
		intent.putExtra(INTENT_EXTRA_RESPONSE_TO_SID, responseToSid);
		intent.putExtra(INTENT_EXTRA_RESPONSE_TO_USERNAME, responseToUserName);
		intent.putExtra(INTENT_EXTRA_RESPONSE_TO_UID, responseToUid);
		context.startActivity(intent);
	}

	public static void show(
			Context context, 
			long				responseToSid, 
			int					responseToUid,
			String				responseToUserName,
			String				checkinPuid) {
		Intent intent = new Intent(context, UserStatusUpdateActivity.class);
		intent.putExtra(INTENT_EXTRA_RESPONSE_TO_SID, responseToSid);
		intent.putExtra(INTENT_EXTRA_RESPONSE_TO_USERNAME, responseToUserName);
		intent.putExtra(INTENT_EXTRA_RESPONSE_TO_UID, responseToUid);
		intent.putExtra(INTENT_EXTRA_CHECKIN_PLACE_ID, checkinPuid);
		context.startActivity(intent);
		
	}

	public static void show(
			Context context, 
			long			responseToSid, 
			int				responseToUid,
			String			responseToUserName,
			PlaceTO			placeTO) {
		Intent intent = new Intent(context, UserStatusUpdateActivity.class);
		intent.putExtra(INTENT_EXTRA_RESPONSE_TO_SID, responseToSid);
		intent.putExtra(INTENT_EXTRA_RESPONSE_TO_USERNAME, responseToUserName);
		intent.putExtra(INTENT_EXTRA_RESPONSE_TO_UID, responseToUid);
		intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
		context.startActivity(intent);
	}
	
	/**
	 * Forces stream type 2, so the screen will not post without an image. The cast to byte is
	 * needed because parseIntent reads the value with getByte, and an int extra would read back as
	 * 0. activityRequestTypeId decides what delayFinish does.
	 */
	public static void showForResult(Activity activity, int requestCode, PlaceTO placeTO, int albumId, int activityRequestTypeId) {
		Intent intent = new Intent(activity, UserStatusUpdateActivity.class);
		if (placeTO != null) {
			intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
		}
		intent.putExtra(INTENT_EXTRA_ALBUM_ID, albumId);
		intent.putExtra(INTENT_EXTRA_STREAM_TYPE_ID, (byte) 2);
		intent.putExtra(INTENT_EXTRA_ACTIVITY_REQUEST_TYPE_ID, activityRequestTypeId);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Same as the album-id variant, except the AlbumTO extra is written even when null.
	 * parseIntent then leaves mAlbumId at whatever the intent holds, which is 0 here.
	 */
	public static void showForResult(Activity activity, int requestCode, PlaceTO placeTO, AlbumTO albumTO, int activityRequestTypeId) {
		Intent intent = new Intent(activity, UserStatusUpdateActivity.class);
		if (placeTO != null) {
			intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
		}
		intent.putExtra(INTENT_EXTRA_ALBUM_TO, albumTO);
		intent.putExtra(INTENT_EXTRA_STREAM_TYPE_ID, (byte) 2);
		intent.putExtra(INTENT_EXTRA_ACTIVITY_REQUEST_TYPE_ID, activityRequestTypeId);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Only reached from delayFinish when mActivityRequestTypeId is 157. The result carries the
	 * server's PhotoStatusCTO, or null if no photo was posted.
	 */
	private void returnResult() {
		Intent returnData = new Intent();
		returnData.putExtra(INTENT_EXTRA_PHOTO_STATUS_CTO, mPhotoStatusCTO);
		setResult(Activity.RESULT_OK, returnData);
		finish();
	}
	/**
	 * parse intent sent by other activity
	 * @param intent
	 */
	private void parseIntent(Intent intent) {
		
		// With no extras at all, no field is touched here, and prepareData later fills in the
		// place.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// For status
			mResponseToSid = bundle.getLong(INTENT_EXTRA_RESPONSE_TO_SID);
			mResponseToUid = bundle.getInt(INTENT_EXTRA_RESPONSE_TO_UID);
			mResponseToUserName = bundle.getString(INTENT_EXTRA_RESPONSE_TO_USERNAME);
			mResponseToRootSid = bundle.getLong(INTENT_EXTRA_RESPONSE_TO_ROOT_SID);
			
			// For photo
			mStreamTypeId = bundle.getByte(INTENT_EXTRA_STREAM_TYPE_ID);
			mIntentTypeId = bundle.getShort(INTENT_EXTRA_INTENT_TYPE_ID);
			mAlbumId = bundle.getInt(INTENT_EXTRA_ALBUM_ID);
			mActivityRequestTypeId = bundle.getInt(INTENT_EXTRA_ACTIVITY_REQUEST_TYPE_ID);
			
			// for place
			PlaceTO placeTO = bundle.getParcelable(INTENT_EXTRA_PLACE_TO);
			if (placeTO != null) {
				mPlaceTO = placeTO;
				mPuid = mPlaceTO.getPuid();
				mIsFromCurrentLocation = false;
			} else {
				mPlaceTO = PlaceTO.getPlaceFromPreference();
				mIsFromCurrentLocation = true;
			}
			
			// for album
			mAlbumTO = (AlbumTO) bundle.getSerializable(INTENT_EXTRA_ALBUM_TO);
			if (mAlbumTO != null) {
				mAlbumId = mAlbumTO.getAid();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_PICK_IMAGE_LOCAL_DEVICE:
		case REQUEST_CODE_PICK_IMAGE_SD_CARD:
			if (resultCode == RESULT_OK) {
				// The content Uri is kept for compression later. mFile is resolved from it so the
				// photo task can check its size and upload it.
				mSelectedImageUri = data.getData();
				mFile = ImageUtils.getImageFile(this, mSelectedImageUri);
				mPhotoPreviewImageView.setImageBitmap(ImageUtils.createThumbnailBitmap(this, mSelectedImageUri, MAX_THUMBNAIL_BITMAP_WIDTH_OR_HEIGHT));
				// Shows the photo/album row, which stays hidden until an image is picked.
				// updateAlbum shows the album name again if an album was already chosen.
				mPhotoAlbumLinearLayout.setVisibility(View.VISIBLE);
				updateAlbum();
			}
			break;
		// The album list returns an AlbumTO. The id and the visible name are updated only when the
		// album is present.
		case REQUEST_CODE_GET_USER_ALBUM_TO:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					AlbumTO albumTO = (AlbumTO) bundle.getSerializable(INTENT_EXTRA_ALBUM_TO);
					if (albumTO != null) {
						mAlbumTO = albumTO;
						mAlbumId = mAlbumTO.getAid();
						updateAlbum();
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The login check comes first. The original intent is forwarded so login can come back
		// here. The return skips layout and listeners, which is why onDestroy checks
		// mLocationManager for null.
		if (!LoginAuth.isLogin()) {
			UserLoginActivity.show(this, getIntent());
			finish();
			return;
		}
		
		// parse intent sent by other activity
		Intent intent 							= getIntent();
		parseIntent(intent);
				
		// Android requires requestWindowFeature before setContentView, otherwise it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.status_update);
		
		// The order matters: views must exist before data fills them, and listeners are attached
		// last.
		prepareView();
		prepareData();
		populateView();
		prepareAction();
		
	}
	
	private void prepareView() {
		mRootLayout							= (RelativeLayout) findViewById(R.id.Status_Update_Root_RelativeLayout);
		mCancelButton 						= (Button) findViewById(R.id.Status_Update_Left_Button);
		mTitleTextView 						= (TextView) findViewById(R.id.Status_Update_Title_TextView);
		mMapViewButton						= (Button) findViewById(R.id.Status_Update_MapView_Button);
		mLocateMeImageButton 				= (ImageButton) findViewById(R.id.Status_Update_Locate_Me_ImageButton);
		mPlaceInfoButton					= (ImageButton) findViewById(R.id.Status_Update_Place_Info_ImageButton);
		mPlaceNameTextView					= (TextView) findViewById(R.id.Status_Update_Place_Name_TextView);
		mPlaceAddressTextView 				= (TextView) findViewById(R.id.Status_Update_Place_Address_TextView);
		mStatusInputEditText				= (EditText) findViewById(R.id.Status_Update_Status_Input_EditText);
		mSubmitButton 						= (Button) findViewById(R.id.Status_Update_Post_Status_Button);
		mLocateMeButton 					= (Button) findViewById(R.id.Status_Update_Locate_Me_Button);
		mChoosePhotoButton 					= (Button) findViewById(R.id.Status_Update_Choose_Photo_Button);
		mRemainCharacterTextView 			= (TextView) findViewById(R.id.Status_Update_Remain_Character_Count_TextView);
		mPhotoAlbumLinearLayout 			= (LinearLayout) findViewById(R.id.Status_Update_Photo_Album_Button_LinearLayout);
		// Hidden until an image is picked in onActivityResult.
		mPhotoAlbumLinearLayout.setVisibility(View.GONE);
		mPhotoPreviewImageView 				= (ImageView) findViewById(R.id.Status_Update_Photo_ImageView);
		mAlbumNameTextView 					= (TextView) findViewById(R.id.Status_Update_Album_Name_TextView);
		mChooseAlbumButton 					= (Button) findViewById(R.id.Status_Update_Choose_Album_Button);
		mCancelAlbumButton 					= (Button) findViewById(R.id.Status_Update_Cancel_Album_Button);
		mMapView 							= (MapView) findViewById(R.id.Status_Update_Current_Place_MapView);
		Drawable 	DefaultMapDrawable 		= getResources().getDrawable(R.drawable.map_pin);
		// The overlay is created once here with the pin drawable and reused by populateMap.
		mPinItemizedoverlay 				= new PinItemizedOverlay(DefaultMapDrawable, this);
	}
	
	/**
	 * Fallback for when parseIntent set no place, for example with no extras at all. It also sets
	 * mPuid, which parseIntent's preference branch does not set.
	 */
	private void prepareData() {
		if (mPlaceTO == null) {
			mIsFromCurrentLocation = true;
			mPlaceTO	= PlaceTO.getPlaceFromPreference();
			if (mPlaceTO != null) {
				mPuid 		= mPlaceTO.getPuid();
			}
		}
	}
	
	private void populateView() {
		// Clears the image buttons' default backgrounds so only their icons show.
		mLocateMeImageButton.setBackgroundDrawable(null);
		mPlaceInfoButton.setBackgroundDrawable(null);
		mMapView.setBuiltInZoomControls(true);
		updatePlace();
	}
	
	private void prepareAction() {
		// The locate button and the locate image button both start the same location request.
		mLocateMeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getCurrentLocation();
			}
		});
		
		mMapViewButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Opens the map screen with a one-item list holding the current place; does
				// nothing if there is no place.
				if (mPlaceTO != null) {
					PlaceCTO placeCTO = new PlaceCTO();
					placeCTO.setPlaceTO(mPlaceTO);
					ArrayList<PlaceCTO> placeList = new ArrayList<PlaceCTO>();
					placeList.add(placeCTO);
					MapPlaceShowActivity.show(v.getContext(), placeList, null);
				}
			}
		});
		
		mChoosePhotoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				choosePhoto();
			}
		});

		mLocateMeImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getCurrentLocation();
			}
		});

		mPlaceInfoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getPlaceInfo();
			}
		});

		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				postStatus();
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
		
		// Tapping the preview opens the same source/delete menu as the choose-photo button.
		mPhotoPreviewImageView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				choosePhoto();
			}
		});
		
		mChooseAlbumButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				chooseAlbum();
			}
		});
		
		mCancelAlbumButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				cancelAlbum();
			}
		});
		
		// The watcher keeps the remaining count current. The filter stops typing past
		// MAX_STATUS_TEXT_LENGTH.
		mStatusInputEditText.addTextChangedListener(mTextWatcher);
		mStatusInputEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_STATUS_TEXT_LENGTH)});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (mUserStatusUpdateTask != null && mUserStatusUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
		if (mPhotoStatusUpdateTask != null && mPhotoStatusUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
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
		saveContent();
		mIsPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsPaused 					= false;
		String content 				= getContent();
		if (!StringUtils.isNullOrEmpty(content)) {
			mStatusInputEditText.setText(content);
		}
		
		updateCharsRemain();
		
		// Only a place taken from preferences is refreshed. A place passed in the intent is never
		// replaced here.
		if (mIsFromCurrentLocation && PlaceTO.isCurrentPlaceChanged(mPlaceTO)) {
			mPlaceTO	= PlaceTO.getPlaceFromPreference();
			if (mPlaceTO != null) {
				mPuid		= mPlaceTO.getPuid();
			}
			updatePlace();
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// getCurrentLocation and onDestroy depend on this manager, which is set on every start.
		mLocationManager		= (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running text upload with interruption before the activity goes away.
		if (mUserStatusUpdateTask != null && mUserStatusUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
			mUserStatusUpdateTask.cancel(true);
		}
		
		// the activity may finish in onCreate before onStart has set the location manager
		if (mLocationManager != null) {
			// Unregisters the listener so location callbacks stop reaching this activity's handler
			// after it is destroyed.
			mLocationManager.removeUpdates(mCurrentLocationListener);
		}
		mLocationManager		= null;
		super.onDestroy();
	}
	
	/**
	 * MapActivity subclasses must implement this method; no route is drawn on this map.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		// don't display route on map
		return false;
	}
	
	/**
	 * Only non-empty text is written. An empty field leaves whatever draft was stored before.
	 */
	private void saveContent() {
		String content 					= null;
		
		if (mStatusInputEditText.getText() != null)
			content 					= mStatusInputEditText.getText().toString();
		if (!StringUtils.isNullOrEmpty(content))
			PreferenceFAO.putString("Status_Update_Incomplete_Content_Text", content);
	}
	
	/**
	 * clear incomplete status
	 */
	private void clearContent() {
		// The null check allows this to be called before the views exist; the stored draft is
		// cleared either way.
		if (mStatusInputEditText != null) {
			mStatusInputEditText.setText("");
		}
		PreferenceFAO.putString("Status_Update_Incomplete_Content_Text", "");
	}
	
	/**
	 * get saved incomplete status
	 * @return incomplete status
	 */
	private String getContent() {
		// Returns the saved draft, or the empty-string default when none is stored.
		return PreferenceFAO.getString("Status_Update_Incomplete_Content_Text", "");
	}
	
	/**
	 * user canceled status update
	 */
	private void cancel() {
		// Confirming throws away the draft and closes the screen. Cancelling only closes the
		// dialog and keeps the text.
		new AlertDialog.Builder(this)
		.setTitle(StringUtils.getLocalizedString(R.string.User_Status_Update_Popup_Cancel_Title_Text))
		.setMessage(StringUtils.getLocalizedString(R.string.User_Status_Update_Popup_Cancel_Text))
		.setPositiveButton(
				StringUtils.getLocalizedString(R.string.Button_OK_Text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						clearContent();
						finish();
					}
				})
		.setNegativeButton(
				StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.cancel();
					}
				})
		.show();
	}
	
	/**
	 * popup choose photo source/delete photo menu
	 */
	private void choosePhoto() {
		// The item order must match the switch cases below: 0 and 1 are the image sources and 2
		// removes the photo.
		CharSequence[] items 			= {StringUtils.getLocalizedString(R.string.Photo_Choose_Source_Local_Device_Button_Text),
				StringUtils.getLocalizedString(R.string.Photo_Choose_Source_SDCard_Button_Text),
				StringUtils.getLocalizedString(R.string.Photo_Choose_Source_Delete_Photo_Button_Text)
		};
		AlertDialog.Builder builder 	= new AlertDialog.Builder(this);
		builder.setTitle(StringUtils.getLocalizedString(R.string.Photo_Choose_Source_Title_Text));
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch(item) {
				case 0:
					// The same code is passed twice to pickImage, and onActivityResult receives it
					// as the request code.
					ImageUtils.pickImage(UserStatusUpdateActivity.this, REQUEST_CODE_PICK_IMAGE_LOCAL_DEVICE, REQUEST_CODE_PICK_IMAGE_LOCAL_DEVICE);
					dialog.cancel();
					break;
				case 1:
					ImageUtils.pickImage(UserStatusUpdateActivity.this, REQUEST_CODE_PICK_IMAGE_SD_CARD, REQUEST_CODE_PICK_IMAGE_SD_CARD);
					dialog.cancel();
					break;
				case 2:
					// delete selected image
					mFile = null;
					mPhotoPreviewImageView.setImageBitmap(null);
					mPhotoAlbumLinearLayout.setVisibility(View.GONE);
					cancelAlbum();
					dialog.cancel();
					break;
				default:
					break;
				}
			}
		});
		AlertDialog alert 				= builder.create();
		alert.show();
	}
	
	/**
	 * pop chose album dialog
	 */
	private void chooseAlbum() {
		// The chosen album comes back in onActivityResult under REQUEST_CODE_GET_USER_ALBUM_TO.
		UserAlbumListActivity.showForResult(this, 1, REQUEST_CODE_GET_USER_ALBUM_TO);
	}
	
	
	/**
	 * After this the photo task sends album id 0, and the album name and cancel button are hidden.
	 */
	private void cancelAlbum() {
		// clear album id
		mAlbumTO = null;
		mAlbumId = 0;
		mAlbumNameTextView.setText(null);
		mCancelAlbumButton.setVisibility(View.GONE);
	}
	
	/**
	 * Does nothing when no album is chosen, so the name and the cancel button keep their current
	 * state.
	 */
	private void updateAlbum() {
		if (mAlbumTO != null) {
			mAlbumNameTextView.setText(mAlbumTO.getAlbumName());
			mCancelAlbumButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void postStatus() {
		// The text is read from the field at submit time, and the background tasks read this value
		// later.
		if (mStatusInputEditText != null && mStatusInputEditText.getText() != null)
			mStatusText 			= mStatusInputEditText.getText().toString();
		// The checks run in order. Example: stream type 0 with empty text shows the empty-text
		// toast. Stream type 2 with empty text and an attached file starts the photo task. Any
		// text without a file starts the text task.
		if (StringUtils.isNullOrEmpty(mStatusText) && mStreamTypeId != 2) {
			Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Error_Status_Text_Is_Empty), Toast.LENGTH_LONG).show();
		} else if (mStreamTypeId == 2 && mFile == null) {
			Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Photo_NOT_Attached), Toast.LENGTH_LONG).show();
		} else if (mFile == null){
			// normal user status update
			doUserStatusUpdate();
			// Submit stays disabled until onStopLoading enables it again when the task ends.
			mSubmitButton.setEnabled(false);
		} else {
			// photo status update
			doPhotoStatusUpdate();
			mSubmitButton.setEnabled(false);
		}

	}
	
	/**
	 * The name, the address and the map pin are refreshed together from mPlaceTO.
	 */
	private void updatePlace() {
		populatePlace();
		populateMap();
	}
	
	private void populatePlace() {
		if (mPlaceTO != null) {
			mPlaceNameTextView.setText(mPlaceTO.getPlaceName());
			mPlaceAddressTextView.setText(mPlaceTO.getAddress());
		} else {
			// With no place only the address line is set, and the place name keeps whatever it
			// showed before.
			mPlaceAddressTextView.setText(StringUtils.getLocalizedString(R.string.Status_Update_Not_Checkin_Place_Text));
		}
	}
	
	/**
	 * Adds a pin for the place to the shared overlay and centres the map on the overlay's centre
	 * at zoom level 15. Does nothing without a place.
	 */
	private void populateMap() {
		if (mPlaceTO != null) {
			double latitude = mPlaceTO.getLatitude();
			double longitude	= mPlaceTO.getLongitude();
			GeoPoint geoPoint 			= MapUtils.getGeoPoint(latitude, longitude);
			OverlayItem overlayitem 	= new OverlayItem(geoPoint, mPlaceTO.getPlaceName(), mPlaceTO.getAddress());
			List<Overlay> mapOverlays 	= mMapView.getOverlays();
			mPinItemizedoverlay.addOverlay(overlayitem);
			mapOverlays.add(mPinItemizedoverlay);
			
			GeoPoint mPlaceTOCenter 	= mPinItemizedoverlay.getCenter();
			mMapView.getController().animateTo(mPlaceTOCenter);
			mMapView.getController().setCenter(mPlaceTOCenter);
			mMapView.getController().setZoom(15);
		}
	}
	
	private void showProgress() {
		// The null check makes repeated calls show a single indicator, centred in the root layout.
		if (mProgressIndicatorView == null) {
			mProgressIndicatorView = new ProgressIndicatorView(this);
			mProgressIndicatorView.fadeIn();
			RelativeLayout.LayoutParams 	layoutParams;
			layoutParams = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mRootLayout.addView(mProgressIndicatorView, layoutParams);
		}
	}
	
	private void hideProgress() {
		// Nulling the reference lets the next showProgress create a fresh indicator.
		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			mProgressIndicatorView = null;
		}
	}
	
	
	/**
	 * Public entry for filling the input from outside; the count is updated right away.
	 */
	public void setText(String text) {
		mStatusInputEditText.setText(text);
		updateCharsRemain();
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {

		// Only the after-change callback is used, so the count is recomputed once per edit.
		public void afterTextChanged(Editable e) {
			updateCharsRemain();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};
	
	/**
	 * detect remaining characters
	 */
	public void updateCharsRemain() {
		// Example: 12 characters typed gives 1000 - 12 = 988.
		int remaining = MAX_STATUS_TEXT_LENGTH - mStatusInputEditText.length();
		mRemainCharacterTextView.setText(new StringBuilder().append(remaining).toString());
	}

	public void onRewardReceived(HashMap<String, Object> resultValueMap) {
		// The reward is pulled from the server result map and shown over the root layout, but not
		// while the activity is paused.
		RewardTO totalRewardTO = WidgetUtils.getReward(resultValueMap);
		if (totalRewardTO != null && !mIsPaused) {
			WidgetUtils.showReward(this, mRootLayout, totalRewardTO.getRewardCredit(), totalRewardTO.getRewardActivity());
		}
	
	}
	
	public void showReward(int credit, int activity) {
	}
	
	private void updateProgress(String progress){
		// Does nothing when no indicator is showing, so callers need not check.
		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.updateProgressText(progress);
		}
	}
	
	private void enableEntry() {
		mStatusInputEditText.setEnabled(true);
		mSubmitButton.setEnabled(true);
	}
	
	private void disableEntry() {
		mStatusInputEditText.setEnabled(false);
		mSubmitButton.setEnabled(false);
	}
	
	private void handleException() {
		// Handles the last stored failure by its exception code. 401 logs out and goes to login,
		// 400 maps API error codes to toasts, and 4 either schedules a retry or offers a retry
		// dialog. mException is cleared at the end so each failure is handled once.
		if (mException != null) {
			int exceptionCode 	= mException.getExceptionCode();
			int aPIErrorCode	= mException.getAPIErrorCode();
			switch (exceptionCode) {
			case 4:
				mIsInfoRetrieved = false;
				// retry after a short delay while the retry budget allows it
				if (++mRetryNo <= 0) {
					
					long 				delay 				= 500L;
					Timer 				timer 				= new Timer();
					try {
						timer.schedule(
								new TimerTask()
								{
									public void run() {
										runOnUiThread(new Runnable() {
											public void run() {
												tryAgain();

											}
										});
									}
								}, 
								delay);
						mIsInfoRetrieved 	= true;
					} catch (IllegalArgumentException e) {
					} catch (IllegalStateException e) {
					}
				} else {
					if (!mIsPaused) {
						// close the loading view and let the user check the network setting
						onStopLoading();
						tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
								StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
					}
				}
				break;
			case 401:
				// The session is cleared and the user is sent to login with the original intent,
				// then this screen closes.
				LoginAuth.logoutAndCleanup();
				UserLoginActivity.show(this, getIntent());
				finish();
				break;
			case 400:
				// Each known API error code shows its own message. Codes that are not listed, such
				// as 10, fall back to the generic update-failed message.
				switch (aPIErrorCode) {
				case 1:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Error_Status_Text_Is_Empty), Toast.LENGTH_LONG).show();
					break;
				case 2:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Error_Location_Not_Exist), Toast.LENGTH_LONG).show();
					break;
				case 3:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Error_Stream_Type_Unknow), Toast.LENGTH_LONG).show();
					break;
				case 4:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Error_To_Status_Not_Exist), Toast.LENGTH_LONG).show();
					break;
				case 5:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Error_To_Root_Status_Not_Exist), Toast.LENGTH_LONG).show();
					break;
				case 6:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Error_To_User_Not_Exist), Toast.LENGTH_LONG).show();
					break;
				case 7:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Error_Content_Size_Exeed_Maximum_Allowed), Toast.LENGTH_LONG).show();
					break;
				case 8:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Duplicate_Status), Toast.LENGTH_LONG).show();
					break;
				case 9:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Fail_to_Update_Status), Toast.LENGTH_LONG).show();
					break;
				case 11:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Error_Photo_Size_Exceed_Maximum_Allowed), Toast.LENGTH_LONG).show();
					break;
				case 12:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Error_Image_Format_Not_Allowed), Toast.LENGTH_LONG).show();
					break;
				case 13:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Photo_NOT_Attached), Toast.LENGTH_LONG).show();
					break;
				case 14:
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Photo_Album_Not_Exist), Toast.LENGTH_LONG).show();
					break;
				default:{
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Fail_to_Update_Status), Toast.LENGTH_LONG).show();
					break;
				}
				}
				break;
			case Exception_Code_Image_Size_Exceed_Maximum_Size:
				// Shown only for the photo task, which sets mDataRequestTypeId to 22 before
				// calling here.
				if (mDataRequestTypeId == 22) {
					Toast.makeText(this, StringUtils.getLocalizedString(R.string.Status_Update_Error_Photo_Size_Exceed_Maximum_Allowed), Toast.LENGTH_LONG).show();
				}
				break;
			}
			
			mException 					= null;
		}
	}
	
	
	
	/**
	 * Repeats whichever action failed, the post or the location request, or both when both failed.
	 * Each flag is reset first so a new failure can set it again.
	 */
	private void tryAgain() {
		
		if (!mIsPostStatusSuccess) {
			mIsPostStatusSuccess = true;
			postStatus();
		}
		
		if (!mIsLocateMeSuccess) {
			mIsLocateMeSuccess 	= true;
			getCurrentLocation();
		}
	}
	
	
	
	/**
	 * pop up a window in case that the user check the network setting.
	 * @param title
	 * @param message
	 */
	private void tryAgain(String title, String message) {
		// Try Again calls the no-argument tryAgain. Cancel just closes the dialog.
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(
				StringUtils.getLocalizedString(R.string.Button_Text_Try_Again),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						tryAgain();
					}
				})
				.setNegativeButton(
						StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.cancel();
							}
						})
		.show();
	}
	
	private void delayFinish() {
		// Waits 5.5 seconds. The TimerTask runs on the Timer's own thread, so finish or
		// returnResult is called from there and not from the UI thread.
		long delaytime 						= 5500L;
		Timer timer 						= new Timer();
		try {
			timer.schedule(
					new TimerTask() {
						public void run() {
							switch (mActivityRequestTypeId) {
							case 157:
								returnResult();
								break;
							default:
								finish();	
								break;
							}
						}
					}, delaytime);
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		}
	}
	
	private void onRetrieveBegin() {
		// Shows the indicator with the generic updating text. getCurrentLocation then replaces
		// that text with its locating message.
		mIsLoading 					= true;
		
		showProgress();
		updateProgress(StringUtils.getLocalizedString(R.string.Is_Updating));
		
	}
	
	private void onStopLoading() {
		mIsLoading 					= false;
		
		hideProgress();
		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.resetProgressText();
		}
		// Submit and locate are enabled again whether the operation succeeded or failed.
		mSubmitButton.setEnabled(true);
		mLocateMeButton.setEnabled(true);
		
	}
	
	/**
	 * get the most accurate current location
	 */
	private void getCurrentLocation() {
		
		// Shows progress and asks the best available provider for updates, which arrive through
		// mCurrentLocationListener and mHandler. The listener asks for updates no more often than
		// every 600000 ms (10 minutes) or 1000 m. With no provider, loading stops and a dialog
		// explains why.
		try {
			onRetrieveBegin();
			updateProgress(StringUtils.getLocalizedString(R.string.Is_Locating_Me));
			// Reset so the handler opens the check-in screen once for this request.
			mIsLocationReceived = false;
			mLocationProvider = LocationSAO.getBestProvder(mLocationManager);
			if (mLocationProvider != null) {
				// Register the listener with the Location Manager to receive location updates
				mLocationManager.requestLocationUpdates(
						mLocationProvider, 
						600000L, 
						1000.0F, 
						mCurrentLocationListener);
				mLocateMeButton.setEnabled(false);
			} else {
				onStopLoading();
				WidgetUtils.showDialog(
						this, 
						StringUtils.getLocalizedString(R.string.LOCATION_Locate_Me_Fail),
						StringUtils.getLocalizedString(R.string.LOCATION_PROVIDER_NOT_AVAILABLE));
			}
		} catch (SecurityException e) {
			// Shown when access to location is refused; loading is not stopped in this branch.
			WidgetUtils.showDialog(
					this, 
					StringUtils.getLocalizedString(R.string.LOCATION_Locate_Me_Fail),
					StringUtils.getLocalizedString(R.string.LOCATION_SERVICE_SECURITY_EXCEPTION));
		}
	}
	
	/**
	 * Runs on the UI thread with results from the location listener. The bundle holds
	 * Is_Location_Changed, Current_Location_PlaceTO and Is_Provider_Enabled.
	 */
	private final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Assumes success; the failure branches set it back to false so tryAgain repeats the
			// location request.
			mIsLocateMeSuccess = true;
			Bundle bundle = msg.getData();
			onStopLoading();
			
			if (bundle.getBoolean("Is_Location_Changed")) {
				
				// retrieve place information
				PlaceTO currentLocationTO = bundle.getParcelable("Current_Location_PlaceTO");
				
				if (currentLocationTO == null) {
					mIsLocateMeSuccess = false;
					double GPSLat = PlaceTO.getGPSLatitude();
					double GPSLong = PlaceTO.getGPSLongitude(); 
					// Stored GPS coordinates of exactly 0.0/0.0 are treated as no fix, so the user
					// gets a retry dialog. Otherwise a bare place with those coordinates goes to
					// check-in creation with source type 1.
					if (GPSLat == 0.0 && GPSLong == 0.0) {
						tryAgain(StringUtils.getLocalizedString(R.string.LOCATION_Locate_Me_Fail),
								StringUtils.getLocalizedString(R.string.LOCATION_ERROR_CAN_NOT_PARSE_LOCATION));
					} else {
						PlaceTO placeTO = new PlaceTO();
						placeTO.setLongitude(GPSLong);
						placeTO.setLatitude(GPSLat);
						mGPSDataSourceTypeId = 1;
						PlaceCheckinCreateActivity.show(UserStatusUpdateActivity.this, placeTO, mGPSDataSourceTypeId);
					}
				} else {
					if (!mIsLocationReceived) {
						mIsLocationReceived = true;
						
						double GPSLat = PlaceTO.getGPSLatitude();
						double GPSLong = PlaceTO.getGPSLongitude(); 
						if (GPSLat == 0.0 && GPSLong == 0.0) {
							// do nothing
						} else {
							// check distance between place and current location
							float distance = MapUtils.getDistanceBetween(GPSLong, GPSLat, currentLocationTO.getLongitude(), currentLocationTO.getLatitude());
							if (distance > 0 && distance <= 1000.0F) {
								currentLocationTO.setLatitude(GPSLat);
								currentLocationTO.setLongitude(GPSLong);
							} 
						}
						mGPSDataSourceTypeId = 2;
						PlaceCheckinCreateActivity.show(UserStatusUpdateActivity.this, currentLocationTO, mGPSDataSourceTypeId);
					}
				}
				
				// get location once, unregister location listener
				mLocationManager.removeUpdates(mCurrentLocationListener);
				
			} else {
				// location change failed
				mIsLocateMeSuccess = false;
				// A disabled provider gets a plain dialog. Any other failure gets a retry dialog
				// that calls getCurrentLocation again.
				mIsProviderEnabled = bundle.getBoolean("Is_Provider_Enabled");
				if (!mIsProviderEnabled) {
					WidgetUtils.showDialog(
							UserStatusUpdateActivity.this, 
							StringUtils.getLocalizedString(R.string.LOCATION_Locate_Me_Fail),
							StringUtils.getLocalizedString(R.string.LOCATION_PROVIDER_DIABLED));
				} else {
					tryAgain(StringUtils.getLocalizedString(R.string.LOCATION_Locate_Me_Fail),
							StringUtils.getLocalizedString(R.string.LOCATION_ERROR_CAN_NOT_PARSE_LOCATION));
				}
				
			}
			
			
			
		}

	};
	
	/**
	 * listener for getting current accurate location
	 */
	private final LocationSAO.CurrentLocationListener mCurrentLocationListener = new LocationSAO.CurrentLocationListener(mHandler, Locale.getDefault());
	
	
	private void getPlaceInfo() {
		// Opens the place details screen for the current place; does nothing without one.
		if (mPlaceTO != null) {
			PlaceShowActivity.show(this, mPlaceTO.getPuid(), mPlaceTO);
		}
	}
	
	/**
	 * User status update
	 */
	private void doUserStatusUpdate() {
		// Only one text upload runs at a time. A second submit while one is RUNNING is only
		// logged.
		if (mUserStatusUpdateTask != null && mUserStatusUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
			DebugUtils.logWarning(TAG, "UserStatusUpdateTask is running.");
		} else {
			mIsLoading 					= true;
			mUserStatusUpdateTask = new UserStatusUpdateTask();
			mUserStatusUpdateTask.execute();
		}
	}
	/**
	 * Photo status update
	 */
	private void doPhotoStatusUpdate() {
		// Same guard as the text path: a second photo upload is refused while one is RUNNING.
		if (mPhotoStatusUpdateTask != null && mPhotoStatusUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
			DebugUtils.logWarning(TAG, "PhotoStatusUpdateTask is running. can not start another instance");
		} else {
			mIsLoading 					= true;
			mPhotoStatusUpdateTask = new PhotoStatusUpdateTask();
			mPhotoStatusUpdateTask.execute();
		}
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
	 * The worker reads the activity's fields directly and stores any failure in mException for
	 * onPostExecute.
	 */
	private class UserStatusUpdateTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
		@Override
		public void onPreExecute(){
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public HashMap<String, Object> doInBackground(Void... params) {
			HashMap<String, Object> resultValueMap = null;
			try {
				// Loads the stored place if none is set yet; the status may still go out with a
				// null place.
				if (mPlaceTO == null) {
					mPlaceTO = PlaceTO.getPlaceFromPreference();
				}
				UserStatusCTO userStatusCTO;
				switch (mStreamTypeId) {
				// Stream type 0 is sent as 1; any other value is sent as it is. Both branches copy
				// the same reply and place fields.
				case 0:
					// show status from current location
					userStatusCTO 								= new UserStatusCTO();
					userStatusCTO.setStreamTypeId((byte) 1);
					userStatusCTO.setText(mStatusText);
					userStatusCTO.setPlaceTO(mPlaceTO);
					userStatusCTO.setPlaceVisibility(mPlaceVisibilityTypeId);
					userStatusCTO.setToStatusId(mResponseToSid);
					userStatusCTO.setToRootSid(mResponseToRootSid);
					userStatusCTO.setToUid(mResponseToUid);
					userStatusCTO.setToUserName(mResponseToUserName);
					userStatusCTO.setIntentTypeId(mIntentTypeId);
					resultValueMap 				= UserStatusTOA.createUserStatus(userStatusCTO);
					break;
				default:
					userStatusCTO 								= new UserStatusCTO();
					userStatusCTO.setStreamTypeId(mStreamTypeId);
					userStatusCTO.setText(mStatusText);
					userStatusCTO.setPlaceTO(mPlaceTO);
					userStatusCTO.setPlaceVisibility(mPlaceVisibilityTypeId);
					userStatusCTO.setToStatusId(mResponseToSid);
					userStatusCTO.setToRootSid(mResponseToRootSid);
					userStatusCTO.setToUid(mResponseToUid);
					userStatusCTO.setToUserName(mResponseToUserName);
					userStatusCTO.setIntentTypeId(mIntentTypeId);
					resultValueMap 				= UserStatusTOA.createUserStatus(userStatusCTO);
					break;
				}
			} catch (TOAException e) {
				DebugUtils.logError(TAG, "UserStatusTOA.createUserStatus get TOAException: " + e.getMessage(), e);
				mException = e;
			}
			return resultValueMap;
		}
		
		@Override
		public void onPostExecute(HashMap<String, Object> resultValueMap) {
			mIsPostStatusSuccess = true;
			UserStatusCTO userStatusCTO			= null;
			if (resultValueMap != null && !resultValueMap.isEmpty()) {
				// Success is recognised only by a UserStatusCTO under this key. A null or empty
				// map counts as failure.
				userStatusCTO = (UserStatusCTO) resultValueMap.get("InfoDic_Key_WAO_USER_STATUS_CTO");
			}
			if (userStatusCTO != null) {
				// On success the draft is cleared, the reward is shown and the screen finishes
				// after the delay.
				clearContent();
				onRewardReceived(resultValueMap);
				onStopLoading();
				mUserStatusUpdateTask 				= null;
				delayFinish();
			} else {
				mUserStatusUpdateTask 				= null;
				if (mException != null) {
					// Marks the post as failed so tryAgain submits it again, and tags the failure
					// 21 for handleException.
					mIsPostStatusSuccess = false;
					mDataRequestTypeId = 21;
					handleException();
				}
			}
			
			// Runs in every case, so submit is enabled again even after a failure with no stored
			// exception.
			onStopLoading();
			mUserStatusUpdateTask 						= null;
		}
	}
	
	/**
	 * Same flow as UserStatusUpdateTask, but it sends the attached file and keeps the returned
	 * PhotoStatusCTO for returnResult.
	 */
	private class PhotoStatusUpdateTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
		@Override
		public void onPreExecute(){
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public HashMap<String, Object> doInBackground(Void... params) {
			HashMap<String, Object> resultValueMap = null;
			PhotoStatusCTO photoStatusCTO = new PhotoStatusCTO();
			try {
				if (mPlaceTO == null) {
					mPlaceTO = PlaceTO.getPlaceFromPreference();
				}
				// Stream type 0 is sent as 2; any other value is sent as it is. Both branches also
				// set the album id, where 0 means no album.
				switch (mStreamTypeId) {
				case 0:
					photoStatusCTO 								= new PhotoStatusCTO();
					photoStatusCTO.setStreamTypeId((byte) 2);
					photoStatusCTO.setText(mStatusText);
					photoStatusCTO.setPlaceTO(mPlaceTO);
					photoStatusCTO.setPlaceVisibility(mPlaceVisibilityTypeId);
					photoStatusCTO.setToStatusId(mResponseToSid);
					photoStatusCTO.setToRootSid(mResponseToRootSid);
					photoStatusCTO.setToUid(mResponseToUid);
					photoStatusCTO.setToUserName(mResponseToUserName);
					photoStatusCTO.setIntentTypeId(mIntentTypeId);
					photoStatusCTO.setAlbumId(mAlbumId);
					
					break;
				default:
					photoStatusCTO 		= new PhotoStatusCTO();
					photoStatusCTO.setStreamTypeId(mStreamTypeId);
					photoStatusCTO.setText(mStatusText);
					photoStatusCTO.setPlaceTO(mPlaceTO);
					photoStatusCTO.setPlaceVisibility(mPlaceVisibilityTypeId);
					photoStatusCTO.setToStatusId(mResponseToSid);
					photoStatusCTO.setToRootSid(mResponseToRootSid);
					photoStatusCTO.setToUid(mResponseToUid);
					photoStatusCTO.setToUserName(mResponseToUserName);
					photoStatusCTO.setIntentTypeId(mIntentTypeId);
					photoStatusCTO.setAlbumId(mAlbumId);
					break;
				}
				// compress images larger than 200 KB before upload
				if (mFile != null && mFile.length() > 204800L) {
					String thumbnailCompressedFilePath = ImageUtils.compressImageToFile(mSelectedImageUri, 204800L, 70);
					if (StringUtils.isNullOrEmpty(thumbnailCompressedFilePath)) {
						mException = new TOAException(Exception_Code_Image_Size_Exceed_Maximum_Size, "image too big", null);
						return resultValueMap;
					}
					mFile = ImageFAO.readLocalFile(thumbnailCompressedFilePath);
				}
				resultValueMap 							= UserStatusTOA.createPhotoStatus(photoStatusCTO, mFile);
				
			} catch (TOAException e) {
				DebugUtils.logError(TAG, "UserStatusTOA.createPhotoStatus get TOAException: " + e.getMessage(), e);
				mException = e;
			}
			return resultValueMap;
		}
		
		@Override
		public void onPostExecute(HashMap<String, Object> resultValueMap) {
			mIsPostStatusSuccess = true;
			PhotoStatusCTO photoStatusCTO			= null;
			if (resultValueMap != null && !resultValueMap.isEmpty()) {
				// Success is recognised only by a PhotoStatusCTO under this key.
				photoStatusCTO = (PhotoStatusCTO) resultValueMap.get("InfoDic_Key_WAO_PHOTO_STATUS_CTO");
			}
			if (photoStatusCTO != null) {
				clearContent();
				onRewardReceived(resultValueMap);
				onStopLoading();
				mPhotoStatusUpdateTask 				= null;
				// Stored before delayFinish so returnResult can return it when the request type is
				// 157.
				mPhotoStatusCTO 					= photoStatusCTO;
				delayFinish();
			} else {
				mPhotoStatusUpdateTask 				= null;
				if (mException != null) {
					mIsPostStatusSuccess = false;
					// Tags the failure 22 so handleException can show the image-size message for
					// the internal compression code.
					mDataRequestTypeId = 22;
					handleException();
				}
			}
			
			onStopLoading();
			mPhotoStatusUpdateTask 						= null;
		}
	}

}
