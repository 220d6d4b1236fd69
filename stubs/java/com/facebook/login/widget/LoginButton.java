// Stand-in for the Facebook Android SDK's LoginButton: a Button whose click logs in as a test
// identity read from the system property "calveno.signin.facebook.email". When it is set, the
// registered FacebookCallback gets onSuccess with the access token "stub-facebook:<email>" (also
// made the current token); when it is unset or empty, it gets onCancel.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {

    private static final String EMAIL_PROPERTY = "calveno.signin.facebook.email";

    private List<String> readPermissions;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        if (callback != null) {
            String email = System.getProperty(EMAIL_PROPERTY);
            if (email == null || email.isEmpty()) {
                callback.onCancel();
            } else {
                AccessToken token = new AccessToken("stub-facebook:" + email);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        }
        return super.performClick();
    }
}
