/*
 * Runs the home screen of a logged-in user: the avatar, the name, the last check-in place with its
 * time, that place pinned on a map, and a fixed list of actions that open other screens. onCreate
 * sends a logged-out user to the login screen. Otherwise it builds the views and starts
 * GetUserTask, whose result fills mUserCTO and mPlaceTO and saves the place and check-in time to
 * preferences. onResume reloads the place from preferences, redraws the map and reloads the user
 * if no name is shown. Locate-me requests location updates through mCurrentLocationListener, which
 * reports to mHandler; the handler then opens the check-in screen or shows a retry dialog, and the
 * flags it sets decide what tryAgain repeats.
 */
package com.draveno.activity.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.draveno.R;
import com.draveno.activity.account.UpdateUserProfileActivity;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.album.UserAlbumListActivity;
import com.draveno.activity.map.MapSearchPlaceActivity;
import com.draveno.activity.place.PlaceAddPlaceActivity;
import com.draveno.activity.place.PlaceCheckinCreateActivity;
import com.draveno.activity.place.PlaceNearbyStreamUserActivity;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.place.PlaceSwitchCityActivity;
import com.draveno.activity.status.UserStatusCategoryActivity;
import com.draveno.bd.ImageLoaderBD;
import com.draveno.cto.UserCTO;
import com.draveno.datasource.IntentArrayAdapter;
import com.draveno.fao.PreferenceFAO;
import com.draveno.map.MapUtils;
import com.draveno.map.PinItemizedOverlay;
import com.draveno.sao.LocationSAO;
import com.draveno.security.LoginAuth;
import com.draveno.to.IntentTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserTOA;
import com.draveno.util.DateUtils;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.FullHeightListView;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends MapActivity because the layout hosts a MapView, which is also why isRouteDisplayed must
 * be implemented.
 */
public class UserHomeActivity extends MapActivity {
	
	/* Intent */
	private static final String INTENT_ACTION = "com.foobar.action.user.UserHome";
	
	/**
	 * Bundle key that onSaveInstanceState sets to true only while the user fetch is still running.
	 */
	private static final String SIS_RUNNING_KEY = "running";
	
	/** The tag used for logging. */
	private static final String TAG = "com.foobar.activity.UserHomeActivity";	
	
	private FullHeightListView mActionListView;
	private IntentArrayAdapter mActionIntentArrayAdapter;	
	private Button mLogoutButton;
	private Button mLocateMeButton;
	private ImageButton mPostStatusImageButton;
	
	private TextView mUserNameTextView;
	private TextView mMetaTextTextView;
	private ImageView mUserAvatarImageView;
	private TextView mMapActionTextView;
	private MapView mMapView;
	private LinearLayout mMapAreaContainer;
	private RelativeLayout mRootLayout;
	
	private UserCTO mUserCTO;
	private PlaceTO mPlaceTO;
	
	/**
	 * The fetch in flight. doGetUser checks it so a second fetch is not started while one is
	 * RUNNING, and onPostExecute sets it back to null.
	 */
	private AsyncTask<Integer, Void, UserCTO> mGetUserTask;
	private ProgressIndicatorView mProgressIndicatorView;
	/**
	 * Set true by onRetrieveBegin and false by onStopLoading.
	 */
	private boolean mIsLoading = false;
	/**
	 * Set true only after a successful fetch. tryAgain reloads the user only while this is false.
	 */
	private boolean mIsUserReceived;
	/**
	 * Set false by mHandler when no usable location came back. tryAgain retries locate-me only in
	 * that case.
	 */
	private boolean mIsLocateMeSuccess;
	
	/**
	 * Set to 50 by onPostExecute before handleException, so that a code 400 failure shows the
	 * user-info toast.
	 */
	private int mDataRequestTypeId;
	/**
	 * Reset to false on each locate request. mHandler sets it on the first changed location, so
	 * several updates for one request open the check-in screen only once.
	 */
	private boolean mIsLocationReceived = false;
	private TOAException mException = null;
	/**
	 * Incremented on each code 4 failure and reset to 0 after a successful fetch.
	 */
	private int mRetryNo = 0;
	private boolean mIsInfoRetrieved;
	
	private PinItemizedOverlay mPinItemizedoverlay;
	/**
	 * Keeps handleException from showing its retry dialog while the activity is not in the
	 * foreground.
	 */
	private boolean mIsPaused = false;
	
	private LocationManager mLocationManager;
	private String mLocationProvider;
	/**
	 * Copied from the handler bundle. When false, the user gets a plain failure dialog instead of
	 * a retry dialog.
	 */
	private boolean mIsProviderEnabled = false;
	
	/** Data source type for GPS. */
	private int mGPSDataSourceTypeId;
	
	/**
	 * Display UserHomeActivity.
	 *
	 * @param context the context
	 */
	public static void show(Context context) {
		final Intent intent = new Intent(context, UserHomeActivity.class);
		context.startActivity(intent);
	}
	
	private void parseIntent(Intent intent) {
		intent.getExtras();
	}
	
	 /**
     * Called when the activity is first created.
     * @param savedInstanceState If the activity is being re-initialized after 
     * previously being shut down then this Bundle contains the data it most 
     * recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Checked before any view is created. After finish() here, Android goes straight to
        // onDestroy, which is why onDestroy null-checks mLocationManager, a field set only in
        // onStart.
        if(LoginAuth.isLogin() == false) {
        	UserLoginActivity.show(this, getIntent());
        	finish();
        	return;
		}
        
		final Intent intent = getIntent();
		parseIntent(intent); 		
        
        // Must come before setContentView, because the window feature cannot be requested once
        // content is set.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_home);
        
        // Order matters: prepareView finds the views, prepareData builds the adapter, populateView
        // needs both, and prepareAction attaches listeners to the views found.
        prepareView();
        prepareData();
        populateView();
        prepareAction();

        // onResume runs right after this with mUserCTO still null and calls restartLoad. doGetUser
        // then sees this task RUNNING and only logs a warning instead of starting a second fetch.
        doGetUser();
    }
	
	private void prepareView() {
		mRootLayout = (RelativeLayout) findViewById(R.id.User_Home_Root_RelativeLayout);
		
		mLocateMeButton = (Button) findViewById(R.id.User_Home_Locate_Me_Button);
		mPostStatusImageButton = (ImageButton) findViewById(R.id.User_Home_Post_Status_Button);

		mUserAvatarImageView = (ImageView) findViewById(R.id.User_Home_User_Avatar_ImageView);
		mUserNameTextView = (TextView) findViewById(R.id.User_Home_User_Name_TextView);
		mMetaTextTextView = (TextView) findViewById(R.id.User_Home_Meta_Text_TextView);
		
		mMapAreaContainer = (LinearLayout) findViewById(R.id.User_Home_Map_Container);
		mMapView = (MapView)findViewById(R.id.User_Home_Map_MapView);
		mMapActionTextView = (TextView) findViewById(R.id.User_Home_Map_Action_TextView);
		
		final Drawable drawable = getResources().getDrawable(R.drawable.map_pin);
		mPinItemizedoverlay = new PinItemizedOverlay(drawable, this);
		
		mActionListView = (FullHeightListView) findViewById(R.id.User_Home_Interaction_ListView);	
		mLogoutButton = (Button) findViewById(R.id.User_Home_Logout_Button);
	}
	
	private void prepareData() {
		mActionIntentArrayAdapter = new IntentArrayAdapter(this, R.layout.adapter_group_table_intent);
	}
	

	
    private void populateView() {
    	mActionListView.setAdapter(mActionIntentArrayAdapter);
    	// Every row uses the same drawable id of 1.
    	final short startDrawable =1 ;
    	// The order of this list fixes the row positions that the click switch in prepareAction
    	// maps to actions, from 0 (post status) to 8 (edit profile).
    	final ArrayList<IntentTO> intentList = new ArrayList<IntentTO>();
	    intentList.add(new IntentTO(startDrawable, StringUtils.getLocalizedString(R.string.Intent_Post_Status_Action)
	    , null, 0, null));
	    intentList.add(new IntentTO(startDrawable, StringUtils.getLocalizedString(R.string.Intent_View_Album_Action)
	    , null, 0, null));
	    intentList.add(new IntentTO(startDrawable, StringUtils.getLocalizedString(R.string.Intent_View_Nearby_Stream_User_Place)
	    , null, 0, null));
	    intentList.add(new IntentTO(startDrawable, StringUtils.getLocalizedString(R.string.Intent_Locate_Me_Action)
	    , null, 0, null));
	    intentList.add(new IntentTO(startDrawable, StringUtils.getLocalizedString(R.string.Intent_Add_Place)
	    , null, 0, null));
	    intentList.add(new IntentTO(startDrawable, StringUtils.getLocalizedString(R.string.Intent_Search_Place_Action)
	    , null, 0, null));
	    intentList.add(new IntentTO(startDrawable, StringUtils.getLocalizedString(R.string.Intent_Switch_City_Action)
	    , null, 0, null));
	    intentList.add(new IntentTO(startDrawable, StringUtils.getLocalizedString(R.string.Intent_View_Place_Action)
	    , null, 0, null));
	    intentList.add(new IntentTO(startDrawable, StringUtils.getLocalizedString(R.string.Intent_Edit_Profile_Action)
	    , null, 0, null));

	    mActionIntentArrayAdapter.refresh(intentList, 2);
		mActionListView.refresh(2);
	    

        // On a fresh create no place has been loaded yet, so the pin is first drawn from onResume.
        if(mPlaceTO != null) {
        	populateMap();
        }
        
        // Does nothing until a user has been fetched, because updateUser and updatePlace both
        // require mUserCTO.
        updateViewContent();

    }
    
    private void prepareAction() {
        mLogoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	logout();
            }
        });
        
        mUserAvatarImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The avatar can be tapped before the fetch finishes, so a tap with no user loaded
            	// is ignored.
            	if(mUserCTO != null && mUserCTO.getUserTO() != null) {
            		UserShowActivity.show(v.getContext(), mUserCTO.getUserTO().getUid(), mUserCTO);
            	}
            }
        });
        
        mActionListView.setOnItemClickListener(new FullHeightListView.OnItemClickListener() {
			public void onItemClick(View parent, View v, int position, long id) {
				// Clears the highlight of the row tapped before and marks the tapped row green.
				// onResume clears it again when the user comes back.
				mActionListView.clearSelectState();
				v.setBackgroundResource(R.drawable.shape_rectangle_green);
				// Positions must match the order of intentList in populateView, so reorder both
				// together.
				switch (position) {
					case 0 : {
						postStatus();
						break;
					}
					case 1 : {
						viewAlbum();
						break;
					}
					case 2 : {
						nearbyObjects();
						break;
					}
					case 3 : {
						locateMe();
						break;
					}
					case 4 : {
						addPlace();
						break;
					}
					case 5 : {
						searchPlace();
						break;
					}
					case 6 : {
						switchCity();
						break;
					}
					case 7 : {
						viewPlace();
						break;
					}
					case 8 : {
						editProfile();
						break;
					}
					default : {
						break;
					}	
				}
			}
        });
        
        mMapActionTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(mPlaceTO != null) {
            		// Highlights the map area. onResume restores the white background.
            		mMapAreaContainer.setBackgroundResource(R.drawable.shape_rectangle_green);
            		final ArrayList<PlaceTO> placeList = new ArrayList<PlaceTO>(); 
            		placeList.add(mPlaceTO);
            		// Uses the short address as the search title when the place name is null or
            		// empty.
            		if(!StringUtils.isNullOrEmpty(mPlaceTO.getPlaceName())) {
            			MapSearchPlaceActivity.show(v.getContext(), placeList, mPlaceTO.getPlaceName());
            		} else {
            			MapSearchPlaceActivity.show(v.getContext(), placeList, mPlaceTO.getShortFormatedAddress());
            		}
            	}
            }
        });

        mLocateMeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	getCurrentLocation();
            }
        });
        
        mPostStatusImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	postStatus();
            }
        });
        
    }
 
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Records only whether the fetch was running; no user data is saved.
	    if(mGetUserTask != null && mGetUserTask.getStatus() == AsyncTask.Status.RUNNING) {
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
	    
	    if(mActionListView != null) {
	    	mActionListView.clearSelectState();
	    }
	    // Undoes the green highlight set by the map tap listener.
	    mMapAreaContainer.setBackgroundResource(R.drawable.shape_rounded_corner_white_color);
	    
        // Reloaded on every resume so the map and meta text follow the place last saved to
        // preferences, for example by onPostExecute.
        mPlaceTO = PlaceTO.getPlaceFromPreference();
        updatePlace();

        populateMap();
        
        if(mUserCTO != null) {
	        final long checkinTime = PlaceTO.getCurrentCheckinTime();
	        final long userCheckinTime = mUserCTO.getCheckinTime();
	        // Keeps the newer check-in time. For example, if preferences hold 2000 and the user
	        // holds 1500, the user is updated to 2000 and the meta text is redrawn.
	        if(checkinTime > userCheckinTime) {
	        	mUserCTO.setCheckinTime(checkinTime);
	        	updatePlace();
	        }
        }

        // Copies a changed avatar URL from preferences into the loaded user and reloads the image.
        if(mUserCTO != null && mUserCTO.getUserTO() != null && UserTO.isUserAvatarUpdated(mUserCTO.getUserTO()) == true) {
        	final UserTO userTO = UserTO.getUserFromPreference();
        	if(userTO != null) {
        		mUserCTO.getUserTO().setAvatarURL(userTO.getAvatarURL());
				updateUser();
			}
        }
        
        // Reloads when no user is loaded or the name text is still empty, for example after a
        // failed fetch.
        if(mUserCTO == null) {
        	restartLoad();
        } else {
        	if(StringUtils.isNullOrEmpty(mUserNameTextView.getText().toString())) {
        		restartLoad();
        	}
        }

	}
	
	@Override
	protected void onStart() {
	    super.onStart();  
        
		// Fetched on every start. getCurrentLocation and onDestroy use it.
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt doInBackground, and onPostExecute is then not called for that
		// task.
		if(mGetUserTask != null && mGetUserTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetUserTask.cancel(true);
		}
		
		if(mLocationManager != null) {
			// Stops location callbacks, so mHandler gets no messages after the activity is gone.
			mLocationManager.removeUpdates(mCurrentLocationListener);
		}
		mLocationManager = null;
		
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on the map.
		return false;
	}

    private void logout() {  
        // Logout happens only from the OK button; Cancel just closes the dialog.
        new AlertDialog.Builder(this)
        .setTitle(StringUtils.getLocalizedString(R.string.Button_Logout_Text))
        .setMessage(StringUtils.getLocalizedString(R.string.User_Home_Page_Logout_Dialog_Text))
        .setPositiveButton(StringUtils.getLocalizedString(R.string.Button_OK_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        doLogout();
			}
        })
        .setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.cancel();
        	}
        })
        .show();
    }
    
    private void doLogout() {
    	// Clears the user before the session is cleaned up and the login screen opens.
    	mUserCTO = null;
    	LoginAuth.logoutAndCleanup();
    	UserLoginActivity.show(this);
    	finish();	
    }
    
    private void postStatus() {
    	UserStatusCategoryActivity.show(this);
    }
    
    private void viewPlace() {
    	// Does nothing while no place is known.
    	if(mPlaceTO != null) {
    		PlaceShowActivity.show(this, mPlaceTO.getPuid(), mPlaceTO); 		
    	}
    }
    
    private void locateMe() {
    	getCurrentLocation();
    }
    
    private void viewAlbum() {
    	if(mUserCTO != null) {
    		// Needs a loaded user for its uid; the 11 is passed through unchanged.
    		UserAlbumListActivity.show(this, mUserCTO.getUid(), 11);
    	}
    }
    
    private void addPlace() {
    	PlaceAddPlaceActivity.show(this);
    }
    
    private void searchPlace() {
    	MapSearchPlaceActivity.show(this, null, null);
    }

    private void switchCity() {
    	PlaceSwitchCityActivity.show(this, 20);
    }
    
    private void nearbyObjects() {
    	// Does nothing while no place is known; passes the place's puid, the place and 41.
    	if(mPlaceTO != null) {
    		PlaceNearbyStreamUserActivity.show(this, mPlaceTO.getPuid(), mPlaceTO, 41);
    	}
    }
    
    private void editProfile() {
    	if(mUserCTO != null) {
    		UpdateUserProfileActivity.show(this, mUserCTO.getUserTO());
    	}
    }
    
	/**
	 * updateUser runs first because it may fill mPlaceTO from the user, which updatePlace needs.
	 */
	private void updateViewContent() {
		updateUser();
		updatePlace();
	}
	
	private void updateUser() {
		if(mUserCTO != null) {
			UserTO userTO = mUserCTO.getUserTO();
			
			// A place already loaded from preferences takes priority over the user's own place.
			if(mPlaceTO == null) {
				mPlaceTO = mUserCTO.getPlaceTO();
			}
			if(userTO != null) {
				// Sets the default avatar first, so a placeholder shows until the image loader
				// sets the picture from the avatar URL.
				mUserAvatarImageView.setImageDrawable(ImageTOA.getDefaultUserAvatar((byte) 1));
				ImageLoaderBD.getInstance().setImageWithURL(StringUtils.getImageURL(userTO.getAvatarURL(), "n"), mUserAvatarImageView);
				mUserNameTextView.setText(userTO.getUserName());
			}
		}
	}
	
	private void updatePlace() {
		// Shows the place with the newer of the two check-in times. For example, a preference time
		// of 1000 and a user time of 900 shows 1000; equal times show the user's.
		if(mUserCTO != null && mPlaceTO != null) {   
	        final long current = PlaceTO.getCurrentCheckinTime();
	        final long user = mUserCTO.getCheckinTime();
	        if(current > user) {
	        	mMetaTextTextView.setText("@ " + mPlaceTO.getPlaceNameAndAddress() + 
	        			" - " + DateUtils.getRelativeDate(current));
	        } else {
	        	mMetaTextTextView.setText("@ " + mPlaceTO.getPlaceNameAndAddress() + 
	        			" - " + DateUtils.getRelativeDate(mUserCTO.getCheckinTime()));
	        }
		}
	}
 
    /**
     * Clears all map overlays and the pin overlay first, so repeated calls from onResume and
     * onPostExecute leave exactly one pin.
     */
    private void populateMap() {
    	if (mPlaceTO != null) {
			final double latitude = mPlaceTO.getLatitude();
			final double longitude = mPlaceTO.getLongitude();
			final GeoPoint geoPoint = MapUtils.getGeoPoint(latitude, longitude);
			final OverlayItem overlayitem = new OverlayItem(geoPoint, mPlaceTO.getPlaceName(), mPlaceTO.getAddress());
			
			final List<Overlay> mapOverlays = mMapView.getOverlays();
			mapOverlays.clear();
			
			mPinItemizedoverlay.clear();
			mPinItemizedoverlay.addOverlay(overlayitem);
			mapOverlays.add(mPinItemizedoverlay);
			
			final GeoPoint center = mPinItemizedoverlay.getCenter();
			// Centers the map on the single pin at zoom level 15.
			mMapView.getController().animateTo(center);	
			mMapView.getController().setCenter(center);
			mMapView.getController().setZoom(15);
		}
    }
    
	private void updateProgress(String message) {
		// Has no effect unless showProgress has created the indicator, which is why
		// getCurrentLocation calls onRetrieveBegin first.
		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.updateProgressText(message);
		} 
	} 
	
	private void showProgress() {
		// Repeated calls while an indicator is shown add nothing.
		if (mProgressIndicatorView == null) {
			mProgressIndicatorView = new ProgressIndicatorView(this);
			
			mProgressIndicatorView.fadeIn();
			
			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			mRootLayout.addView(mProgressIndicatorView, layoutParams);
		}
	}

	private void hideProgress() {
		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			// Setting the field to null lets the next showProgress create a fresh indicator.
			mProgressIndicatorView = null;
		}
	}	
	
	/**
	 * Clears the loaded user and loads it again.
	 */
	private void restartLoad() {
		// Clearing the user is needed, because doGetUser starts a fetch only when mUserCTO is
		// null.
		mUserCTO = null;
		mIsUserReceived = false;
		
		doGetUser();
	}
	
	/**
	 * Retries only what failed: the user fetch if it was not received, and locate-me if it did not
	 * succeed. Each flag is set true before its retry.
	 */
	private void tryAgain() {
		if(mIsUserReceived == false) {
			mIsUserReceived = true;
			restartLoad();
		}
		
		if(mIsLocateMeSuccess == false) {
			mIsLocateMeSuccess = true;
			getCurrentLocation();
		}
	}
	
	/**
	 * Retry dialog. Try Again calls tryAgain(); Cancel only closes the dialog.
	 */
	private void tryAgain(String title, String message) {
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        tryAgain();
			}
        })
        .setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.cancel();
        	}
        })
        .show();
	}
	
	private void onRetrieveBegin() {
		mIsLoading = true;
				
		showProgress();
	}
	
	private void onStopLoading() {
		mIsLoading = false;	
		
		hideProgress();

		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.resetProgressText();
		}
	}

	private void getCurrentLocation() {
		try {
			onRetrieveBegin();
			
			updateProgress(StringUtils.getLocalizedString(R.string.Is_Locating_Me));
			mIsLocationReceived = false;
			
			// When no provider is available, the spinner is closed and a failure dialog is shown
			// instead of requesting updates.
			mLocationProvider = LocationSAO.getBestProvder(mLocationManager);
			
			if(mLocationProvider != null) {
				// Asks for updates no more often than every 600000 ms (10 minutes) or 1000 m of
				// movement. They keep arriving until mHandler removes the listener after a changed
				// location, or onDestroy does.
				mLocationManager.requestLocationUpdates(mLocationProvider,
						600000L, 1000.0F, mCurrentLocationListener);
			} else {
				onStopLoading();
				WidgetUtils.showDialog(this, StringUtils.getLocalizedString(R.string.LOCATION_Locate_Me_Fail), 
											 StringUtils.getLocalizedString(R.string.LOCATION_PROVIDER_NOT_AVAILABLE));
			}
			
		} catch (SecurityException se) {
			// A SecurityException from the location calls is shown as a failure dialog.
			WidgetUtils.showDialog(this, StringUtils.getLocalizedString(R.string.LOCATION_Locate_Me_Fail), 
											  StringUtils.getLocalizedString(R.string.LOCATION_SERVICE_SECURITY_EXCEPTION));
		}
	}
	
	private void handleException() {
		if(mException != null) {
			final int exceptionCode = mException.getExceptionCode();
			// Only codes 4, 400 and 401 get special handling; all other codes are dropped.
			switch (exceptionCode) {
				case 4 : {
					mIsInfoRetrieved = false;
					mRetryNo++;
					if(mRetryNo <= 0) {
						final long delay = 500L;
						final Timer timer = new Timer();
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
							mIsInfoRetrieved = true;
							break;
						} catch (IllegalArgumentException | IllegalStateException e) {
							break;
						}
					}
					// Closes the spinner and offers a retry only while the activity is in the
					// foreground.
					if(mIsPaused == false) {
						onStopLoading();
						tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
								 StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
					}
					break;
				}
				case 400 : {
					switch (mDataRequestTypeId) {
						// Shows the toast only for the user fetch, whose request type
						// onPostExecute sets to 50.
						case 50 : {
							Toast.makeText(this,
									StringUtils.getLocalizedString(R.string.UserShowActivity_Fail_to_Retrieve_User_Info),
									Toast.LENGTH_LONG).show();
							break;
						}
						default : {
							break;
						}
					}
					break;
				}
				case 401 : {
					// Ends the session, reopens the login screen with this activity's intent and
					// closes this screen.
					LoginAuth.logoutAndCleanup();
					UserLoginActivity.show(this, getIntent());
					finish();
					break;
				}
				default : {
					break;
				}
			}
			// Cleared so a later result does not handle the same exception again.
			mException = null;
		}
	}
	
	/**
	 * Created during field initialisation, so it is bound to the thread that builds the activity.
	 * It receives the listener's result bundles.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {			
			mIsLocateMeSuccess = true;
			final Bundle bundle = msg.getData();
			
			// The spinner is closed for every result, whatever the outcome.
			onStopLoading();
			
			if(bundle.getBoolean("Is_Location_Changed") == true) {
				PlaceTO placeTO = bundle.getParcelable("Current_Location_PlaceTO");
				// With no resolved place, the raw GPS coordinates kept by PlaceTO are used. When
				// both are 0 there is no fix and the retry dialog is shown.
				if(placeTO == null) {
					mIsLocateMeSuccess = false;
					
					final double GPSLat = PlaceTO.getGPSLatitude();
					final double GPSLong = PlaceTO.getGPSLongitude();
					if(GPSLat == 0 && GPSLong == 0) {
						tryAgain(StringUtils.getLocalizedString(R.string.LOCATION_Locate_Me_Fail), 
								 StringUtils.getLocalizedString(R.string.LOCATION_ERROR_CAN_NOT_PARSE_LOCATION));
					} else {
						PlaceTO place = new PlaceTO();
						place.setLongitude(GPSLong);
						place.setLatitude(GPSLat);
						mGPSDataSourceTypeId = 1;
						PlaceCheckinCreateActivity.show(UserHomeActivity.this, place, mGPSDataSourceTypeId);
					}
					
				} else {
					// Only the first changed location of a request opens the check-in screen.
					if(mIsLocationReceived == false) {
						mIsLocationReceived = true;
						
						final double GPSLat = PlaceTO.getGPSLatitude();
						final double GPSLong = PlaceTO.getGPSLongitude();
						// If a stored GPS fix exists and MapUtils reports a distance above 0 and
						// up to 1000 from the resolved place, the place takes the GPS coordinates.
						// For example, a distance of 250 replaces them, while 0 or 1500 keeps the
						// place's own.
						if(GPSLat != 0 || GPSLong != 0) {
							final float distance = MapUtils.getDistanceBetween(GPSLong, GPSLat, placeTO.getLongitude(), placeTO.getLatitude());
							if(distance > 0 && distance <= 1000) {
								placeTO.setLatitude(GPSLat);
								placeTO.setLongitude(GPSLong);
							}
						}

						mGPSDataSourceTypeId = 2;
						PlaceCheckinCreateActivity.show(UserHomeActivity.this, placeTO, mGPSDataSourceTypeId);
					}
				}

				// Stops updates once a changed location has been handled.
				mLocationManager.removeUpdates(mCurrentLocationListener);
			} else {
				// No changed location: a disabled provider gets a plain dialog, and an enabled one
				// gets a retry dialog.
				mIsLocateMeSuccess = false;
				mIsProviderEnabled = bundle.getBoolean("Is_Provider_Enabled");
				if(mIsProviderEnabled == false) {
					WidgetUtils.showDialog(UserHomeActivity.this, 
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
	 * Declared after mHandler, so by field initialisation order mHandler is already set when this
	 * listener is built with it and the default locale.
	 */
	private LocationSAO.CurrentLocationListener mCurrentLocationListener = new LocationSAO.CurrentLocationListener(mHandler, Locale.getDefault()); 
	
	/*
	 * Get user from UserTOA in sub-thread to avoid UI blocking.
	 */
	private class GetUserTask extends AsyncTask<Integer, Void, UserCTO> {

		@Override
		public void onPreExecute() {
		}

		public void onProgressUpdate(Void... v) {
		}

		/**
		 * Runs off the UI thread and calls UserTOA.getUser with uid 0, a null name and user type
		 * 1.
		 */
		public UserCTO doInBackground(Integer... params) {
			final int userNo = params[0].intValue();
			UserCTO userCTO = null;
			final byte userType = 1;
	
			try {
				final int uid = 0;
				final String userName = null;
				userCTO = UserTOA.getUser(uid, userName, userType);				
			} catch (TOAException te) {
				DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: "
						+ te.getMessage(), te);
				
				// Stored for onPostExecute, which runs on the UI thread after this returns; the
				// null return marks the failure.
				mException = te;
				
				return null;
			}
			if(this.isCancelled()) {
			}
			return userCTO;
		}
		
		public void onPostExecute(UserCTO userCTO) {
			mIsUserReceived = false;
			
			if(userCTO != null) {
				// Success resets the code 4 retry count.
				mRetryNo = 0;
				mIsUserReceived = true;
				
				mUserCTO = userCTO;
				
				mPlaceTO = mUserCTO.getPlaceTO();
				if(mPlaceTO != null) {
					// Saved so the preference reads in onResume and updatePlace give the same
					// place and check-in time.
					PlaceTO.savePlaceToPreference(mPlaceTO);
					PlaceTO.saveCurrentCheckinTime(mUserCTO.getCheckinTime());
				}
				
				if(mUserCTO.getUserTO() != null) {
					int followingUserNo = mUserCTO.getUserTO().getFollowingUserNo();
					// Writes different default data source ids to preferences depending on whether
					// the user follows anyone (1 and 54 when above 0, otherwise 3 and 59).
					if(followingUserNo > 0) {
						PreferenceFAO.putInt("Home_Stream_Default_Datasource_Type_ID", 1);
						PreferenceFAO.putInt("Home_People_Default_Datasource_Type_ID", 54);
					} else {
						PreferenceFAO.putInt("Home_Stream_Default_Datasource_Type_ID", 3);
						PreferenceFAO.putInt("Home_People_Default_Datasource_Type_ID", 59);
					}
				}
				
				updateViewContent();
				populateMap();

				mGetUserTask = null;
			} else {
				mGetUserTask = null;
				
				// A null result without an exception changes no state and shows no error.
				if(mException != null) {
					mIsUserReceived = false;
					mDataRequestTypeId = 50;
					handleException();
				}
			}
			
			// Closes any spinner whatever the outcome.
			onStopLoading();
			mGetUserTask = null;
		}
	}
    
	public void doGetUser() {
		if(mUserCTO == null) {
			// Only one fetch runs at a time; the call is skipped while one is RUNNING.
			if( mGetUserTask != null && mGetUserTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w(TAG,  "Already retrieving older user public stream.");
			} else {

				// The argument 0 reaches doInBackground as params[0].
				mGetUserTask = new GetUserTask().execute(0);
			}
		}
	}
	
}
