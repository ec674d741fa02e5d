/*
 * Runs the login screen, which offers four ways in: the login and sign-up buttons each start
 * another activity for a result, the play-now button logs in with the device id, and the Facebook
 * button opens a Facebook session. The session status callback and the user-info callback both
 * call updateView, which starts Facebook registration once the session is open, the user is
 * fetched and the status is still startingFacebook. Device-id and Facebook registration each set
 * loginStatus to sendingRequest and start UserLoginTask, which polls that field until a request
 * handler moves it on. The task then hides the progress view and either finishes with the user
 * extras or toasts mMsg.
 */
package com.welvinor.slauncher.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.welvinor.MLog;
import com.welvinor.network.Credentials;
import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.AppData;
import com.welvinor.slauncher.android.Platform;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.facebook.FacebookSession;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.User;

/**
 * Activity which displays a login screen to the user, offering registration as
 * well.
 */
public class SLoginActivity extends Activity implements DialogInterface.OnClickListener, View.OnClickListener {
    /**
     * Keep track of the login task.
     */
    private UserLoginTask mAuthTask = null;

    private LoginButton btnFacebookLogin;

    // UI references.
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    AppData mAppData;
    /**
     * Set to this in onCreate so the anonymous handlers and the task can use the activity as a
     * Context.
     */
    SLoginActivity mLoginActivity;

    public static final String EXTRA_EMAIL = "com.welvinor.android.slauncher.extra.EMAIL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoginActivity = this;
        setContentView(R.layout.sgame_login);

        btnFacebookLogin = (LoginButton) findViewById(R.id.LoginFacebookButton);

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

        findViewById(R.id.LoginButton).setOnClickListener(this);
        findViewById(R.id.SignMeUpButton).setOnClickListener(this);
        findViewById(R.id.btnPlayNow).setOnClickListener(this);
        btnFacebookLogin.setOnClickListener(this);

        // Kept null until the login button fetches user info, so updateView cannot start
        // registration before a Facebook user is known.
        mUser = null;
        // Runs when the login button fetches the Facebook user; storing it and calling updateView
        // is one of the two ways registration can start.
        btnFacebookLogin.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
            @Override
            public void onUserInfoFetched(GraphUser user) {
                mUser = user;
                updateView();
            }
        });
        // Lets the Facebook SDK include access tokens in its log output.
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        // start Facebook Login
        Session session = Session.getActiveSession();
        // Only when no session is active: restore one from the saved state, else create a new one,
        // and make it active; a session that loaded a cached token is opened for read at once.
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            }
        }
    }

    public void onStart() {
        super.onStart();
        // onStart and onStop pair add and remove the status callback, so updateView runs on
        // session changes only while the activity is started.
        Session.getActiveSession().addCallback(statusCallback);
    }

    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(statusCallback);
    }

    @Override
    public void onClick(View v) {
        // Routes each button by view id to its login path.
        if (v.getId() == R.id.LoginButton) {
            gotoLogin();
        } else if (v.getId() == R.id.SignMeUpButton) {
            gotoRegister();
        } else if (v.getId() == R.id.btnPlayNow) {
            gotoLoginDeviceId();
        } else if (v.getId() == R.id.LoginFacebookButton) {
            onClickFacebookLogin();
        }
    }

    private void onClickFacebookLogin() {
        Session session = Session.getActiveSession();
        // Set before opening so that updateView, once the session opens and the user is fetched,
        // treats this as a fresh Facebook login and registers it.
        loginStatus = LoginStatus.startingFacebook;
        // A session never opened nor closed is opened directly; an opened or closed one goes
        // through openActiveSession with the login UI allowed.
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
        } else {
            Session.openActiveSession(this, true, statusCallback);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sgame_login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.sgame_menu_quit:
                // The quit item returns RESULT_EXIT to the calling activity.
                setResult(Sgame.RESULT_EXIT);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread, checking once a second until a request handler changes the
            // status; an interrupt is ignored and the loop goes on. E.g. if onError sets
            // loginFailed after 2.5 s, the third check exits and the task returns false.
            while (loginStatus == LoginStatus.sendingRequest) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            return loginStatus == LoginStatus.loginSucces;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared so that a new device-id or Facebook login can start, since both check
            // mAuthTask for null.
            mAuthTask = null;
            showProgress(false);

            // On success the caller gets the name, and the uid and cash as decimal strings.
            if (success) {
                User user = Connection.getCurrentUser();
                Intent i = new Intent();
                i.putExtra("userName", user.username);
                i.putExtra("userId", Integer.toString(user.uid));
                i.putExtra("cash", Integer.toString(user.cash));
                setResult(Sgame.RESULT_OK, i);
                finish();
            } else {
                // mMsg stays at its earlier value if the error handler got no Error object.
                Toast.makeText(mLoginActivity,  mMsg, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the task and restores the form, as onPostExecute does.
            mAuthTask = null;
            showProgress(false);
        }
    }

    public void gotoLogin() {
        // Login and sign-up share LOGIN_REQUEST, so onActivityResult treats a result from either
        // the same way.
        Intent intent = new Intent(this, SgameLoginActivity.class);
        startActivityForResult(intent, Sgame.LOGIN_REQUEST);
    }

    public void gotoRegister() {
        Intent intent = new Intent(this, SgameRegisterActivity.class);
        startActivityForResult(intent, Sgame.LOGIN_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passed to the Facebook session first so it can finish a login flow it started; a
        // RESULT_OK for FACEBOOK_LOGIN or LOGIN_REQUEST then closes this screen with RESULT_OK and
        // no extras.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        if ((requestCode == Sgame.FACEBOOK_LOGIN || requestCode == Sgame.LOGIN_REQUEST) && resultCode == Sgame.RESULT_OK) {
            setResult(Sgame.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Saved so onCreate can restore the session after the activity is recreated.
        Session.saveSession(session, outState);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ignored while a login task is still running.
        if (mAuthTask == null) {
            // Must be set before the task starts, or its polling loop would exit at once with a
            // failure.
            loginStatus = LoginStatus.sendingRequest;
            MLog.d("LoginDeviceId", "loginStatus");
            mLoginStatusMessageView.setText(R.string.sgame_logging_in);

            showProgress(true);
            mAuthTask = new UserLoginTask();
            mAuthTask.execute((Void) null);

            Platform platform = Platform.getInstance();
            String userName = platform.getDeviceId();

            // Registers the device id as the user name with type "deviceid", an empty third
            // argument and the device name.
            Connection.RegisterOpenIdUser(userName, "deviceid", "", platform.getDeviceName(), new Connection.IRequestHandler() {
                public void onError(com.welvinor.slauncher.android.lang.Error err, String message) {
                    // Setting loginFailed ends the polling task; error code 2 replaces the message
                    // with a fixed notice, and the alert is posted with runOnUiThread.
                    loginStatus = LoginStatus.loginFailed;
                    if (err != null) {
                        mMsg = err.toString();
                        if (err.getCode() == 2) {
                            mMsg = "Bạn đã chuyển tài khoản chơi ngay sang tài khoản Sgame. Hãy dùng tài khoản Sgame để đăng nhập";
                        }
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showAlert("Thông báo", mMsg, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                        }
                    });
                }

                public void onComplete(RequestResult result) {
                    loginStatus = LoginStatus.loginSucces;
                    User user = Connection.getCurrentUser();
                    MLog.d("userName: ", user.username);
                    // With code 1 the activity closes at once, so result 1 with the user extras is
                    // set here first: the polling task's later setResult would be lost.
                    if (result.code == 1) {
                        Intent i = new Intent();
                        i.putExtra("userName", user.username);
                        i.putExtra("userId", Integer.toString(user.uid));
                        i.putExtra("cash", Integer.toString(user.cash));
                        setResult(Sgame.RESULT_OK, i);
                        SLoginActivity.this.finish();
                    }
                }
            });

        }

    }

    void gotoLoginDeviceId() {
        // Credentials of the ACCOUNT_SGAME type, compared ignoring case, send the user to the
        // normal login screen instead of the device-id path.
        Credentials cr = Connection.getCredentials();
        if (cr != null && Connection.ACCOUNT_SGAME.equalsIgnoreCase(cr.userType)) {
            gotoLogin();
            return;
        }
        Platform platform = Platform.getInstance();
        String userName = platform.getDeviceId();
        // Passing this as the handler makes the alert's OK button start the device-id login in
        // onClick(DialogInterface, int).
        showAlert("Thông báo", "Tài khoản chơi ngay của thiết bị này là " + userName + ". Để bảo quản tài khoản tốt hơn, bạn nên chuyển thành tài khoản Sgame. Bạn vào phần Đăng ký, kích hoạt nút chuyển tài khoản, rồi điền tên đăng nhập và mật khẩu tài khoản mới.",
                this);
    }

    enum LoginStatus {
        /**
         * none at start; startingFacebook after the Facebook button; sendingRequest while a task
         * polls; loginFailed and loginSucces are the end states the task reads.
         */
        none, startingFacebook, sendingRequest, loginFailed, loginSucces
    }

    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Any session state change, with or without an exception, just rechecks the view.
            updateView();
        }
    }

    private void RegisterFacebookUser() {
        // Same guard and order as the device-id login: status first, then the task, then the
        // request.
        if (mAuthTask == null) {
            loginStatus = LoginStatus.sendingRequest;
            MLog.d("RegisterFacebookUser", "loginStatus");
            mLoginStatusMessageView.setText(R.string.sgame_logging_in);

            showProgress(true);
            mAuthTask = new UserLoginTask();
            mAuthTask.execute((Void) null);

            // mUser is non-null here because updateView checks it; the Facebook id is the user
            // name, with type "facebook", the display name and the Facebook username.
            String userName = mUser.getId();
            Connection.RegisterOpenIdUser(userName, "facebook", mUser.getName(), mUser.getUsername(), new Connection.IRequestHandler() {
                public void onError(com.welvinor.slauncher.android.lang.Error err, String message) {
                    loginStatus = LoginStatus.loginFailed;
                    if (err != null) {
                        // mMsg is kept, but the toast shows a fixed failure string.
                        mMsg = err.toString();                             
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(mLoginActivity, mLoginActivity.getString(R.string.sgame_LoginFailed), Toast.LENGTH_LONG).show();
                        }
                    });
                }

                public void onComplete(RequestResult result) {
                    loginStatus = LoginStatus.loginSucces;
                    User user = Connection.getCurrentUser();
                    MLog.d("userName: ", user.username);
                    final String msg = mLoginActivity.getString(R.string.sgame_RegisterFacebookUser);
                    // Result code 1 marks a new user: an alert is shown and the screen finishes
                    // when it is dismissed; any other code shows a toast and finishes at once.
                    final int newuser = (result.code == 1) ? 1 : 0;
                    final Intent i = new Intent();
                    i.putExtra("userName", user.username);
                    i.putExtra("userId", Integer.toString(user.uid));
                    i.putExtra("cash", Integer.toString(user.cash));
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Success is result 1 with the user extras, as the polling task sets
                            // it, since the screen may close before that task ends.
                            setResult(Sgame.RESULT_OK, i);
                            if (newuser != 0) {
                                showAlert("Thông báo", msg, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        SLoginActivity.this.finish();
                                    }
                                });
                            } else {
                                Toast.makeText(mLoginActivity, msg, Toast.LENGTH_LONG).show();
                                SLoginActivity.this.finish();
                            }
                        }

                    });
                }
            });

        }
    }

    GraphUser mUser;
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    /**
     * Volatile because the request handlers write it and the task's background thread reads it in
     * its loop.
     */
    volatile LoginStatus loginStatus = LoginStatus.none;
    String mMsg = null;

    private void updateView() {
        Session session = Session.getActiveSession();
        // Registration starts only when the session is open, the user is fetched and the status is
        // still startingFacebook; RegisterFacebookUser moves it to sendingRequest, so later
        // callbacks do not register again.
        if (session.isOpened() && mUser != null) {
            if (loginStatus == LoginStatus.startingFacebook) {
                Toast.makeText(this, "Facebook login is success", Toast.LENGTH_SHORT).show();
                FacebookSession.UpdateSession(session, mUser);
                RegisterFacebookUser();
                return;
            }
        }
    }

    private void showAlert(String title, String message, DialogInterface.OnClickListener handler) {
        // The single button is a negative button labelled OK, and the caller's handler runs when
        // it is pressed.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("OK", handler).show();
    }

    /**
     * Shows the progress UI and hides the login form, or the other way round.
     */
    private void showProgress(final boolean show) {
        // The form and the status view always have opposite visibility.
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        // Refresh the layout after switching the visible views
        ViewGroup vg = (ViewGroup)findViewById(R.id.LoginLinearLayout1);
        vg.refreshDrawableState();
    }
}
