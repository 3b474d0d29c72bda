package com.draveno.activity.status;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.album.UserAlbumListActivity;
import com.draveno.cto.UserStatusCTO;
import com.draveno.datasource.CategoryArrayAdapter;
import com.draveno.security.LoginAuth;
import com.draveno.to.CategoryTO;
import com.draveno.to.PlaceTO;

import java.util.ArrayList;

/**
 * Lets the user pick a status category, then opens UserStatusUpdateActivity with the chosen stream
 * type. The photo category goes through album selection first.
 */
public class UserStatusCategoryActivity extends Activity {

    private static final String INTENT_ACTION = "com.foobar.action.status.UserStatusCategory";

    public static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";

    private static final String INTENT_EXTRA_USER_STATUS_CTO = "UserStatusCTO";
    
    public static final int REQUEST_CODE_GET_USER_ALBUM_ID = 1;
    
    private static final String TAG = "com.foobar.activity.UserStatusCategoryActivity";

    private Button mBackButton;
    private ListView mCategoryListView;
    private TextView mTitleTextView;
    
    private CategoryArrayAdapter mCategoryArrayAdapter;
    
    private UserStatusCTO mUserStatusCTO;
    
    private PlaceTO mPlaceTO = null;
    
    public static void show(Context context) {
        Intent intent = new Intent(context, UserStatusCategoryActivity.class);
        context.startActivity(intent);
    }
    
    /**
     * Null arguments are left out of the Intent, and parseIntent then reads them back as null.
     */
    public static void show(Context context, UserStatusCTO userStatusCTO, PlaceTO placeTO) {
        Intent intent = new Intent(context, UserStatusCategoryActivity.class);
        
        if(userStatusCTO != null) {
            intent.putExtra(INTENT_EXTRA_USER_STATUS_CTO, userStatusCTO);
        }
        
        if(placeTO != null) {
            intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
        }
        
        context.startActivity(intent);
    }
    
    private void parseIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            mUserStatusCTO = (UserStatusCTO) bundle.getParcelable(INTENT_EXTRA_USER_STATUS_CTO);           
            mPlaceTO = (PlaceTO) bundle.getParcelable(INTENT_EXTRA_PLACE_TO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A positive album id is forwarded as is, while zero, a negative or a missing id is sent
        // as 0. Both paths close this screen. A cancelled pick or missing extras leave it open.
        if (requestCode == REQUEST_CODE_GET_USER_ALBUM_ID) {
            if (resultCode == RESULT_OK) {
                
                Bundle bundle = data.getExtras();
                
                if(bundle != null) {
                    int albumId = bundle.getInt("AlbumId");
                    
                    if(albumId > 0) {
                        // mUserStatusCTO already has stream type 2, set before the album list was
                        // shown.
                        UserStatusUpdateActivity.show(this, mUserStatusCTO, mPlaceTO, albumId);
                        finish();
                    } else {
                        UserStatusUpdateActivity.show(this, mUserStatusCTO, mPlaceTO, 0);
                        finish();
                    }
                }
             }
        }    
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!LoginAuth.isLogin()) {
            UserLoginActivity.show(this, getIntent());
            finish();
            return;
        }
        
        // Parsed before the views are built; the stored status and place are what later get
        // forwarded.
        Intent intent = getIntent();
        parseIntent(intent);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.list_user_status_category);
        
        prepareView();
        prepareData();
        populateView();
        prepareAction();
    }

    private void prepareView() {
        mBackButton = (Button) findViewById(R.id.List_User_Status_Category_Left_Button);
        mTitleTextView = (TextView) findViewById(R.id.List_User_Status_Category_Title_TextView);
        mCategoryListView = (ListView) findViewById(R.id.List_User_Status_Category_ListView);
    }

    private void prepareData() {
        mCategoryArrayAdapter = new CategoryArrayAdapter(UserStatusCategoryActivity.this,
                R.layout.adapter_category);
        
        mCategoryArrayAdapter.refresh(CategoryTO.getStatusCategoryAlbumPhotoList(), 2);        
       
    }

    private void populateView() {
        mCategoryListView.setAdapter(mCategoryArrayAdapter);
    }

    private void prepareAction() {

        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });

        mCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                CategoryTO categoryTO =
                        (CategoryTO) mCategoryArrayAdapter.getItem(position);

                if (categoryTO != null) {
                    
                    byte streamTypeId = categoryTO.getCategoryId();
                    
                    // When no status was passed in, a new one is created to carry the stream type.
                    // This object is what gets forwarded.
                    if(mUserStatusCTO == null) {
                        mUserStatusCTO = new UserStatusCTO();
                    }
                    
                    mUserStatusCTO.setStreamTypeId(streamTypeId);
                    
                    // Photo category: pick an album first, then continue in onActivityResult
                    if(streamTypeId == 100) {
                        
                        // The update screen receives 2 rather than 100 on this path.
                        mUserStatusCTO.setStreamTypeId((byte) 2);
                        
                        // This screen stays open so onActivityResult can forward the chosen album.
                        UserAlbumListActivity.showForResult(UserStatusCategoryActivity.this,
                                REQUEST_CODE_GET_USER_ALBUM_ID, 1);
                    } else {
                        // Other categories go straight through, and this screen closes so Back
                        // returns to its caller.
                        UserStatusUpdateActivity.show(UserStatusCategoryActivity.this, mUserStatusCTO,
                                mPlaceTO);
                        finish();
                    }
                }

            }
        });
    }

    private void cancel() {
        finish();
    }

    private void refresh(ArrayList<CategoryTO> categoryList, int refreshMode) {
        mCategoryArrayAdapter.refresh(categoryList, refreshMode);
    }

    private void goTop() {
        mCategoryListView.setSelection(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
