/*
 * Lets a logged-in user pick an avatar image, shows a preview, uploads it in the background and
 * returns the updated user to the caller. onCreate sends users who are not logged in to the login
 * screen. Otherwise it binds the views and buttons and opens the source chooser at once. A picked
 * image comes back through onActivityResult, which stores its Uri and File and shows a thumbnail.
 * The Update button starts UpdateUserAvatarTask, which compresses files above 100 KB, uploads, and
 * then either finishes with RESULT_OK or passes the stored TOAException to handleException. mFile,
 * mSelectedImageUri and mException are shared between the UI thread and the task.
 */
package com.draveno.activity.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.draveno.R;
import com.draveno.fao.ImageFAO;
import com.draveno.security.LoginAuth;
import com.draveno.to.UserTO;
import com.draveno.toa.AccountTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DebugUtils;
import com.draveno.util.ImageUtils;
import com.draveno.util.StringUtils;
import com.draveno.widget.ProgressIndicatorView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateUserAvatarActivity extends Activity {

	/**
	 * Extra key under which the current UserTO travels back in the result Intent, both on success
	 * and on cancel.
	 */
	public static final String INTENT_EXTRA_USER_TO = "UserTO";

	private static final String INTENT_ACTION = "com.foobar.action.account.UpdateUserAvatar";

	private static final String TAG = "com.foobar.activity.UpdateUserAvatarActivity";

	private static final String SIS_RUNNING_KEY = "running";

	/**
	 * Longest side in pixels of the preview thumbnail; it limits only the on-screen preview, while
	 * the upload uses mFile.
	 */
	private static final int MAX_THUMBNAIL_BITMAP_WIDTH_OR_HEIGHT = 250;

	/**
	 * Local exception code set when compression yields no file; handleException switches on it
	 * alongside codes 401, 400 and 4.
	 */
	private static final int Exception_Code_Image_Size_Exceed_Maximum_Size = 100;

	private UserTO mUserTO;

	private RelativeLayout mRootLayout;

	private Button mUpdateButton;

	private Button mChoosePhotoButton;

	private ImageView mPhotoPreviewImageView;

	public static final int REQUEST_CODE_PICK_IMAGE = 0;

	/**
	 * Only this code and REQUEST_CODE_PICK_IMAGE_SD_CARD are accepted in onActivityResult;
	 * REQUEST_CODE_PICK_IMAGE is not checked there.
	 */
	public static final int REQUEST_CODE_PICK_IMAGE_LOCAL_DEVICE = 1;

	public static final int REQUEST_CODE_PICK_IMAGE_SD_CARD = 2;

	private Uri mSelectedImageUri = null;

	/**
	 * File to upload; null means no image was chosen or the photo was removed, and doUpdateAvatar
	 * then starts no task. The task may replace it with the compressed file.
	 */
	private File mFile = null;

	private boolean mIsLoading = false;

	private AsyncTask<Void, Void, UserTO> mUpdateUserAvatarTask;

	private ProgressIndicatorView mProgressIndicatorView;

	/**
	 * Set on the background thread before the task cancels itself, then read and cleared by
	 * handleException on the UI thread.
	 */
	private TOAException mException = null;

	private boolean mIsUpdateAvatarSuccess = true;

	/**
	 * Counts network failures; a successful upload resets it to 0.
	 */
	private int mRetryNo = 0;

	private boolean mIsInfoRetrieved;

	private int mDataRequestTypeId;

	/**
	 * True between onPause and onResume, so the network-error dialog is not shown while the
	 * activity is paused.
	 */
	private boolean mIsPaused = false;

	/*
	 * Public methods
	 */
	public static void showForResult(Activity aActivity, int aReqCode) {
		// The caller receives the outcome in its own onActivityResult under aReqCode, with the
		// UserTO extra.
		Intent intent = new Intent(aActivity, UpdateUserAvatarActivity.class);
		aActivity.startActivityForResult(intent, aReqCode);
	}

	// return result to caller.
	private void returnResult() {
		Intent data = new Intent();
		data.putExtra(INTENT_EXTRA_USER_TO, this.mUserTO);
		setResult(RESULT_OK, data);
		finish();
	}

	private void cancel() {
		Intent data = new Intent();
		data.putExtra(INTENT_EXTRA_USER_TO, this.mUserTO);
		setResult(RESULT_CANCELED, data);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, or a picker closed without a result, leave the current selection
		// and preview unchanged.
		if ((requestCode == REQUEST_CODE_PICK_IMAGE_LOCAL_DEVICE || requestCode == REQUEST_CODE_PICK_IMAGE_SD_CARD) && resultCode == RESULT_OK) {
			mSelectedImageUri = data.getData();
			// Both values are kept because the task compresses from the Uri but uploads the File.
			mFile = ImageUtils.getImageFile(this, mSelectedImageUri);
			Bitmap bitmap = ImageUtils.createThumbnailBitmap(this, mSelectedImageUri, MAX_THUMBNAIL_BITMAP_WIDTH_OR_HEIGHT);
			mPhotoPreviewImageView.setImageBitmap(bitmap);
			mPhotoPreviewImageView.setVisibility(ImageView.VISIBLE);
		}
	}

	private void parseIntent(Intent aIntent) {
		aIntent.getExtras();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The redirect runs before setContentView and passes on the current intent; returning
		// skips view setup on an activity that is finishing.
		if (!LoginAuth.isLogin()) {
			UserLoginActivity.show(this, getIntent());
			this.finish();
			return;
		}

		Intent intent = getIntent();
		parseIntent(intent);

		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_update_user_avatar);

		prepareView();
		prepareData();
		populateView();
		prepareAction();

		// Opens the source chooser right away; the Choose Photo button can reopen it later.
		choosePhoto();
	}

	private void prepareView() {

		mRootLayout = (RelativeLayout) findViewById(R.id.Update_User_Avatar_Root_RelativeLayout);

		mUpdateButton = (Button) findViewById(R.id.Update_User_Avatar_Update_Button);

		mChoosePhotoButton = (Button) findViewById(R.id.Update_User_Avatar_Choose_Photo_Button);

		mPhotoPreviewImageView = (ImageView) findViewById(R.id.Update_User_Avatar_Photo_ImageView);
	}

	private void prepareData() {
	}

	private void populateView() {
	}

	private void prepareAction() {

		mChoosePhotoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				choosePhoto();

			}
		});

		mUpdateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				doUpdateAvatar();
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A flag is written only while the upload is actually running; otherwise nothing is saved.
		if (mUpdateUserAvatarTask != null && mUpdateUserAvatarTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle aSavedInstanceState) {
		super.onRestoreInstanceState(aSavedInstanceState);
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
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		DebugUtils.logInfo(TAG, "onDestroy.");
		if (mUpdateUserAvatarTask != null && mUpdateUserAvatarTask.getStatus() == AsyncTask.Status.RUNNING) {
		}
		super.onDestroy();
	}

	// Show a dialog with the sources to get the user's photo from,
	// or to remove the chosen photo.
	private void choosePhoto() {
		// Item order matters: the switch below maps index 0 to the device, 1 to the SD card and 2
		// to removing the photo.
		String[] photoChoices = new String[] { 
				StringUtils.getLocalizedString(R.string.Photo_Choose_Source_Local_Device_Button_Text), 
				StringUtils.getLocalizedString(R.string.Photo_Choose_Source_SDCard_Button_Text),
				StringUtils.getLocalizedString(R.string.Photo_Choose_Source_Delete_Photo_Button_Text)
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(StringUtils.getLocalizedString(R.string.Photo_Choose_Source_Title_Text));

		// -1 means no item is pre-checked, so the first tap on any item fires onClick.
		builder.setSingleChoiceItems(photoChoices, -1, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					// The picked image arrives later in onActivityResult under this request code.
					ImageUtils.pickImage(UpdateUserAvatarActivity.this, REQUEST_CODE_PICK_IMAGE_LOCAL_DEVICE, 1);
					dialog.cancel();
					break;
				case 1:
					ImageUtils.pickImage(UpdateUserAvatarActivity.this, REQUEST_CODE_PICK_IMAGE_SD_CARD, 2);
					dialog.cancel();
					break;
				case 2:
					// With mFile cleared, a later Update tap only shows the no-avatar toast.
					mFile = null;
					mPhotoPreviewImageView.setImageBitmap(null);
					mPhotoPreviewImageView.setVisibility(ImageView.GONE);
					dialog.cancel();
					break;
				default:
					break;
				}
			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}
	

	/*
	 * Progress bar related methods
	 */
	private void showProgress() {
		// The null check ensures repeated calls add at most one indicator to the root layout.
		if (mProgressIndicatorView == null) {
			mProgressIndicatorView = new ProgressIndicatorView(this);
			mProgressIndicatorView.fadeIn();
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mRootLayout.addView(mProgressIndicatorView, layoutParams);
		}
	}

	private void hideProgress() {
		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.fadeOut();
			mRootLayout.removeView(mProgressIndicatorView);
			mProgressIndicatorView = null;
		}
	}

	private void updateProgress(String aProgressMessage) {
		if (mProgressIndicatorView != null) {
			mProgressIndicatorView.updateProgressText(aProgressMessage);
		}
	}

	/*
	 * Error handling alert
	 */
	private void tryAgain() {
		// Resets the failure flag before retrying, so a second trigger does nothing unless the new
		// attempt fails again.
		if (!mIsUpdateAvatarSuccess) {
			mIsUpdateAvatarSuccess = true;
			doUpdateAvatar();
		}
	}

	private void tryAgain(String aTitle, String aMessage) {
		// Offers a retry; Cancel only dismisses the dialog and keeps the activity open with the
		// chosen image.
		new AlertDialog.Builder(this).setTitle(aTitle).setMessage(aMessage).setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				tryAgain();
			}
		}).setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {

				dialog.cancel();
			}
		}).show();

	}

	/*
	 * AsyncTask related methods
	 */
	private void onRetrieveBegin() {
		mIsLoading = true;
		showProgress();
		updateProgress(StringUtils.getLocalizedString(R.string.Is_Updating));
	}

	private void onStopLoading() {
		mIsLoading = false;
		hideProgress();
		// Re-enables the button that doUpdateAvatar disabled before starting the task.
		mUpdateButton.setEnabled(true);
	}

	private void doUpdateAvatar() {
		if (mFile == null) {
			Toast.makeText(this, StringUtils.getLocalizedString(R.string.Update_User_Avatar_Error_No_Avatar_Attached_Text), Toast.LENGTH_LONG).show();
		}
		// A tap while an upload is running only logs a warning, so at most one task runs at a
		// time.
		if (mUpdateUserAvatarTask != null && mUpdateUserAvatarTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.w(TAG, "CheckinActivityTask is running.");
		} else {
			if (mFile != null) {
				mIsLoading = true;
				// The button stays disabled until onStopLoading runs after the task ends.
				mUpdateButton.setEnabled(false);
				mUpdateUserAvatarTask = new UpdateUserAvatarTask().execute();
			}
		}
	}

	/*
	 * AsyncTask related inner class
	 */
	private class UpdateUserAvatarTask extends AsyncTask<Void, Void, UserTO> {
		@Override
		public void onPreExecute() {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onCancelled() {
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute. Passing null here
			// sends every cancel through the failure branch, which reads mException.
			onPostExecute(null);
		}

		@Override
		public UserTO doInBackground(Void... paramArrays) {

			UserTO userTO = null;
			try {
				// Compress images larger than 100 KB before uploading
				if (mFile != null && mFile.length() > 102400L) {
					String s = ImageUtils.compressImageToFile(mSelectedImageUri, 102400L, 70);

					// An empty path means compression gave nothing usable, so a local exception is
					// recorded for handleException before the task cancels.
					if (StringUtils.isNullOrEmpty(s)) {
						mException = new TOAException(Exception_Code_Image_Size_Exceed_Maximum_Size, "image too big", null);
						// Inside the task, cancel(true) resolves to AsyncTask.cancel, not to the
						// activity's cancel(), because the inner class's method hides the outer
						// one.
						cancel(true);
						return null;
					}
					mFile = ImageFAO.readLocalFile(s);
				}
				// A blocking upload on the background thread; a TOAException thrown here or during
				// compression is caught below.
				userTO = AccountTOA.updateUserAvatar(mFile);
			} catch (TOAException e) {
				DebugUtils.logError(TAG, "CheckinActivityTask get TOAException: " + e.getMessage(), e);

				mException = e;
				cancel(true);
			}
			return userTO;
		}

		@Override
		public void onPostExecute(UserTO aUserTO) {
			mIsUpdateAvatarSuccess = true;
			// A non-null result means success: the new UserTO goes back to the caller and the
			// activity finishes.
			if (aUserTO != null) {
				mRetryNo = 0;
				mUserTO = aUserTO;
				mUpdateUserAvatarTask = null;
				onStopLoading();
				returnResult();
			} else {
				mUpdateUserAvatarTask = null;
				if (mException != null) {
					mIsUpdateAvatarSuccess = false;
					mDataRequestTypeId = 181;
					handleException();
				}
			}

			onStopLoading();
			mUpdateUserAvatarTask = null;
		}
	}

	/**
	 * Picks a user-visible reaction from the exception code and, for code 400, from the API error
	 * code. It then clears mException so the next failure starts fresh.
	 */
	private void handleException() {
		if (mException != null) {
			int code = mException.getExceptionCode();
			int errorCode = mException.getAPIErrorCode();

			switch (code) {
			case Exception_Code_Image_Size_Exceed_Maximum_Size:
				if (mDataRequestTypeId == 22) {
					Toast.makeText(UpdateUserAvatarActivity.this, StringUtils.getLocalizedString(R.string.Status_Update_Error_Photo_Size_Exceed_Maximum_Allowed), Toast.LENGTH_LONG).show();
				}

				break;
			// unauthorized
			case 401:
				// The session was rejected: log out, open login with this intent, and close this
				// screen.
				LoginAuth.logoutAndCleanup();
				UserLoginActivity.show(this, getIntent());
				finish();
				break;
			// bad request
			case 400:
				// For bad requests, the API error code selects the message; unknown codes fall
				// back to the generic failure text.
				switch (errorCode) {
				case 1:
					Toast.makeText(UpdateUserAvatarActivity.this, StringUtils.getLocalizedString(R.string.Status_Update_Photo_NOT_Attached), Toast.LENGTH_LONG).show();
					break;
				case 4:
					Toast.makeText(UpdateUserAvatarActivity.this, StringUtils.getLocalizedString(R.string.Status_Update_Error_Image_Format_Not_Allowed), Toast.LENGTH_LONG).show();
					break;
				case 3:
					Toast.makeText(UpdateUserAvatarActivity.this, StringUtils.getLocalizedString(R.string.Status_Update_Error_Photo_Size_Exceed_Maximum_Allowed), Toast.LENGTH_LONG).show();
					break;
				default:
					Toast.makeText(UpdateUserAvatarActivity.this, StringUtils.getLocalizedString(R.string.Update_User_Avatar_Error_Fail_To_Update_Text), Toast.LENGTH_LONG).show();
					break;
				}
				break;
			// network connection failure
			case 4:
				mIsInfoRetrieved = false;
				// Each network failure adds one to the count; only a successful upload resets it.
				mRetryNo++;
				if (mRetryNo <= 0) {
					long delay = 500;
					Timer timer = new Timer();
					try {
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										tryAgain();
									}
								});
							}
						}, delay);
						mIsInfoRetrieved = true;
					} catch (IllegalArgumentException e) {

					} catch (IllegalStateException e) {
					}
				} else {
					// While paused no dialog is shown, and the failure flag stays set.
					if (!mIsPaused) {
						onStopLoading();
						tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title), StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
					}
				}
				break;
			default:
				break;
			}
			// Cleared after every handled exception, so the next run reacts only to its own error.
			mException = null;
		}
	}
}
