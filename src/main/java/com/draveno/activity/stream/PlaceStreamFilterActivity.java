/*
 * Shows a filter screen where the user picks a stream category from a list and a radius from a
 * spinner, then hands the choices back to the calling activity as byte extras. onCreate builds the
 * screen in a fixed order: find views, build adapters, attach them, then wire listeners. The
 * listeners write the chosen ids into fields, and both buttons go through returnResult, which
 * packs those fields into the result Intent and finishes.
 */
package com.draveno.activity.stream;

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

public class PlaceStreamFilterActivity extends Activity {
	private static final String TAG = "com.foobar.activity.PlaceStreamFilterActivity";
	private static final String INTENT_ACTION = "com.foobar.action.stream.PlaceStreamFilter";

	public static final String INTENT_EXTRA_STREAM_TYPE_ID = "StreamTypeId";
	public static final String INTENT_EXTRA_RANK_TYPE_ID = "RankTypeId";
	public static final String INTENT_EXTRA_RADIUS_TYPE_ID = "RadiusTypeId";
	public static final String INTENT_EXTRA_IS_CANCEL = "Is_Cancel";

	/**
	 * Starts this screen with no extras; the chosen values arrive in the caller's onActivityResult
	 * under the given requestCode.
	 */
	public static void showForResult(final Activity activity, int requestCode) {
		Intent intent = new Intent(activity, PlaceStreamFilterActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

	private byte mStreamTypeId;
	private byte mRankTypeId;
	private byte mRadiusTypeId;
	private boolean mIsCancel;

	// Views
	private TextView mStreamTypeTextView, mRankTextView, mRadiusTextView;
	private FullHeightListView mStreamTypeListView;
	private RadioGroup mRankRadioGroup;
	private Spinner mRadiusSpinner;
	private Button mDoneButton, mCancelButton;

	private TextView mTitleTextView;

	// Data
	private CategoryArrayAdapter mStreamTypeArrayAdapter;
	private ArrayList<CategoryTO> mRadiusTypeArrayList;
	private ArrayAdapter<CharSequence> mRadiusTypeArrayAdapter;

	/**
	 * Field defaults are set here, before onCreate runs, so an id the user never chose is returned
	 * as -1, and every id is sent as a byte that the caller must read with getByteExtra.
	 */
	public PlaceStreamFilterActivity() {
		mStreamTypeId = -1;
		mRankTypeId = -1;
		mRadiusTypeId = -1;
		mIsCancel = true;
	}

	/**
	 * Both buttons end here, so the result code is RESULT_OK even on cancel and the caller must
	 * check INTENT_EXTRA_IS_CANCEL to tell them apart; leaving by the back key skips this method,
	 * so the caller then gets RESULT_CANCELED with no data.
	 */
	private void returnResult() {
		Intent data = new Intent();

		data.putExtra(INTENT_EXTRA_STREAM_TYPE_ID, mStreamTypeId);
		data.putExtra(INTENT_EXTRA_RANK_TYPE_ID, mRankTypeId);
		data.putExtra(INTENT_EXTRA_RADIUS_TYPE_ID, mRadiusTypeId);
		data.putExtra(INTENT_EXTRA_IS_CANCEL, mIsCancel);

		setResult(Activity.RESULT_OK, data);
		finish();
	}

	private void parseIntent(final Intent intent) {
		intent.getExtras();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the Intent's extra data
		Intent intent = getIntent();
		parseIntent(intent);

		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filter_place_stream_filter_activity);

		// The order matters: populateView needs both the views found by prepareView and the
		// adapters built by prepareData, and prepareAction's listeners read those same fields.
		prepareView();
		prepareData();
		populateView();
		prepareAction();
	}

	private void prepareView() {
		mRadiusTextView = (TextView) findViewById(R.id.Place_Stream_Filter_Nearby_Radius_Title_TextView);
		mRadiusSpinner = (Spinner) findViewById(R.id.Place_Stream_Filter_Nearby_Radius_Spinner);

		mStreamTypeTextView = (TextView) findViewById(R.id.Place_Stream_Filter_Stream_Category_Title_TextView);
		mStreamTypeListView = (FullHeightListView) findViewById(R.id.Place_Stream_Filter_Stream_Category_ListView);

		mDoneButton = (Button) findViewById(R.id.Place_Stream_Filter_Done_Button);
		mCancelButton = (Button) findViewById(R.id.Place_Stream_Filter_Left_Button);

		mTitleTextView = (TextView) findViewById(R.id.Place_Stream_Filter_Title_TextView);
	}

	private void prepareData() {
		mStreamTypeArrayAdapter = new CategoryArrayAdapter(
				PlaceStreamFilterActivity.this,
				R.layout.adapter_category);

		// Kept as a field because the spinner listener maps a selected position back to an entry
		// of this list.
		mRadiusTypeArrayList = CategoryTO.getNearbyRadiusCategoryList();

		final String[] radiusTypeArray = CategoryTO
				.getCategoryNameArray(mRadiusTypeArrayList);
		mRadiusTypeArrayAdapter = new ArrayAdapter<CharSequence>(
				PlaceStreamFilterActivity.this, android.R.layout.simple_spinner_item);
		// Names are added in list order so spinner position i matches entry i of
		// mRadiusTypeArrayList, provided getCategoryNameArray keeps that order.
		for (int i = 0; i < radiusTypeArray.length; i++) {
			final String categoryName = radiusTypeArray[i];
			mRadiusTypeArrayAdapter.add(categoryName);
		}
		mRadiusTypeArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	private void populateView() {
		mRadiusSpinner.setAdapter(mRadiusTypeArrayAdapter);

		mStreamTypeListView.setAdapter(mStreamTypeArrayAdapter);
		mStreamTypeArrayAdapter.refresh(
				CategoryTO.getStatusCategoryFullList(),
				2);
		mStreamTypeListView.refresh(2);
	}

	private void prepareAction() {
		mStreamTypeListView
				.setOnItemClickListener(new FullHeightListView.OnItemClickListener() {
					@Override
					public void onItemClick(View parent, View view, int position,
							long id) {
						final CategoryTO categoryTO = (CategoryTO) mStreamTypeArrayAdapter
								.getItem(position);
						if (categoryTO == null) {
							return;
						}

						// Clears the highlight on every row first, so only the clicked row shows
						// as selected.
						mStreamTypeListView.clearSelectState();
						view.setBackgroundResource(R.drawable.list_selector_selected);

						mStreamTypeId = categoryTO.getCategoryId();
					}
				});

		mRadiusSpinner
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// A Spinner also reports its initial selection once laid out, so this
						// usually sets the first entry's id even if the user never touches the
						// spinner.
						mRadiusTypeId = mRadiusTypeArrayList.get(position).getCategoryId();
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
				// Cancel still sends back whatever ids were picked so far; only the flag differs
				// from Done.
				mIsCancel = true;

				returnResult();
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

		// Clears row highlights on each resume but leaves mStreamTypeId as it was, so an earlier
		// choice can still be returned without showing as selected.
		if (mStreamTypeListView != null) {
			mStreamTypeListView.clearSelectState();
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
