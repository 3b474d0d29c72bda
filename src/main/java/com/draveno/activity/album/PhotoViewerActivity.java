package com.draveno.activity.album;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.draveno.R;
import com.draveno.activity.BaseActivity;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.bd.ImageLoaderBD;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.security.LoginAuth;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.StringUtils;
import com.draveno.widget.PinchImageView;
import com.draveno.widget.ProgressIndicatorView;

/**
 * The <code>PhotoViewerActivity</code> is the Activity that is responsible for the showing and zooming in a
 * high resolution photo.
 *
* @see com.draveno.widget.PinchImageView
 */
public class PhotoViewerActivity extends BaseActivity {

    // Constants -------------------------------------------------------------------------------------------------

    private final static String TAG = "com.foobar.activity.PhotoViewerActivity";

    /**
     * SIS_RUNNING_KEY is the key for indicating the status of running background thread that needs to restore.
     */
    private final static String SIS_RUNNING_KEY = "running";

    // Intent related constants
    private final static String INTENT_ACTION = "com.foobar.action.album.PhotoViewer";

    private final static String INTENT_EXTRA_ACTIVITY_REQUEST_TYPE_ID = "ActivityRequestTypeId";

    private final static String INTENT_EXTRA_PHOTO_URL = "PhotoURL";
    private final static String INTENT_EXTRA_PHOTO_STATUS_CTO = "PhotoStatusCTO";

    // Zoom related
    /**
     * ZOOM_MAX_LEVEL is the largest scale allowed when zooming in.
     */
    private final static float ZOOM_MAX_LEVEL = 4.0f;
    /**
     * ZOOM_INCREMENTAL_LEVEL is the scale step when zooming in or out.
     */
    private final static float ZOOM_INCREMENTAL_LEVEL = 0.2f;
    /**
     * ZOOM_MIN_LEVEL is the smallest scale allowed when zooming out.
     */
    private final static float ZOOM_MIN_LEVEL = 1.0f;

    // View related fields -------------------------------------------------------------------------------------

    /**
     * mRootLayout is the root layout of PhotoViewerActivity's UI.
     */
    private RelativeLayout mRootLayout;
    /**
     * mNavigationBar is the RelativeLayout of the PhotoViewerActivity's navigation bar.
     */
    private RelativeLayout mNavigationBar;

    /**
     * mBackButton is the button the allows the activity to be closed.
     */
    private Button mBackButton;
    /**
     * mAlbumButton is the button for showing up the album that the current photo belongs to.
     */
    private Button mAlbumButton;

    /**
     * mProgressIndicatorView is the view for showing an indeterminate progress.
     */
    private ProgressIndicatorView mProgressIndicatorView;

    /**
     * mPinchImageView is the PinchImageView that is responsible for handle zooming and panning to the pinch sensitive image.
     */
    private PinchImageView mPinchImageView;

    private ZoomControls mZoomControls;

    // Helper fields ---------------------------------------------------------------------------------------------

    /**
     * mPhotoURL is the URL for the full sized photo to show.
     */
    private String mPhotoURL;
    private PhotoStatusCTO mPhotoStatusCTO;

    private byte mRankTypeId;
    /**
     * mIsLoading is a flag for indicating whether the LoadingTask was called.
     */
    private boolean mIsLoading = false;

    public static void show(Context context, String photoURL, PhotoStatusCTO photoStatusCTO) {
        Intent intent = new Intent(context, PhotoViewerActivity.class);
        intent.putExtra(INTENT_EXTRA_PHOTO_URL, photoURL);
        intent.putExtra(INTENT_EXTRA_PHOTO_STATUS_CTO, photoStatusCTO);
        context.startActivity(intent);
    }

    /**
     * Parses the specified Intent, obtains and sets the parameters that are necessary for this activity.
     *
     * @param intent the Intent to parse.
     */
    private void parseIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mPhotoURL = bundle.getString(INTENT_EXTRA_PHOTO_URL);
            mPhotoStatusCTO = (PhotoStatusCTO) bundle.getParcelable(INTENT_EXTRA_PHOTO_STATUS_CTO);

            if (mPhotoStatusCTO != null) {
                if (StringUtils.isNullOrEmpty(mPhotoURL)) {
                    mPhotoURL = mPhotoStatusCTO.getPhotoURL();
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Gesture detector that handles double tap, scroll and single tap on the photo.
     */
    private final GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Return true if the event is consumed. The return value tells the system if more gestures
            // should be received
            boolean hasHandled = false;

            // Retrieve coordinate for the down event
            int coorX = (int) e.getRawX();
            int coorY = (int) e.getRawY();

            if (coorY < 70) {
                coorY -= 70;
            } else if (coorY > 420) {
                coorY += 60;
            }

            Rect hitTestRect = new Rect();

            // We need to hit test, since double tab will not only happen when doing pinch
            mPinchImageView.getHitRect(hitTestRect);

            if (hitTestRect.contains(coorX, coorY)) {
                if (mPinchImageView.getScale() > 1.05f) {
                    showNavigationBar();
                    mPinchImageView.zoomTo(1);
                } else {
                    hideNavigationBar();
                    mPinchImageView.zoomTo(2);
                }

                hasHandled = true;
            }

            return hasHandled;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Return true if the event is consumed. The return value tells the system if more gestures
            // should be received
            boolean hasHandled = false;

            // Retrieve coordinate for the down event
            int coorX = (int) e1.getRawX();
            int coorY = (int) e1.getRawY();

            // In this scenario, we pan only when the scaling factor is larger than 1.05, if the scaling
            // factor is small than or equal to 1.05, the panning action is not needed in either direction
            if (mPinchImageView.getScale() > 1.05f) {
                hideNavigationBar();
                mPinchImageView.translate(distanceX, distanceY);

                hasHandled = true;
            }

            return hasHandled;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Since two single tap gestures is triggered before double tap gesture, we need to
            // make sure it's single tap gesture, and then we hide navigation bar after first tap,
            // display it again after second tap

            // The event is never consumed, so other gestures still receive it
            boolean hasHandled = false;

            // Retrieve coordinate for the down event
            int coorX = (int) e.getRawX();
            int coorY = (int) e.getRawY();

            if (coorY < 70) {
                coorY -= 70;
            } else if (coorY > 420) {
                coorY += 60;
            }

            Rect hitTestRect = new Rect();

            // We need to hit test, since double tab will not only happen when doing pinch
            mPinchImageView.getHitRect(hitTestRect);

            if (hitTestRect.contains(coorX, coorY)) {
                if (mPinchImageView.getScale() <= 1.01f) {
                    if (mNavigationBar.getVisibility() == View.GONE) {
                        showNavigationBar();
                    } else {
                        hideNavigationBar();
                    }
                } else {
                    boolean isNavigationBarVisible = mNavigationBar.getVisibility() == View.VISIBLE;
                }
            }

            return hasHandled;
        }
    });

    /**
     * Called when a touch screen event was dispatched to this activity. By
     * doing this, we are able to process the gestures before any other
     * components have a chance to capture them.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!mGestureDetector.onTouchEvent(event)) {
            return super.dispatchTouchEvent(event);
        }

        return true;
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!LoginAuth.isLogin()) {
            UserLoginActivity.show(this, getIntent());

            finish();
            return;
        }

        Intent intent = getIntent();
        parseIntent(intent);

        // Hide activity title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set content view (preload view)
        setContentView(R.layout.photo_viewer);

        prepareView();

        prepareData();

        populateView();

        prepareAction();

        updateViewContent();
    }

    /**
     * Stores the reference to the views that are in the view, so the value of these fields will be processed.
     */
    private void prepareView() {
        mRootLayout = (RelativeLayout) findViewById(R.id.Photo_Viewer_Root_RelativeLayout);
        mNavigationBar = (RelativeLayout) findViewById(R.id.Photo_Viewer_Navigation_Bar_RelativeLayout);

        mBackButton= (Button) findViewById(R.id.Photo_Viewer_Back_Button);

        mAlbumButton = (Button) findViewById(R.id.Photo_Viewer_Album_Button);

        mPinchImageView = (PinchImageView) findViewById(R.id.Photo_Viewer_Photo_View_PinchImageView);

        mZoomControls = (ZoomControls) findViewById(R.id.Photo_Viewer_ZoomControls);
    }

    /**
     * Prepares for the data, preferences to be loaded into memory.
     */
    private void prepareData() {

    }

    /**
     * Populates the data content onto the views.
     */
    private void populateView() {

    }

    /**
     * Prepares for the response for actions performed on the child views.
     */
    private void prepareAction() {
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });

        mAlbumButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNavigationBar();

                // If the photo belongs to an album, view the album.
                if (mPhotoStatusCTO != null) {
                    int albumId = mPhotoStatusCTO.getAlbumId();
                    if (albumId > 0) {
                        // The photo has been assigned to an album, view the album now.
                        AlbumPhotoListHomeActivity.show(
                                v.getContext(),
                                albumId,
                                null,
                                67);
                    }
                }
            }
        });

        mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                float scale = mPinchImageView.getScale() + ZOOM_INCREMENTAL_LEVEL;

                hideNavigationBar();

                // Checks whether the scale is still within the accepted range
                if (scale <= ZOOM_MAX_LEVEL && mPinchImageView != null) {
                    mPinchImageView.zoomTo(scale);
                }
            }
        });

        mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                float scale = mPinchImageView.getScale() - ZOOM_INCREMENTAL_LEVEL;

                // Checks whether the scale is still within the accepted range
                if (scale >= ZOOM_MIN_LEVEL && mPinchImageView != null) {
                    mPinchImageView.zoomTo(scale);
                }
            }
        });
    }

    /**
     * Handles the state when the activity is being paused and requires data to be saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles the state when the previously activity is being resumed and requires restoring data.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Another activity is taking focus (this activity is about to be "paused").
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The activity has become visible (it is now "resumed").
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The activity is about to become visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The activity is no longer visible (it is now "stopped").
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The activity is about to be destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes the activity.
     */
    private void cancel() {
        finish(); // Attention: onDestroy() will be called next
    }

    /**
     * Updates the view's content.
     */
    private void updateViewContent() {
        showPhoto();

        showAlbumButton();
    }

    private void showPhoto() {
        if (!StringUtils.isNullOrEmpty(mPhotoURL)) {
            if (mPhotoStatusCTO != null) {
                if (mPhotoStatusCTO != null) {
                    String largePhotoURL = mPhotoStatusCTO.getPhotoURL("n");
                    if (!StringUtils.isNullOrEmpty(largePhotoURL)) {
                        // Setup URL for the other PhotoURL
                        String smallPhotoURL = mPhotoStatusCTO.getPhotoURL("s");
                        String normalPhotoURL = mPhotoStatusCTO.getPhotoURL("m");

                        if (ImageTOA.exists(largePhotoURL)) {
                            try {
                                Bitmap bitmap = ImageTOA.getLocal(largePhotoURL);
                                mPinchImageView.setImageBitmap(bitmap);
                            } catch (TOAException ex) {
                            }
                        } else {
                            // Show the small photo, or a default photo if it isn't cached
                            if (ImageTOA.exists(smallPhotoURL)) {
                                try {
                                    Bitmap smallPhotoBitmap = ImageTOA.getLocal(smallPhotoURL);
                                    mPinchImageView.setImageBitmap(smallPhotoBitmap);
                                } catch (TOAException ex) {
                                }
                            } else {
                                mPinchImageView.setImageDrawable(ImageTOA.getDefaultPhoto());
                            }

                            if (ImageTOA.exists(normalPhotoURL)) {
                                try {
                                    Bitmap normalPhotoBitmap = ImageTOA.getLocal(normalPhotoURL);
                                    mPinchImageView.setImageBitmap(normalPhotoBitmap);
                                } catch (TOAException ex) {
                                }
                            }

                            // Send photo loading task
                            ImageLoaderBD.getInstance().setImageWithURL(largePhotoURL, mPinchImageView);
                        }
                    }
                }
            } else {
                // Send photo loading task for the given URL
                ImageLoaderBD.getInstance().setImageWithURL(mPhotoURL, mPinchImageView);
            }
        }
    }

    private void showAlbumButton() {
        if (mPhotoStatusCTO != null) {
            int albumId = mPhotoStatusCTO.getAlbumId();
            if (albumId > 0) {
                mAlbumButton.setVisibility(View.VISIBLE);
            } else {
                mAlbumButton.setVisibility(View.GONE);
            }
        } else {
            mAlbumButton.setVisibility(View.GONE);
        }
    }

    private void showNavigationBar() {
        mNavigationBar.setVisibility(View.VISIBLE);
    }

    private void hideNavigationBar() {
        mNavigationBar.setVisibility(View.GONE);
    }

}
