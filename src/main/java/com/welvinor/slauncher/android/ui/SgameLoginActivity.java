/*
 * Shows a login form, checks the fields, and runs one login attempt at a time.
 * Connection.LoginSgameAccount reports through a callback that only writes the shared loginStatus.
 * UserLoginTask polls that status once a second in the background and then, on the main thread,
 * either finishes with RESULT_OK or shows the error message. A non-null mAuthTask blocks new
 * attempts until the task ends; the close button returns RESULT_CANCELED and the quit menu returns
 * RESULT_EXIT.
 */
package com.welvinor.slauncher.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvinor.network.Credentials;
import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.AppData;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.social.Connection;

/**
 * Activity which displays a login screen to the user.
 */
public class SgameLoginActivity extends Activity implements View.OnClickListener {
	public static final String EXTRA_EMAIL = "com.welvinor.android.slauncher.extra.EMAIL";

	// UI references.
	private EditText mUserNameView;
	private EditText mPasswordView;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;
	private UserLoginTask mAuthTask = null;
	/**
	 * Written by the login callback and read by the polling task; volatile so the loop sees a
	 * change made on another thread.
	 */
	volatile LoginStatus loginStatus = LoginStatus.none;
	/**
	 * Reset to empty for each attempt; it is filled only by an error callback that has a non-null
	 * error.
	 */
	String mMsg = null;
	AppData mAppData;
	/**
	 * Self-reference that gives the inner task a Context for its toast.
	 */
	SgameLoginActivity mLoginActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoginActivity = this;
		setContentView(R.layout.sgame_login_sgame);
		mUserNameView = (EditText) findViewById(R.id.UsernameEditText);
		mPasswordView = (EditText) findViewById(R.id.PasswordEditText);

		// When credentials are stored, their token and secret prefill the two fields.
		Credentials crd = Connection.getCredentials();

		if (crd != null) {
			mUserNameView.setText(crd.getOAuthToken());
			mPasswordView.setText(crd.getOAuthTokenSecret());
		}

		mPasswordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// The IME login action or IME_NULL (a plain Enter key) submits the form.
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							gotoLogin();
							return true;
						}
						return false;
					}
				});

		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
		findViewById(R.id.LoginButton).setOnClickListener(this);
		findViewById(R.id.ForgetPasswordLink).setOnClickListener(this);
		findViewById(R.id.Login_Close).setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.LoginButton)
			gotoLogin();
		else if (v.getId() == R.id.Login_Close) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (v.getId() == R.id.ForgetPasswordLink) {
			gotoForgetPassword();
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

		boolean result = true;

		int i = item.getItemId();
		if (i == R.id.sgame_menu_quit) {
			setResult(Sgame.RESULT_EXIT);
			finish();
		} else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	public void gotoForgetPassword() {
		// Opens the password-recovery page in whatever app handles VIEW for this URI.
		Uri uri = Uri.parse("https://id.launcher.example/forgotpass");
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void gotoLogin() {
		// A pending task means an attempt is running, so repeated taps are ignored.
		if (mAuthTask != null) {
			return;
		}
		mMsg = "";
		// Reset errors.
		mUserNameView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		String userName = mUserNameView.getText().toString();
		String password = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		if (TextUtils.isEmpty(password)) {
			mPasswordView.setError(getString(R.string.sgame_password_invalid_2));
			focusView = mPasswordView;
			cancel = true;
		} else if (password.length() < 1) {
			mPasswordView.setError(getString(R.string.sgame_password_invalid_1));
			focusView = mPasswordView;
			cancel = true;
		}

		if (TextUtils.isEmpty(userName)) {
			mUserNameView.setError(getString(R.string.sgame_user_name_invalid_1));
			focusView = mUserNameView;
			cancel = true;
		}

		// When both fields fail, the username check runs last, so its field receives focus.
		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			mLoginStatusMessageView.setText(R.string.sgame_logging_in);
			showProgress(true);
			// Must be set before the task starts; otherwise the poll loop would exit at once and
			// report failure.
			loginStatus = SgameLoginActivity.LoginStatus.sendingRequest;

			mAuthTask = new UserLoginTask();
			mAuthTask.execute((Void) null);
			// send the login request
			Connection.LoginSgameAccount(userName, password,
					new Connection.IRequestHandler() {

						@Override
						public void onError(com.welvinor.slauncher.android.lang.Error er, String msg) {
							loginStatus = LoginStatus.loginFailed;
							if (er != null) {
								// With a null error, mMsg stays empty and the failure toast has no
								// text.
								mMsg = er.toString();
							}
						}

						@Override
						public void onComplete(RequestResult rs) {
							loginStatus = LoginStatus.loginSucces;
						}
					});
		}
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	private void showProgress(final boolean show) {

		mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		ViewGroup vg = (ViewGroup) findViewById(R.id.LoginLinearLayout1);
		vg.refreshDrawableState();

	}

	/**
	 * Waits for the login request to finish and reports its result.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// poll until the login request has finished
			while (loginStatus == SgameLoginActivity.LoginStatus.sendingRequest)
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ee) {
				}
			if (loginStatus == SgameLoginActivity.LoginStatus.loginSucces)
				return true;
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clearing the task reference allows another attempt.
			mAuthTask = null;
			showProgress(false);

			if (success) {
				setResult(Sgame.RESULT_OK);
				finish();
			} else {
				Toast.makeText(mLoginActivity, mMsg, Toast.LENGTH_LONG).show();
				mPasswordView.requestFocus();
			}
		}

		@Override
		protected void onCancelled() {
			// On cancel the form is restored without setting a result or finishing.
			mAuthTask = null;
			showProgress(false);
		}
	}

	enum LoginStatus {
		none, startingFacebook, sendingRequest, loginFailed, loginSucces
	}

}
