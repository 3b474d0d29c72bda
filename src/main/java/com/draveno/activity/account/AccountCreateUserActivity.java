/*
 * Signup screen that collects a username, email, password and confirmation, checks them locally,
 * then creates the account on a background task. On success it stores the credentials, applies
 * them to a shared HTTP helper and opens PlaceSwitchCityActivity. onCreate ends any current login,
 * binds the views, reads the device language, wires the two buttons and loads the terms text into
 * a web view. signUp copies the trimmed field values into member fields, which the background task
 * later reads. A TOAException from the task is left in mException and routed by handleException to
 * an inline message, a retry dialog or nothing.
 */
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draveno.R;
import com.draveno.activity.place.PlaceSwitchCityActivity;
import com.draveno.fao.PreferenceFAO;
import com.draveno.security.LoginAuth;
import com.draveno.service.HttpHelper;
import com.draveno.servicelocator.ServiceLocatorException;
import com.draveno.servicelocator.WebHttpSL;
import com.draveno.to.UserTO;
import com.draveno.toa.AccountTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DebugUtils;
import com.draveno.util.HtmlUtils;
import com.draveno.util.StringUtils;
import com.draveno.validation.AccountValidation;
import com.draveno.validation.ValidationError;
import com.draveno.wao.WAOUtils;
import com.draveno.widget.ProgressIndicatorView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AccountCreateUserActivity extends Activity {
    private final static String TAG = "com.foobar.activity.AccountCreateUserActivity";
    private final static String INTENT_ACTION = "com.foobar.action.account.CreateUser";

    // Save Instance State Keys
    private static final String SIS_RUNNING_KEY = "running";

    private RelativeLayout mRootLayout;
    private TextView mInfoTextView;
    private EditText mUsernameEditText;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private EditText mPasswordConfirmEditText;
    private Button mCancelButton;
    private Button mSignupButton;
    private LinearLayout mTermsLinearLayout;
    private WebView mTermsWebView;

    private ProgressIndicatorView mProgressIndicatorView;

    /**
     * Handle to the current sign-up task, or null when none has started or after onPostExecute or
     * onDestroy clears it; used to avoid starting a second task while one is running.
     */
    private AsyncTask<Void, Void, UserTO> mAccountCreateUserTask;

    /**
     * These four values are copied from the fields by signUp, read on the background thread by
     * doInBackground, and the username and password are saved to preferences on success.
     */
    private String mUsername = null;
    private String mEmail = null;
    private String mPassword = null;
    private String mPasswordConfirm = null;
    /**
     * Passed as the type of the new UserTO; nothing in this class changes it from 1.
     */
    private byte mUserTypeId = 1;
    /**
     * Starts at 1, is replaced in prepareData with the id derived from the default locale, and is
     * sent with the create request.
     */
    private byte mLanguageId = 1;

    /**
     * Set by onRetrieveBegin and cleared by onStopLoading.
     */
    private boolean mIsLoading = false;
    /**
     * Written on the background thread by doInBackground when AccountTOA throws a TOAException,
     * then read and cleared on the UI thread by handleException.
     */
    private TOAException mException = null;

    private boolean mIsInfoRetrieved;
    /**
     * Every onPostExecute first sets this to true and sets it back to false only when the task
     * ended with a TOAException; tryAgain() resubmits only while it is false and sets it to true
     * first, so a second retry tap does nothing.
     */
    private boolean mIsUserCreateSuccess;
    /**
     * Count of network failures handled by handleException; onPostExecute resets it to 0 when a
     * user comes back.
     */
    private int mRetryNo = 0;
    /**
     * Tracks whether the activity is between onPause and onResume; handleException skips the retry
     * dialog while this is true.
     */
    private boolean mIsPaused = false;

    /**
     * Starts the screen with an explicit intent that carries no extras.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, AccountCreateUserActivity.class);
        context.startActivity(intent);
    }

    private void parseIntent(Intent intent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sign-up always begins logged out: an existing session is closed with logoutAndCleanup
        // before the form appears.
        if (LoginAuth.isLogin()) {
            LoginAuth.logoutAndCleanup();
        }

        Intent intent = getIntent();
        parseIntent(intent);

        // Android requires window features to be requested before setContentView, otherwise it
        // throws AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.account_create_user_activity);

        // prepareView must run first because prepareAction and populateView use the views it looks
        // up.
        prepareView();
        prepareData();
        prepareAction();

        populateView();
    }

    private void prepareView() {
        mRootLayout = (RelativeLayout) findViewById(R.id.Account_Create_User_Root_RelativeLayout);
        mInfoTextView = (TextView) findViewById(R.id.Account_Create_User_Information_TextView);
        mUsernameEditText = (EditText) findViewById(R.id.Account_Create_User_Username_EditText);
        mEmailEditText = (EditText) findViewById(R.id.Account_Create_User_Email_EditText);
        mPasswordEditText = (EditText) findViewById(R.id.Account_Create_User_Password_EditText);
        mPasswordConfirmEditText = (EditText) findViewById(R.id.Account_Create_User_Password_Confirm_EditText);
        mCancelButton = (Button) findViewById(R.id.Account_Create_User_Cancel_Button);
        mSignupButton = (Button) findViewById(R.id.Account_Create_User_Sign_Up_Button);
        mTermsLinearLayout = (LinearLayout) findViewById(R.id.Account_Create_User_Terms_LinearLayout);
        mTermsWebView = (WebView) findViewById(R.id.Account_Create_User_Terms_WebView);
    }

    private void prepareData() {
        mLanguageId = WAOUtils.getLanguageId(Locale.getDefault());
    }

    private void prepareAction() {
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        mSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
    }

    /**
     * Builds the terms HTML from a localized template: the template is HTML-unescaped, then
     * formatted with a terms-of-service URL as the first argument and a privacy URL as the second.
     */
    private void populateView() {

        String data = "";
        // Language id 1 gets one pair of terms and privacy URLs and every other id gets the other
        // pair; the id is derived from the locale here just as in prepareData.
        byte langId = WAOUtils.getLanguageId(Locale.getDefault());

        switch (langId) {
        case 1:
            data = String.format(HtmlUtils.unEscapeHTML(StringUtils.getLocalizedString(R.string.Account_Create_User_TOS_Privacy_Text)),
                    "http://www.sitealpha.example/tos.jsp",
                            "http://www.sitealpha.example/privacy.jsp");
            break;
        default:
            data = String.format(HtmlUtils.unEscapeHTML(StringUtils.getLocalizedString(R.string.Account_Create_User_TOS_Privacy_Text)),
                    "http://www.sitebeta.example/tos.jsp",
                            "http://www.sitebeta.example/privacy.jsp");
            break;
        }

        // The formatted string is handed to the WebView as UTF-8 HTML.
        mTermsWebView.loadData(data, "text/html", "utf-8");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mAccountCreateUserTask != null && mAccountCreateUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            outState.putBoolean(SIS_RUNNING_KEY, true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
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
        // cancel(true) may interrupt the background thread; a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so no result handling runs against the destroyed
        // activity.
        if (mAccountCreateUserTask != null && mAccountCreateUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            mAccountCreateUserTask.cancel(true);
            mAccountCreateUserTask = null;
        }

        super.onDestroy();
    }

    /**
     * Opens the next screen with the value 10 and finishes this one, so Back does not return to
     * the form.
     */
    private void done() {
        PlaceSwitchCityActivity.show(this, 10);

        finish();
    }

    private void cancel() {
        finish();
    }

    /**
     * Reads all four fields, trimming each one, so for example a password typed as "  secret " is
     * validated and sent as "secret". If validation fails, the message is shown both inline and as
     * a toast and no request is made.
     */
    private void signUp() {
        mUsername = mUsernameEditText.getText().toString().trim();
        mEmail = mEmailEditText.getText().toString().trim();

        mPassword = mPasswordEditText.getText().toString().trim();
        mPasswordConfirm = mPasswordConfirmEditText.getText().toString().trim();

        // Clears any earlier message before validating.
        updateProgress("");

        ValidationError error = AccountValidation.createUser(mUsername, mEmail, mPassword, mPasswordConfirm);

        if (error == null) {
            doAccountCreateUserTask();
        } else {
            updateProgress(error.getErrorMessage());
            Toast.makeText(this, error.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the credentials that onPostExecute has just saved and applies them to the shared
     * "HttpHelper_Basic_Authenticated" helper. If either value is null or empty, the helper is
     * left unchanged. A ServiceLocatorException is only logged, so sign-up still completes.
     */
    private void resetCredentail() {
        try {
            String username = PreferenceFAO.getString("LoginUser_UserName", null);
            String password = PreferenceFAO.getString("LoginUser_Password", null);

            HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");

            if (!StringUtils.isNullOrEmpty(username) && !StringUtils.isNullOrEmpty(password)) {
                httpHelper.setCredentials(username, password);
            }
        } catch (ServiceLocatorException e) {
            DebugUtils.logError(TAG, "Got an ServiceLocatorException:" + e.getMessage(), e);
        }
    }

    private void updateProgress(String progress) {
        mInfoTextView.setText(progress);
    }

    private void enableEntry() {
        mSignupButton.setEnabled(true);
    }

    private void disableEntry() {
        mSignupButton.setEnabled(false);
    }

    /**
     * The null check means repeated calls add only one indicator, centred over the root layout.
     */
    private void showProgress() {
        if (mProgressIndicatorView == null) {
            mProgressIndicatorView = new ProgressIndicatorView(this);
            mProgressIndicatorView.fadeIn();

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRootLayout.addView(mProgressIndicatorView, params);
        }
    }

    /**
     * Removes the indicator and nulls the field so the next showProgress creates a fresh one; when
     * nothing is shown, the call does nothing.
     */
    private void hideProgress() {
        if (mProgressIndicatorView != null) {
            mProgressIndicatorView.fadeOut();
            mRootLayout.removeView(mProgressIndicatorView);
            mProgressIndicatorView = null;
        }
    }

    /**
     * Resubmits through signUp, which rereads and revalidates the fields rather than reusing the
     * last values.
     */
    private void tryAgain() {
        if (mIsUserCreateSuccess == false) {
            mIsUserCreateSuccess = true;
            signUp();
        }
    }

    /**
     * Shows a dialog whose positive button calls tryAgain() and whose negative button only
     * dismisses it, leaving the form as it was.
     */
    private void tryAgain(String title, String msg) {

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(StringUtils.getLocalizedString(R.string.Button_Text_Try_Again),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        tryAgain();
                                    }
                                })
                .setNegativeButton(StringUtils.getLocalizedString(R.string.Button_Cancel_Button_Text),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        dialog.cancel();
                                    }
                                }).show();
    }

    /**
     * onRetrieveBegin and onStopLoading keep mIsLoading in step with the progress indicator.
     */
    private void onRetrieveBegin() {
        mIsLoading = true;

        showProgress();
    }

    private void onStopLoading() {
        mIsLoading = false;

        hideProgress();
    }

    /**
     * Returns silently if any of the four values is null or empty, even though signUp validated
     * them first.
     */
    private void doAccountCreateUserTask() {
        if (StringUtils.isNullOrEmpty(mUsername) || StringUtils.isNullOrEmpty(mPassword) ||
                        StringUtils.isNullOrEmpty(mPasswordConfirm) || StringUtils.isNullOrEmpty(mEmail)) {
            return;
        }

        // An AsyncTask instance can execute only once, so each submission creates a new one; while
        // one is running, the request is only logged.
        if (mAccountCreateUserTask == null || mAccountCreateUserTask.getStatus() != AsyncTask.Status.RUNNING) {
            mAccountCreateUserTask = new AccountCreateUserTask().execute();
        } else {
            Log.w(TAG, "LoginTask is running.");
        }
    }

    /**
     * Dispatches first on the exception code and, for code 400, on the API error code. mException
     * is cleared at the end so the same failure is not handled twice.
     */
    private void handleException() {
        if (mException != null) {
            int exCode = mException.getExceptionCode();
            int errorCode = mException.getAPIErrorCode();

            switch (exCode) {
            // Network I/O failure
            case 4:
                mIsInfoRetrieved = false;

                // Network failure: the retry counter is raised, and when it is positive and the
                // activity is not paused, the progress indicator is hidden and the retry dialog is
                // shown.
                mRetryNo++;
                if (mRetryNo > 0) {
                    // While paused the dialog is skipped; onPostExecute still hides the progress
                    // indicator afterwards.
                    if (!mIsPaused) {
                        onStopLoading();

                        tryAgain(StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception_Title),
                                        StringUtils.getLocalizedString(R.string.Error_Network_Connection_IO_Exception));
                    }
                } else {
                    // java.util.Timer runs its task on its own thread, so the retry is posted back
                    // with runOnUiThread after 500 ms.
                    long delay = 500L;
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

                    } catch (IllegalArgumentException ex) {
                        // The retry could not be scheduled
                    } catch (IllegalStateException e) {
                        // The timer was already cancelled
                    }
                }
                break;

            // Bad request
            case 400:
                onStopLoading();

                // API error codes 1, 2, 3 and 11 each map to their own message, shown inline and
                // as a toast; code 4 and any unknown code both show the generic account-creation
                // failure.
                switch (errorCode) {
                case 1:
                    updateProgress(StringUtils.getLocalizedString(R.string.EM_ACCOUNT_CREATE_WRONG_USERNAME_OR_PASSWORD));
                    Toast.makeText(this, StringUtils
                                    .getLocalizedString(R.string.EM_ACCOUNT_CREATE_WRONG_USERNAME_OR_PASSWORD),
                                    Toast.LENGTH_LONG).show();
                    break;

                case 2:
                    updateProgress(StringUtils.getLocalizedString(R.string.EM_ACCOUNT_CREATE_WRONG_EMAIL));
                    Toast.makeText(this, StringUtils.getLocalizedString(R.string.EM_ACCOUNT_CREATE_WRONG_EMAIL),
                                    Toast.LENGTH_LONG).show();
                    break;

                case 3:
                    updateProgress(StringUtils.getLocalizedString(R.string.EM_ACCOUNT_CREATE_USER_EXIST));
                    Toast.makeText(this, StringUtils.getLocalizedString(R.string.EM_ACCOUNT_CREATE_USER_EXIST),
                                    Toast.LENGTH_LONG).show();
                    break;

                case 4:
                    updateProgress(StringUtils.getLocalizedString(R.string.EM_ACCOUNT_CREATE_FAIL_TO_CREATE_ACCOUNT));
                    Toast.makeText(this,
                                    StringUtils.getLocalizedString(R.string.EM_ACCOUNT_CREATE_FAIL_TO_CREATE_ACCOUNT),
                                    Toast.LENGTH_LONG).show();
                    break;

                case 11:
                    updateProgress(StringUtils.getLocalizedString(R.string.EM_ACCOUNT_USERNAME_ILLEGAL_CHARACTER));
                    Toast.makeText(this, StringUtils.getLocalizedString(R.string.EM_ACCOUNT_USERNAME_ILLEGAL_CHARACTER),
                                    Toast.LENGTH_LONG).show();
                    break;

                default:
                    updateProgress(StringUtils.getLocalizedString(R.string.EM_ACCOUNT_CREATE_FAIL_TO_CREATE_ACCOUNT));
                    Toast.makeText(this,
                                    StringUtils.getLocalizedString(R.string.EM_ACCOUNT_CREATE_FAIL_TO_CREATE_ACCOUNT),
                                    Toast.LENGTH_LONG).show();
                    break;

                }
                break;
            // Unauthenticated
            case 401:
                // Unauthenticated: only the progress indicator is hidden, with no message.
                onStopLoading();

                break;

            // Any other exception code gets no handling here beyond clearing mException.
            default:
                break;
            }

            mException = null;
        }

    }


    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
     * results pass back through the return value and mException.
     */
    private class AccountCreateUserTask extends AsyncTask<Void, Void, UserTO>
    {
        @Override
        public void onPreExecute() {

            // Shows the progress indicator before the request starts.
            onRetrieveBegin();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public UserTO doInBackground(Void... params) {
            byte friendship = 0;
            UserTO user = null;

            try {
                // The outgoing UserTO carries uid 0, the configured user type, the username and
                // friendship 0; createUser's return value replaces it.
                user = new UserTO(0, mUserTypeId, mUsername, null, friendship);

                user = AccountTOA.createUser(user, mPassword, mEmail, mLanguageId);

            } catch (TOAException ex) {

                // Left for onPostExecute to report
                mException = ex;
                // A TOAException yields a null result with mException set, which leads
                // onPostExecute to handleException.
                user = null;

            } catch (Exception ex) {

                // Any other exception is only logged: the result is null and mException stays
                // null, so onPostExecute just hides the progress indicator.
                DebugUtils.logError(TAG, "AccountCreateUserTask get Exception: " + ex.getMessage(), ex);
                user = null;
            }

            return user;
        }

        @Override
        public void onPostExecute(UserTO result) {
            // Set before the branch so that only the failure path below turns it back to false.
            mIsUserCreateSuccess = true;

            if (result != null) {
                mRetryNo = 0;

                // Credentials are saved only when the returned uid is positive; with uid 0 the
                // screen still moves on through done().
                if (result.getUid() > 0) {
                    // Remember the new account's credentials
                    PreferenceFAO.putString("LoginUser_UserName", mUsername);
                    PreferenceFAO.putString("LoginUser_Password", mPassword);
                    PreferenceFAO.putInt("LoginUser_UID", result.getUid());
                }

                // Runs after the preferences are written, so the helper picks up the new account's
                // username and password.
                resetCredentail();

                onStopLoading();

                mAccountCreateUserTask = null;

                // done() finishes the activity, but the statements after this if-else still run.
                done();

            } else if (mException != null) {
                mIsUserCreateSuccess = false;

                handleException();
            }

            // Reached for every outcome: the progress indicator is hidden and the task reference
            // is cleared, so the next submission starts a new task.
            onStopLoading();

            mAccountCreateUserTask = null;
        }
    }
}
