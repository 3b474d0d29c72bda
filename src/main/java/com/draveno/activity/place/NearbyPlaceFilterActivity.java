/*
 * Lets the user pick a place category and a radius for nearby places and returns the choices to
 * the calling activity as a result. onCreate builds the views, fills a spinner with radius names
 * from CategoryTO and a full-height list with place categories, then wires listeners that store
 * each choice in a byte field. Done and Cancel both return RESULT_OK with all three ids and an
 * Is_Cancel flag, so the caller must check that flag to tell them apart.
 */
package com.draveno.activity.place;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.datasource.CategoryArrayAdapter;
import com.draveno.to.CategoryTO;
import com.draveno.widget.FullHeightListView;

import java.util.ArrayList;

public class NearbyPlaceFilterActivity extends Activity {
	
	private static final String TAG = "com.foobar.activity.NearbyPlaceFilter";
	
	private static final String INTENT_ACTION = "com.foobar.action.place.NearbyPlaceFilter";
	
	/**
	 * Extra keys under which returnResult sends back the chosen byte ids and the cancel flag.
	 */
	public static final String INTENT_EXTRA_PLACE_CATEGORY_ID = "PlaceCategoryId";
	public static final String INTENT_EXTRA_RANK_TYPE_ID = "RankTypeId";
	public static final String INTENT_EXTRA_RADIUS_TYPE_ID = "RadiusTypeId";
	public static final String INTENT_EXTRA_IS_CANCEL = "Is_Cancel";
	
	/**
	 * The caller receives the choices in onActivityResult under requestCode.
	 */
	public static void showForResult(Activity activity, int requestCode) {
		
		Intent intent = new Intent(activity, NearbyPlaceFilterActivity.class);
		
		activity.startActivityForResult(intent, requestCode);
	}
	
	private TextView mRadiusTextView;
	
	/**
	 * -1 means nothing was chosen and is returned as is.
	 */
	private byte mPlaceCategoryId = -1;
	private byte mRankTypeId = -1;
	private byte mRadiusTypeId = -1;
	
	/**
	 * Starts as true; only the Done button sets it false.
	 */
	private boolean mIsCancel = true;
	
	private Spinner mRadiusSpinner;
	
	private CategoryArrayAdapter mPlaceCategoryArrayAdapter;
	private ArrayAdapter<CharSequence> mRadiusTypeArrayAdapter;
	
	private ArrayList<CategoryTO> mRadiusTypeArrayList;
	
	private TextView mPlaceCategoryTextView;
	
	private FullHeightListView mPlaceCategoryListView;
	
	private Button mDoneButton;
	private Button mCancelButton;
	
	private RadioGroup mRankRadioGroup;
	
	private TextView mRankTextView;
	
	@SuppressWarnings("unused")
	private TextView mTitleTextView;
	
	/**
	 * Reports RESULT_OK in both cases, so cancel is carried only by the Is_Cancel extra; the ids
	 * are put as bytes and must be read with getByteExtra.
	 */
	private void returnResult() {
		
		Intent intent = new Intent();
		
		intent.putExtra(INTENT_EXTRA_PLACE_CATEGORY_ID, mPlaceCategoryId);
		intent.putExtra(INTENT_EXTRA_RANK_TYPE_ID, mRankTypeId);
		intent.putExtra(INTENT_EXTRA_RADIUS_TYPE_ID, mRadiusTypeId);
		
		intent.putExtra(INTENT_EXTRA_IS_CANCEL, mIsCancel);
		
		setResult(Activity.RESULT_OK, intent);
		
		finish();
	}
	
	private void parseIntent(Intent intent) {

		Bundle extras = intent.getExtras();
        if (extras != null) {

        }
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
		parseIntent(intent);
		
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.filter_place_nearby_place_filter_activity);
        
        prepareView();
        
        prepareData();
        
        populateView();
        
        prepareAction();
	}
	
	private void prepareView() {

		mRadiusTextView = (TextView) findViewById(R.id.Place_Nearby_Filter_Nearby_Radius_Title_TextView);
		mRadiusSpinner = (Spinner) findViewById(R.id.Place_Nearby_Filter_Nearby_Radius_Spinner);
		mPlaceCategoryTextView = (TextView) findViewById(R.id.Place_Nearby_Filter_Place_Category_Title_TextView);
		mPlaceCategoryListView = (FullHeightListView) findViewById(R.id.Place_Nearby_Filter_Place_Category_ListView);
		mDoneButton = (Button) findViewById(R.id.Place_Nearby_Filter_Done_Button);
		mCancelButton = (Button) findViewById(R.id.Place_Nearby_Filter_Nearby_Place_Left_Button);
		mTitleTextView = (TextView) findViewById(R.id.Place_Nearby_Filter_Nearby_Place_Title_TextView);
	}

	private void prepareData() {

		mPlaceCategoryArrayAdapter = new CategoryArrayAdapter(this, R.layout.adapter_category);
		
		// Names are added in list order, so spinner position i maps to element i of
		// mRadiusTypeArrayList.
		mRadiusTypeArrayList = CategoryTO.getNearbyRadiusCategoryList();
		String[] radiusTypeArray = CategoryTO.getCategoryNameArray(mRadiusTypeArrayList);
		
		mRadiusTypeArrayAdapter  = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		for (int i = 0; i < radiusTypeArray.length; i++) {
			
	    	String categoryName = radiusTypeArray[i];
	    	
	    	mRadiusTypeArrayAdapter.add(categoryName);
	    }
		mRadiusTypeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	
	private void populateView() {

		mRadiusSpinner.setAdapter(mRadiusTypeArrayAdapter);
		
		mPlaceCategoryListView.setAdapter(mPlaceCategoryArrayAdapter);
		
		mPlaceCategoryArrayAdapter.refresh(CategoryTO.getPlaceCategoryFullList(), 2);	
		mPlaceCategoryListView.refresh(2);
	}
	
	private void prepareAction() {

		// prepare list click listener - START
		mPlaceCategoryListView.setOnItemClickListener(new FullHeightListView.OnItemClickListener() {

			@Override
			public void onItemClick(View parent, View view, int position, long id) {
				
				// Clears every highlight before marking the tapped row, so only one category looks
				// selected; only its id is kept.
				CategoryTO category = (CategoryTO) NearbyPlaceFilterActivity.this.mPlaceCategoryArrayAdapter.getItem(position);
				if (category != null) {
					
					NearbyPlaceFilterActivity.this.mPlaceCategoryListView.clearSelectState();
					
					view.setBackgroundResource(R.drawable.list_selector_selected);
					
					byte categoryId = category.getCategoryId();
					
					NearbyPlaceFilterActivity.this.mPlaceCategoryId = categoryId;
				}
			}
		});
		
		mRadiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Relies on the spinner adapter and mRadiusTypeArrayList sharing order to turn a
				// position into a radius id.
				NearbyPlaceFilterActivity.this.mRadiusTypeId = mRadiusTypeArrayList.get(position).getCategoryId();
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
				
				mIsCancel = true;
				
				returnResult();
			}
		});
		// prepare list click listener - END
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

	@Override
    protected void onPause() {
        super.onPause();

    }
	
	@Override
    protected void onResume() {
        super.onResume();

        // Clears row highlights on each resume, while mPlaceCategoryId keeps the last tapped id.
        if (mPlaceCategoryListView != null) {
        	
        	mPlaceCategoryListView.clearSelectState();
        }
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
