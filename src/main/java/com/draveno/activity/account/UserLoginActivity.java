package com.draveno.activity.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draveno.R;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.fao.PreferenceFAO;
import com.draveno.security.LoginAuth;
import com.draveno.to.UserTO;
import com.draveno.toa.AccountTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;
import com.draveno.validation.AccountValidation;
import com.draveno.validation.ValidationError;
import com.draveno.widget.ProgressIndicatorView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The <code>UserLoginActivity</code> is the Activity that is responsible the showing login page.
 */
public class UserLoginActivity extends Activity {

    // Constants -----------------------------------------------------------------------------------------------------

    private final static String TAG = "com.foobar.activity.UserLoginActivity";

    /**
     * SIS_RUNNING_KEY is the key for indicating the status of running background thread that needs to restore.
     */
    private final static String SIS_RUNNING_KEY = "running";

    // Intent related constants
    private final static String INTENT_ACTION = "com.foobar.action.account.UserLogin";

    // On Activity Result related constants
    private final static int REQUEST_CODE_CREATE_NEW_USER = 1;
    private final static int REQUEST_CODE_SWITCH_CITY = 2;

    // View related fields -------------------------------------------------------------------------------------------

    /**
     * mRootLayout is the root layout of UserLoginActivity's UI.
     */
    private RelativeLayout mRootLayout;
    /**
     * mInfoTextView is the TextView that shows login progress and error information.
     */
    private TextView mInfoTextView;
    /**
     * mUsernameEditText is the EditText used for entering user name.
     */
    private EditText mUsernameEditText;
    /**
     * mPasswordEditText is the EditText used for entering password.
     */
    private EditText mPasswordEditText;
    /**
     * mLoginButton is the button for finishing login.
     */
    private Button mLoginButton;
    /**
     * mSignupButton is the button for starting signup.
     */
    private Button mSignupButton;
    /**
     * mProgressIndicatorView is the view for showing an indeterminate progress.
     */
    private ProgressIndicatorView mProgressIndicatorView;

    // Helper fields -------------------------------------------------------------------------------------------------

    /**
     * mForwardedIntent is field that stores the Intent that forwards to activity that called login activity.
     */
    private Intent mForwardedIntent = null;
    /**
     * mUsername is the username entered by user.
     */
    private String mUsername = null;
    /**
     * mPassword is the password entered by user.
     */
    private String mPassword = null;
    /**
     * mUserTypeId is the user type id used for login.
     */
    private byte mUserTypeId = 1;
    /**
     * mIsRememberMe is the flag for whether or not to remember password.
     */
    private boolean mIsRememberMe = true;
    /**
     * mIsUserReceived is a flag for indicating whether user was originally received or not.
     */
    private boolean mIsUserReceived = false;
    /**
     * mIsInfoRetrieved is a flag for indicating whether the original retrieve related information was done or not.
     */
    private boolean mIsInfoRetrieved = false;
    /**
     * mIsLoading is a flag for indicating whether the LoadingTask was called.
     */
    private boolean mIsLoading = false;
    /**
     * mLoginTask is a reference to the LoginTask that's responsible for logging the user in.
     */
    private AsyncTask<Void, Void, UserTO> mLoginTask;
    /**
     * mException is a reference to the exception that has occurred during the load.
     */
    private TOAException mException = null;
    /**
     * mRetryNo is the number of times that activity tried to retrieve data.
     */
    private int mRetryNo = 0;
    /**
     * mDataRequestTypeId is the request type from which data was requested. (foreground or background)
     */
    private int mDataRequestTypeId;
    /**
     * mIsPaused indicates whether this page has been paused.
     */
    private boolean mIsPaused = false;

    /**
     * Pass in an Intent object to show a UserLoginActivity.
     *
     * @param context the Context to use for the Intent.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, UserLoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * Pass in an Intent object to show a UserLoginActivity, with a forwarding intent.
     *
     * @param context the Context to use for the Intent.
     * @param forwardedIntent the Intent to the Activity to forward after login is successful.
     */
    public static void show(Context context, Intent forwardedIntent) {
        Intent intent = new Intent(context, UserLoginActivity.class);
        intent.putExtra(Intent.EXTRA_INTENT, forwardedIntent);
        context.startActivity(intent);
    }

    /**
     * Parses the specified Intent, obtains and sets the parameters that are necessary for this activity.
     *
     * @param intent the Intent to parse.
     */
    private void parseIntent(Intent intent) {
        mForwardedIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Handle result returned from the child Activity.
     * This method is invoked when the another activity returns its result via startActivityForResult.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_CREATE_NEW_USER:
                if (resultCode == Activity.RESULT_OK) {
                    data.getExtras();
                }
                break;
            case REQUEST_CODE_SWITCH_CITY:
                if (resultCode == Activity.RESULT_OK) {
                    data.getExtras();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LoginAuth.isLogin();

        Intent intent = getIntent();
        parseIntent(intent);

        // Hide activity title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set content view (preload view)
        setContentView(R.layout.account_user_login_activity);

        prepareView();

        prepareData();

        prepareAction();

        populateView();
    }

    /**
     * Stores the reference to the views that are in the view.
     */
    private void prepareView() {
        mRootLayout = (RelativeLayout) findViewById(R.id.Account_User_Login_Root_RelativeLayout);

        mInfoTextView = (TextView) findViewById(R.id.Account_User_Login_Information_TextView);

        mUsernameEditText = (EditText) findViewById(R.id.Account_User_Login_Username_EditText);
        mPasswordEditText = (EditText) findViewById(R.id.Account_User_Login_Password_EditText);
        mLoginButton = (Button) findViewById(R.id.Account_User_Login_Login_Button);
        mSignupButton = (Button) findViewById(R.id.Account_User_Login_Sign_Up_Button);
    }

    /**
     * Prepares for data, such as data retrieve.
     */
    private void prepareData() {

    }

    /**
     * Prepares for the response for actions performed on the child views.
     */
    private void prepareAction() {
        // Login button's on-click listener (Login button clicked)
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });
        // Sign up button's on-click listener (Create New User button clicked)
        mSignupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AccountCreateUserActivity.show(v.getContext());
            }
        });
    }

    /**
     * Populates the content onto the views.
     */
    private void populateView() {

    }

    /**
     * Handles the state when the activity is being paused and requires data to be saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mLoginTask != null && mLoginTask.getStatus() == AsyncTask.Status.RUNNING)
            outState.putBoolean(SIS_RUNNING_KEY, true);
    }

    /**
     * Handles the state when the previously activity is being resumed and requires restoring data.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * The activity is about to become visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Another activity is taking focus (this activity is about to be "paused").
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    /**
     * The activity has become visible (it is now "resumed").
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
        if (LoginAuth.isLogin()) {
            this.finish();
        }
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
        // Cease running LoginTask
        if (mLoginTask != null && mLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoginTask.cancel(true);
            mLoginTask = null;
        }

        super.onDestroy();
    }

    /**
     * Validates the entered username and password and starts the login.
     */
    private void login() {
        mUsername = mUsernameEditText.getText().toString().trim();
        mPassword = mPasswordEditText.getText().toString().trim();

        updateProgress("");

        ValidationError error = AccountValidation.login(mUsername, mPassword);
        if (error == null) {
            doLoginTask();
        } else {
            updateProgress(error.getErrorMessage());
            Toast.makeText(this, error.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void updateProgress(String progress) {
        mInfoTextView.setText(progress);
    }

    private void enableEntry() {
        mLoginButton.setEnabled(true);
    }

    private void disableEntry() {
        mLoginButton.setEnabled(false);
    }

    /**
     * Shows the progress loading view.
     */
    private void showProgress() {
        if (mProgressIndicatorView == null) {
            // Construct the progress indicator view
            mProgressIndicatorView = new ProgressIndicatorView(this);
            mProgressIndicatorView.fadeIn();

            // Position the progress loading view on the center of the root RelativeLayout
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRootLayout.addView(mProgressIndicatorView, layoutParams);
        }
    }

    /**
     * Hides the progress loading view.
     */
    private void hideProgress() {
        if (mProgressIndicatorView != null) {
            mProgressIndicatorView.fadeOut();

            // Hide the loading progress bar
            mRootLayout.removeView(mProgressIndicatorView);
            mProgressIndicatorView = null;
        }
    }

    /**
     * Gives the user another chance to try again.
     */
    private void tryAgain() {
        if (!mIsUserReceived) {
            mIsUserReceived = true;
            login();
        }
    }

    /**
     * Gives the user another chance to try again with the specified
     * title and message.
     *
     * @param title the title of the dialog.
     * @param message the message of the dialog.
     */
    private void tryAgain(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                tryAgain();
                            }
                        }
                )
                .setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.cancel();
                            }
                        }
                ).show();
    }

    /**
     * Flags the activity as loading and shows the loading view prior to starting the login task.
     */
    private void onRetrieveBegin() {
        mIsLoading = true;
        showProgress();
    }

    /**
     * Clears the loading flag and hides the loading view.
     */
    private void onStopLoading() {
        mIsLoading = false;
        hideProgress();
    }

    /**
     * Executes the LoginTask with the entered username and password.
     */
    private void doLoginTask() {
        if (StringUtils.isNullOrEmpty(mUsername) || StringUtils.isNullOrEmpty(mPassword)) {

        } else if (mLoginTask != null && mLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.w(TAG, "LoginTask is running.");
        } else {
            mLoginTask = new LoginTask().execute();
        }
    }

    /**
     * Handles the TOAException according to the exception code.
     */
    private void handleException() {
        if (mException != null) {
            final int exceptionCode = mException.getExceptionCode();
            switch (exceptionCode) {
                case 4: // request timeout
                    mIsInfoRetrieved = false;
                    mRetryNo++;
                    if (mRetryNo <= 0) {
                        long delayMilliseconds =  500L;
                        Timer timer = new Timer();
                        try {
                            timer.schedule(new TimerTask() {
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            tryAgain();
                                        }
                                    });
                                }
                            }, delayMilliseconds);
                            mIsInfoRetrieved = true;
                        } catch (IllegalArgumentException ex) {
                            // This will never happen since delayMilliseconds will never be negative
                        } catch (IllegalStateException ex) {
                            // The exception will be NOT thrown as long as the program does not "cancel" the task along the way (remains one-shot)
                        }
                    } else if (!mIsPaused) {
                        onStopLoading();
                        tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
                                StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
                    }
                    break;
                case 400: // Bad Request
                    updateProgress(StringUtils.getLocalizedString(R.string.Account_User_Login_Error_Fail_To_Login));
                    Toast.makeText(
                            this,
                            StringUtils.getLocalizedString(R.string.Account_User_Login_Error_Fail_To_Login),
                            Toast.LENGTH_LONG).show();
                    break;
                case 401: // Unauthorized Access
                    updateProgress(StringUtils.getLocalizedString(R.string.Account_User_Login_Error_Unauthorized));
                    Toast.makeText(
                            this,
                            StringUtils.getLocalizedString(R.string.Account_User_Login_Error_Unauthorized),
                            Toast.LENGTH_LONG).show();
                    break;
            }

            mException = null;
        }
    }

    /**
     * The LoginTask class is the class that's responsible for the connecting to backend and
     * logging the user in.
     */
    private class LoginTask extends AsyncTask<Void, Void, UserTO> {
        /**
         * Invoked on the UI thread before the task is executed.
         */
        @Override
        public void onPreExecute() {
            onRetrieveBegin();
        }

        /**
         * Invoked on the UI thread after a call to publishProgress(Progress...).
         */
        @Override
        public void onProgressUpdate(Void... progresses) {

        }

        /**
         * Invoked on the UI thread after the task is cancelled.
         */
        @Override
        public void onCancelled() {
            onStopLoading();
            updateProgress(StringUtils.getLocalizedString(R.string.Account_User_Login_Error_Fail_To_Login));
            mLoginTask = null;
        }

        /**
         * Invoked on the background thread immediately after onPreExecute() finishes executing.
         * This step is used to perform background computation that can take a long time.
         * The parameters of the asynchronous task are passed to this step.
         * The result of the computation must be returned by this step and will be passed back to the last step.
         * This step can also use publishProgress(Progress...) to publish one or more units of progress.
         * These values are published on the UI thread, in the onProgressUpdate(Progress...) method.
         * i.e. make connection to server, parse data, and receive integer results from server
         */
        @Override
        public UserTO doInBackground(Void... params) {
            UserTO userTO = null;

            try {
                userTO = AccountTOA.login(mUsername, mPassword, mUserTypeId);
            } catch (TOAException ex) {
                DebugUtils.logError(TAG, "LoginTask get TOAException: " + ex.getMessage(), ex);

                mException = ex;
            } catch (RuntimeException ex) {
                DebugUtils.logError(TAG, "LoginTask get RuntimeException: " + ex.getMessage(), ex);
                cancel(true);
            } catch (Exception ex) {
                DebugUtils.logError(TAG, "LoginTask get Exception: " + ex.getMessage(), ex);
                cancel(true);
            }

            return userTO;
        }

        /**
         * Invoked on the UI thread after the background computation finishes.
         * The result of the background computation is passed to this step as a parameter.
         * After the user has logged in, we store the login and go to the home activity.
         */
        @Override
        public void onPostExecute(UserTO userTO) {
            mIsUserReceived = true;

            if (userTO != null) {
                mRetryNo = 0;
                // Store login username and password in preference
                if ((userTO.getUid() > 0) && mIsRememberMe) {
                    PreferenceFAO.putString("LoginUser_UserName", mUsername);
                    PreferenceFAO.putString("LoginUser_Password", mPassword);
                    PreferenceFAO.putInt("LoginUser_UID", userTO.getUid());
                }

                Intent defaultHomeIntent = (mForwardedIntent != null) ? mForwardedIntent
                        : new Intent(UserLoginActivity.this, HomeTabActivity.class);
                startActivity(defaultHomeIntent);
                finish();
            } else if (mException != null) {
                mIsUserReceived = false;
                handleException();
            }

            onStopLoading();
            mLoginTask = null;
        }
    }
}
