/*
 * Lets the user pick a nearby-search radius from a spinner and returns it to the calling activity.
 * Choosing an item stores its category id in mRadiusTypeId. Done or Cancel then sends that id back
 * with an Is_Cancel flag and finishes.
 */
package com.draveno.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.to.CategoryTO;

import java.util.ArrayList;

public class NearbyUserFilterActivity extends Activity{
	
	private static final String TAG = "com.foobar.activity.NearbyUserFilter";
	
	private static final String INTENT_ACTION = "com.foobar.action.place.NearbyUserFilter";

	/**
	 * Result extra keys: the radius category id as a byte, and whether the user pressed Cancel.
	 */
	public static final String INTENT_EXTRA_RADIUS_TYPE_ID = "RadiusTypeId";
	public static final String INTENT_EXTRA_IS_CANCEL = "Is_Cancel";
	
	
	private TextView mRadiusTextView;
	private Spinner mRadiusSpinner;
	
	private TextView mTitleTextView;
	private Button mDoneButton;
	private Button mCancelButton;
	
	private ArrayAdapter<CharSequence> mRadiusTypeArrayAdapter;
	/**
	 * Adapter positions index into this list, so the spinner entries must stay in the list's
	 * order.
	 */
	private ArrayList<CategoryTO> mRadiusTypeArrayList;
	
	/**
	 * Stays -1 until the spinner reports a selection.
	 */
	private byte mRadiusTypeId = -1;
	
	private boolean mIsCancel = true;
	
	public static void showForResult(Activity activity, int requestCode){
		Intent intent = new Intent(activity, NearbyUserFilterActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * The result is RESULT_OK even for Cancel, so the caller must read Is_Cancel to tell the two
	 * apart.
	 */
	private void returnResult(){
		Intent returnData = new Intent();
		returnData.putExtra(INTENT_EXTRA_RADIUS_TYPE_ID, mRadiusTypeId);
		returnData.putExtra(INTENT_EXTRA_IS_CANCEL, mIsCancel);
		
		setResult(RESULT_OK, returnData);
        finish();
	}
	
	private void parseIntent(Intent intent){
		intent.getExtras();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		parseIntent(intent);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filter_user_nearby_activity);

		//Prepare view.
		prepareView();

		//Prepare data.
		prepareData();

		//Populate view with data.
		populateView();

		//Prepare action.
		prepareAction();
	}

	private void prepareView(){
		mRadiusTextView = (TextView) findViewById(R.id.User_Nearby_Filter_Nearby_Radius_Title_TextView);
		mRadiusSpinner = (Spinner) findViewById(R.id.User_Nearby_Filter_Nearby_Radius_Spinner);
		
		

		mDoneButton = (Button) findViewById(R.id.User_Nearby_Filter_Done_Button);
		mCancelButton = (Button) findViewById(R.id.User_Nearby_Filter_Left_Button);
		mTitleTextView = (TextView) findViewById(R.id.User_Nearby_Filter_Title_TextView);
		
	}

	private void prepareData(){
		mRadiusTypeArrayList = CategoryTO.getNearbyRadiusCategoryList();
		String[] tempRadiusTypeArray = CategoryTO.getCategoryNameArray(mRadiusTypeArrayList);
		mRadiusTypeArrayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		for(int i = 0; i < tempRadiusTypeArray.length; i++){
			CharSequence value = tempRadiusTypeArray[i];
			mRadiusTypeArrayAdapter.add(value);
		}
		mRadiusTypeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	

	private void populateView(){
		mRadiusSpinner.setAdapter(mRadiusTypeArrayAdapter);
	}

	private void prepareAction(){
		
		mRadiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The category id is narrowed to a byte to match the result extra.
				mRadiusTypeId = (byte) mRadiusTypeArrayList.get(position).getCategoryId();
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsCancel = false;
				returnResult();
			}
		});
		
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel still returns the current radius, flagged so the caller can ignore it.
				mIsCancel = true;
				returnResult();
			}
		});
	}


	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle){
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

}
