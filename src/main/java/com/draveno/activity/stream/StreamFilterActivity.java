/*
 * Shows a single-choice list of stream categories and returns the chosen category id to the
 * calling activity. onCreate finds the views, builds the adapter, fills the list and then wires
 * the listeners; a row click stores the id in mStreamTypeId, and both buttons call returnResult to
 * pack it with the cancel flag into the result Intent and finish.
 */
package com.draveno.activity.stream;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.datasource.CategoryArrayAdapter;
import com.draveno.to.CategoryTO;
import com.draveno.widget.FullHeightListView;

public class StreamFilterActivity extends Activity {
	private static final String TAG = "com.foobar.activity.StreamFilterActivity";
	private static final String INTENT_ACTION = "com.foobar.action.stream.StreamFilter";

	public static final String INTENT_EXTRA_STREAM_TYPE_ID = "StreamTypeId";
	public static final String INTENT_EXTRA_IS_CANCEL = "Is_Cancel";

	/**
	 * Starts the screen with no extras; results arrive in the caller's onActivityResult with the
	 * same requestCode.
	 */
	public static void showForResult(final Activity activity, int requestCode) {
		Intent intent = new Intent(activity, StreamFilterActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

	private byte mStreamTypeId;
	private boolean mIsCancel;

	// Views
	private TextView mChooseStreamCategoryTextView;
	private FullHeightListView mStreamCategoryListView;
	private Button mDoneButton, mCancelButton;

	private TextView mTitleTextView;

	// Data
	private CategoryArrayAdapter mStreamCategoryArrayAdapter;

	/**
	 * With no row clicked, the returned id stays -1, sent as a byte extra that the caller must
	 * read with getByteExtra.
	 */
	public StreamFilterActivity() {
		mStreamTypeId = -1;
		mIsCancel = true;
	}

	/**
	 * The result code is RESULT_OK for both Done and Cancel, so INTENT_EXTRA_IS_CANCEL is the only
	 * signal of which was pressed; the back key bypasses this and yields RESULT_CANCELED with no
	 * data.
	 */
	private void returnResult() {
		Intent data = new Intent();

		data.putExtra(INTENT_EXTRA_STREAM_TYPE_ID, mStreamTypeId);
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

		// Has to precede setContentView for the no-title feature to apply.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filter_stream_filter_activity);

		// populateView relies on the list view from prepareView and the adapter from prepareData,
		// so these calls keep this order.
		prepareView();
		prepareData();
		populateView();
		prepareAction();
	}

	private void prepareView() {
		mChooseStreamCategoryTextView = (TextView) findViewById(R.id.Stream_Filter_Stream_Category_Title_TextView);
		mStreamCategoryListView = (FullHeightListView) findViewById(R.id.Stream_Filter_Stream_Category_ListView);

		mDoneButton = (Button) findViewById(R.id.Stream_Filter_Done_Button);
		mCancelButton = (Button) findViewById(R.id.Stream_Filter_Left_Button);

		mTitleTextView = (TextView) findViewById(R.id.Stream_Filter_Title_TextView);
	}

	private void prepareData() {
		mStreamCategoryArrayAdapter = new CategoryArrayAdapter(
				StreamFilterActivity.this,
				R.layout.adapter_category);
	}

	private void populateView() {
		mStreamCategoryListView.setAdapter(mStreamCategoryArrayAdapter);

		// The adapter is filled before the list view's own refresh, and both get the same second
		// argument.
		mStreamCategoryArrayAdapter.refresh(
				CategoryTO.getStatusCategoryFullList(),
				2);
		mStreamCategoryListView.refresh(2);
	}

	private void prepareAction() {
		mStreamCategoryListView
				.setOnItemClickListener(new FullHeightListView.OnItemClickListener() {
					@Override
					public void onItemClick(View parent, View view, int position,
							long id) {
						final CategoryTO categoryTO = (CategoryTO) mStreamCategoryArrayAdapter
								.getItem(position);
						// A null item leaves the previous choice and highlight untouched.
						if (categoryTO == null) {
							return;
						}

						// Highlight is exclusive: every row is cleared before the clicked one is
						// marked.
						mStreamCategoryListView.clearSelectState();
						view.setBackgroundResource(R.drawable.list_selector_selected);

						mStreamTypeId = categoryTO.getCategoryId();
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
				// Cancel still returns the id picked so far; only the flag differs from Done.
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

		// Highlights are cleared on each resume while mStreamTypeId is kept, so an earlier choice
		// may be returned without being shown.
		if (mStreamCategoryListView != null) {
			mStreamCategoryListView.clearSelectState();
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
