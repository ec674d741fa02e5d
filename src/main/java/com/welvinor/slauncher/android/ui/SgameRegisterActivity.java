/*
 * Collects the sign-up fields, checks them locally and hands them to
 * Connection.RegisterSgameAccount together with the convert checkbox. While the request runs, the
 * register button stays disabled. An error re-enables it and shows a toast, and success sets the
 * result and closes the screen. Both callbacks go through runOnUiThread, because they change views
 * and finish the activity.
 */
package com.welvinor.slauncher.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.welvinor.network.RequestResult;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.Sgame;
import com.welvinor.slauncher.android.social.Connection;

/**
 * Sign-up screen: registers a Sgame account, optionally converting this device's play-now
 * account into it. Returns result 1 once registered and logged in.
 */
public class SgameRegisterActivity extends Activity implements View.OnClickListener {
    private EditText mUserNameView;
    private EditText mPasswordView;
    private EditText mPassword2View;
    private EditText mEmailView;
    private EditText mMobileView;
    private CheckBox mConvertView;
    private View mRegisterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sgame_register);
        mUserNameView = (EditText) findViewById(R.id.RegUsernameEditText);
        mPasswordView = (EditText) findViewById(R.id.RegPasswordEditText);
        mPassword2View = (EditText) findViewById(R.id.RegPassword2EditText);
        mEmailView = (EditText) findViewById(R.id.RegEmailEditText);
        mMobileView = (EditText) findViewById(R.id.RegMobileEditText);
        mConvertView = (CheckBox) findViewById(R.id.RegConvertCheckBox);
        mRegisterButton = findViewById(R.id.RegisterButton);
        mRegisterButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String userName = mUserNameView.getText().toString();
        String password = mPasswordView.getText().toString();
        // Holds the first field that failed. Checks run in the order user name, password, repeated
        // password, so only one error shows at a time.
        EditText errorView = null;
        if (TextUtils.isEmpty(userName)) {
            errorView = mUserNameView;
            errorView.setError(getString(R.string.sgame_user_name_invalid_1));
        } else if (TextUtils.isEmpty(password)) {
            errorView = mPasswordView;
            errorView.setError(getString(R.string.sgame_password_invalid_2));
        } else if (!password.equals(mPassword2View.getText().toString())) {
            errorView = mPassword2View;
            errorView.setError(getString(R.string.sgame_password_not_match));
        }
        // Focus moves to the failing field and nothing is sent.
        if (errorView != null) {
            errorView.requestFocus();
            return;
        }
        // Disabled before the call so a second tap cannot send a second registration; it is
        // enabled again only on error.
        mRegisterButton.setEnabled(false);
        // E-mail and mobile are sent as typed, even when empty; nothing here checks them.
        Connection.RegisterSgameAccount(userName, password, mEmailView.getText().toString(),
                mMobileView.getText().toString(), mConvertView.isChecked(), new Connection.IRequestHandler() {
                    @Override
                    public void onError(final com.welvinor.slauncher.android.lang.Error err, String message) {
                        // runOnUiThread runs the block at once when already on the UI thread and
                        // posts it otherwise.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mRegisterButton.setEnabled(true);
                                // A null error still shows a toast, with empty text.
                                Toast.makeText(SgameRegisterActivity.this, err == null ? "" : err.toString(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onComplete(RequestResult result) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The button stays disabled here, since the activity is finishing.
                                setResult(Sgame.RESULT_OK);
                                finish();
                            }
                        });
                    }
                });
    }
}
