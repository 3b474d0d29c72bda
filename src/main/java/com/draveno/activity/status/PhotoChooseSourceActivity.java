package com.draveno.activity.status;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.draveno.R;
import com.draveno.util.ImageUtils;

/**
 * Lets the user choose where to pick an image from. The picked image's result Intent is handed
 * back unchanged to the activity that opened this screen.
 */
public class PhotoChooseSourceActivity extends Activity {
    
    private static final String INTENT_ACTION = "com.foobar.action.photo.ChooseImageSource";

    public static final int REQUEST_CODE_PICK_IMAGE_LOCAL_DEVICE = 1;   
    
    public static final int REQUEST_CODE_PICK_IMAGE_SD_CARD = 2;   
    
    private static final String TAG = "com.foobar.activity.PhotoChooseSourceActivity";
    
    private Button mLocalDeviceButton;
    private Button mSDCardButton;
    
    
    /**
     * The caller receives the picked image's Intent in its own onActivityResult under requestCode.
     * A result is set only when a pick succeeds.
     */
    public static void showForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, PhotoChooseSourceActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Both request codes end the same way, so only the picker's data tells the caller which
        // image was chosen.
        if (requestCode == REQUEST_CODE_PICK_IMAGE_LOCAL_DEVICE
                    || requestCode == REQUEST_CODE_PICK_IMAGE_SD_CARD) {
            // On cancel this screen stays open, so the user can try the other source or back out.
            if (resultCode == RESULT_OK) {
                // Pass the picked image back to the caller
                setResult(RESULT_OK, data);
                finish();
             }
        }    
    }

    private void parseIntent(Intent intent) {
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        parseIntent(intent);
        
        // Must come before setContentView; Android throws if a window feature is requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.photo_choose_source_activity);
        
        mLocalDeviceButton = (Button) findViewById(R.id.Photo_Choose_Source_Local_Device_Button);
        mSDCardButton = (Button) findViewById(R.id.Photo_Choose_Source_SDCard_Button);
        
        prepareData();
        populateView();
        // Listeners attach to the buttons looked up above, so this must run after findViewById.
        prepareAction();
    }
    
    private void prepareData() {
    }
    
    private void populateView() {
    }
    
    private void prepareAction() {
        mLocalDeviceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "Choose from Local Device Button clicked.");   
                
                // The request code must be one of the two constants checked in onActivityResult,
                // or the picked image is ignored.
                ImageUtils.pickImage(PhotoChooseSourceActivity.this, REQUEST_CODE_PICK_IMAGE_LOCAL_DEVICE,
                        1);
                Log.i(TAG, "Pick up Image from local device.");
            }
        });

        mSDCardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "Choose from Local Device Button clicked.");   
                
                ImageUtils.pickImage(PhotoChooseSourceActivity.this, REQUEST_CODE_PICK_IMAGE_SD_CARD,
                        2);
                Log.i(TAG, "Pick up Image from SD card.");
            }
        });
        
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
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy.");
        super.onDestroy();
    }
}
