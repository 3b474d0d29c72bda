package com.draveno.activity.status;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserStatusTOA;
import com.draveno.util.ImageUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.ProgressIndicatorView;

import java.io.File;
import java.util.HashMap;

/**
 * Composes a photo status. An optional reply target and place come in through the show overloads,
 * and the photo plus text is uploaded on a background task.
 */
public class PhotoStatusUpdateActivity extends Activity {
    private static final String INTENT_ACTION = "com.foobar.action.status.UpdatePhotoStatus";

    public static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";
    public static final String INTENT_EXTRA_RESPONSE_TO_SID = "reply_to_sid";
    public static final String INTENT_EXTRA_RESPONSE_TO_UID = "reply_to_uid";
    public static final String INTENT_EXTRA_RESPONSE_TO_USERNAME = "reply_to_username";
    public static final String INTENT_EXTRA_CHECKIN_PLACE_ID = "Checkin_Place_ID";

    private static final int MAX_THUMBNAIL_BITMAP_WIDTH_OR_HEIGHT = 150;
    
    public static final int REQUEST_CODE_PICK_IMAGE = 0;   
    
    private static final String SIS_RUNNING_KEY = "running";

    private static final String TAG = "com.foobar.activity.PhotoStatusUpdateActivity";

    private short mIntentTypeId;
    private int mAlbumId;

    private byte mStreamTypeId;

    private ImageView mPhotoPreviewImageView;  
    private EditText mStatusInputEditText;
    private Button mSubmitButton;
    private Button mChoosePhotoButton;
    private ProgressIndicatorView mProgressIndicatorView;

    RelativeLayout mRootLayout;

    private AsyncTask<String, Void, PhotoStatusCTO> mPhotoStatusUpdateTask;

    private boolean mIsInfoRetrieved;

    private String mResponseToUserName = null;
    private int mResponseToUid = 0;
    private long mResponseToSid = 0;
    private long mResponseToRootSid;
    private String mPuid = null;
    private PlaceTO mPlaceTO = null;
    private Uri mSelectedImageUri = null;
    private File mFile = null;

    private boolean mIsPlacePublicVisible = false;

    private boolean mIsLoading = false;
    private TOAException mException = null;

    private int mRetryNo = 0;

    private boolean mIsPaused = false;

    public static void show(Context context) {
        Intent intent = new Intent(context, PhotoStatusUpdateActivity.class);
        context.startActivity(intent);
    }

    public static void show(Context context, long responseToSid) {
        Intent intent = new Intent(context, PhotoStatusUpdateActivity.class);
        intent.putExtra(INTENT_EXTRA_RESPONSE_TO_SID, responseToSid);
        context.startActivity(intent);
    }
    
    public static void show(Context context, String checkinPuid) {
        Intent intent = new Intent(context, PhotoStatusUpdateActivity.class);
        intent.putExtra(INTENT_EXTRA_CHECKIN_PLACE_ID, checkinPuid);
        context.startActivity(intent);
    }

    public static void show(Context context, PlaceTO placeTO) {
        Intent intent = new Intent(context, PhotoStatusUpdateActivity.class);
        intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
        context.startActivity(intent);
    }
    
    public static void show(Context context, int responseToUid, String responseToUserName) {
        Intent intent = new Intent(context, PhotoStatusUpdateActivity.class);
        intent.putExtra(INTENT_EXTRA_RESPONSE_TO_USERNAME, responseToUserName);
        intent.putExtra(INTENT_EXTRA_RESPONSE_TO_UID, responseToUid);
        context.startActivity(intent);
    }

    public static void show(Context context, long responseToSid, int responseToUid,
            String responseToUserName) {
        Intent intent = new Intent(context, PhotoStatusUpdateActivity.class);
        intent.putExtra(INTENT_EXTRA_RESPONSE_TO_SID, responseToSid);
        intent.putExtra(INTENT_EXTRA_RESPONSE_TO_USERNAME, responseToUserName);
        intent.putExtra(INTENT_EXTRA_RESPONSE_TO_UID, responseToUid);
        context.startActivity(intent);
    }

    public static void show(Context context, long responseToSid, int responseToUid,
            String responseToUserName, String checkinPuid) {
        Intent intent = new Intent(context, PhotoStatusUpdateActivity.class);
        intent.putExtra(INTENT_EXTRA_RESPONSE_TO_SID, responseToSid);
        intent.putExtra(INTENT_EXTRA_RESPONSE_TO_USERNAME, responseToUserName);
        intent.putExtra(INTENT_EXTRA_RESPONSE_TO_UID, responseToUid);
        intent.putExtra(INTENT_EXTRA_CHECKIN_PLACE_ID, checkinPuid);
        context.startActivity(intent);
    }

    public static void show(Context context, long responseToSid, int responseToUid,
            String responseToUserName, PlaceTO placeTO) {
        Intent intent = new Intent(context, PhotoStatusUpdateActivity.class);
        intent.putExtra(INTENT_EXTRA_RESPONSE_TO_SID, responseToSid);
        intent.putExtra(INTENT_EXTRA_RESPONSE_TO_USERNAME, responseToUserName);
        intent.putExtra(INTENT_EXTRA_RESPONSE_TO_UID, responseToUid);
        intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
        context.startActivity(intent);
    }

    /**
     * Missing extras read as 0 for sid and uid and as null for strings, so a plain show() gives a
     * status that is not a reply. A place is created from the check-in id only when none is set
     * yet. A null or empty id leaves mPlaceTO null.
     */
    private void parseIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mPuid = bundle.getString(INTENT_EXTRA_CHECKIN_PLACE_ID);
            mResponseToSid = bundle.getLong(INTENT_EXTRA_RESPONSE_TO_SID);
            mResponseToUid = bundle.getInt(INTENT_EXTRA_RESPONSE_TO_UID);
            mResponseToUserName = bundle.getString(INTENT_EXTRA_RESPONSE_TO_USERNAME);
            mPlaceTO = bundle.getParcelable(INTENT_EXTRA_PLACE_TO);

            if (mPlaceTO == null && !StringUtils.isNullOrEmpty(mPuid)) {
                mPlaceTO = new PlaceTO(mPuid);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Keeps both the Uri and the File. The File is what gets uploaded, and the Uri feeds the
        // preview, scaled with a bound of 150. A cancelled pick leaves the previous selection in
        // place.
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                mSelectedImageUri = data.getData();
                mFile = ImageUtils.getImageFile(this, mSelectedImageUri);
                mPhotoPreviewImageView.setImageBitmap(ImageUtils.createThumbnailBitmap(this, mSelectedImageUri, 
                        MAX_THUMBNAIL_BITMAP_WIDTH_OR_HEIGHT));              
             }
        }    
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Redirects to login and forwards this Intent with all its extras.
        if (!LoginAuth.isLogin()) {
            UserLoginActivity.show(this, getIntent());
            finish();
            return;
        }
        
        // Must precede setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.photo_status_update_activity);

        // prepareView must run first, because prepareData attaches listeners to the views it looks
        // up.
        prepareView();
        prepareData();

        populateView();
    }    

    private void prepareView() {
        mPhotoPreviewImageView = (ImageView) 
        findViewById(R.string.photo_status_update_photo_preview_ImageView);
        
        mStatusInputEditText = (EditText) findViewById(R.string.photo_status_update_status_EditText);
        mSubmitButton = (Button) findViewById(R.string.photo_status_update_submit_Button);
        mSubmitButton.setText("submit");
        
        mChoosePhotoButton = (Button) findViewById(R.string.photo_status_update_choose_photo_Button);
        mChoosePhotoButton.setText("Choose Image");
    }

    private void prepareData() {
        Intent intent = getIntent();
        parseIntent(intent);
        
        mChoosePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "Choose Image Button clicked.");   
                ImageUtils.pickImage(PhotoStatusUpdateActivity.this, REQUEST_CODE_PICK_IMAGE, 1);
                Log.i(TAG, "Pick up Image Activity has been started.");
            }
        });
        
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "Status Submit Button clicked.");
                
                // toString never returns null, so an upload starts only once a file has been
                // picked. Empty text is still submitted.
                String statusText = mStatusInputEditText.getText().toString();

                if (statusText != null && mFile != null) {
                    doPhotoStatusUpdate(statusText);
                }

                Log.i(TAG, "Status has been updated.");
            }
        });
    }

    private void populateView() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Records that an upload was in flight when the state was saved.
        if (mPhotoStatusUpdateTask != null
                && mPhotoStatusUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy.");

        // cancel(true) interrupts the background thread. A cancelled task skips onPostExecute, so
        // mPhotoStatusUpdateTask is not cleared.
        if (mPhotoStatusUpdateTask != null
                && mPhotoStatusUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
            mPhotoStatusUpdateTask.cancel(true);
        }

        super.onDestroy();
    }

    private void updateProgress(String progress) {
    }

    private void enableEntry() {

        mStatusInputEditText.setEnabled(true);
        mSubmitButton.setEnabled(true);
    }

    private void disableEntry() {
        mStatusInputEditText.setEnabled(false);
        mSubmitButton.setEnabled(false);
    }

    private void onRetrieveBegin() {
        updateProgress("Uploading photo...");
    }

    private void doPhotoStatusUpdate(String statusText) {
        Log.i(TAG, "Attempting to update user status.");

        // Only one upload runs at a time; a second tap while one is running is logged and dropped.
        // A task that has finished or was cleared in onPostExecute lets a new one start.
        if (mPhotoStatusUpdateTask != null
                && mPhotoStatusUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.w(TAG, "PhotoStatusUpdateTask is running. can not start another instance");
        } else {
            mPhotoStatusUpdateTask = new PhotoStatusUpdateTask().execute(statusText);
        }
    }

    /**
     * Reads mFile and the reply and place fields when doInBackground runs, not when submit was
     * tapped.
     */
    private class PhotoStatusUpdateTask extends AsyncTask<String, Void, PhotoStatusCTO> {

        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public PhotoStatusCTO doInBackground(String... params) {
            // Only the first parameter is used.
            String statusText = params[0];

            PhotoStatusCTO photoStatusTO = null;

            // A new status starts with zero like, favorite and forward counts.
            byte likeNo = 0;
            byte favoriteNo = 0;
            byte forwardNo = 0;

            try {
                photoStatusTO =
                        new PhotoStatusCTO(0, (byte) 2,
                                statusText, null, "android", null, mResponseToUid,
                                mResponseToUserName, mResponseToSid, mPlaceTO,
                                mIsPlacePublicVisible, 0, likeNo, favoriteNo, forwardNo, null,
                                0, null);

                Log.i(TAG, "UserStatusTOA.createPhotoStatus started.");

                HashMap<String, Object> resultValueMap =
                        UserStatusTOA.createPhotoStatus(photoStatusTO, mFile);

                // If the service returns null or an empty map, the locally built object is
                // returned instead of the server's copy.
                if (resultValueMap != null && !resultValueMap.isEmpty()) {
                    photoStatusTO =
                            (PhotoStatusCTO) resultValueMap
                                    .get("InfoDic_Key_WAO_PHOTO_STATUS_CTO");
                }

                Log.i(TAG, "UserStatusTOA.createPhotoStatus finished with sid: "
                        + photoStatusTO.getSid());

            } catch (TOAException e) {
                // The exception is logged and kept, not rethrown. The method then returns null.
                Log.e(TAG, "UserStatusTOA.createPhotoStatus get TOAException: " + e.getMessage(), e);
                mException = e;
                photoStatusTO = null;
            }

            return photoStatusTO;
        }

        @Override
        public void onPostExecute(PhotoStatusCTO photoStatusTO) {
            // Clearing the field lets doPhotoStatusUpdate start a new task on the next submit.
            mPhotoStatusUpdateTask = null;
            if (photoStatusTO == null && mException != null) {
                Toast.makeText(PhotoStatusUpdateActivity.this,
                        StringUtils.getLocalizedString(R.string.Status_Update_Fail_to_Update_Status),
                        Toast.LENGTH_SHORT).show();
                mException = null;
            }
        }
    }
}
