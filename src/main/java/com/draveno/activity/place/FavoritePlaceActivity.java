/*
 * Asks for a name for a place passed in by the caller and hands that name back as the activity
 * result. showForResult puts the PlaceTO in the intent, and onCreate checks login, reads the place
 * and prefills the edit text with the place's name. The done button copies the text into a result
 * intent under INTENT_EXTRA_FAVORITE_PLACE_NAME, sets RESULT_OK and finishes.
 */
package com.draveno.activity.place;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;

/**
 * Lets the user name a place before adding it to the favorites.
 */
public class FavoritePlaceActivity extends Activity {

	private static final String TAG = "com.foobar.activity.FollowPlaceActivity";
	private static final String INTENT_ACTION = "com.foobar.action.place.FollowPlace";

	private static final String INTENT_EXTRA_PLACE_TO = "PlaceTO";
	public static final String INTENT_EXTRA_FAVORITE_PLACE_NAME = "FavoritePlaceName";
	public static final String INTENT_EXTRA_FAVORITE_PLACE_TAGS = "FavoritePlaceTags";

	private PlaceTO mPlaceTO = null;
	private String mFavoritePlaceName;
	private String mFavoritePlaceTages;

	private TextView mFavoritePlaceNameTextView;
	private EditText mFavoritePlaceNameEditText;

	private Button mDoneButton;

	public static final int REQUEST_CODE_FOLLOW_PLACE = 1;

	/**
	 * With a null placeTO no extra is added, so the started activity finishes itself in
	 * parseIntent.
	 */
	public static void showForResult(Activity activity,
			final int requestCode, PlaceTO placeTO) {

		Intent intent = new Intent(activity, FavoritePlaceActivity.class);
		if (placeTO != null) {
			intent.putExtra(INTENT_EXTRA_PLACE_TO, placeTO);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	private void returnResult() {

		Intent intent = new Intent();

		// The name is the only extra put in the result; it stays null if the text was never read.
		intent.putExtra(INTENT_EXTRA_FAVORITE_PLACE_NAME, mFavoritePlaceName);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void parseIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		if (extras != null) {
			mPlaceTO = extras.getParcelable(INTENT_EXTRA_PLACE_TO);
		}

		// Without a place the activity finishes, but onCreate still goes on building the views.
		if (mPlaceTO == null) {
			finish();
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

		Intent intent = getIntent();

		this.parseIntent(intent);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.place_favorite_activity);

		prepareView();
		prepareData();
		populateView();
		prepareAction();
	}

	private void prepareView() {

		mFavoritePlaceNameTextView = (TextView) findViewById(R.id.Place_Favorite_Create_Favorite_Place_Name_TextView);
		mFavoritePlaceNameEditText = (EditText) findViewById(R.id.Place_Favorite_Create_Favorite_Place_Name_EditText);

		mDoneButton = (Button) findViewById(R.id.Place_Favorite_Create_Done_Button);
	}

	private void prepareData() {

	}

	private void populateView() {

		if (mPlaceTO != null) {
			populatePlace();
		}
	}

	private void prepareAction() {

		mDoneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// When getText returns null, the name keeps its earlier value, which starts as
				// null.
				if (mFavoritePlaceNameEditText.getText() != null) {
					mFavoritePlaceName = mFavoritePlaceNameEditText.getText()
							.toString();
				}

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
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	private void populatePlace() {

		if (mPlaceTO != null) {
			// Prefilling with the place's own name means pressing Done without editing returns
			// that name.
			mFavoritePlaceNameEditText.setText(mPlaceTO.getPlaceName());
		}
	}

}
