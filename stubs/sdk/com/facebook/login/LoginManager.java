/*
 * Stand-in for the Facebook SDK's login manager. Login starts the login screen for result; the
 * registered callback gets what that screen returns: the extras "token" and "userId" on
 * RESULT_OK, a cancel otherwise. It signs no one in by itself.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String LOGIN_ACTIVITY = "com.facebook.FacebookActivity";

    private static final LoginManager sInstance = new LoginManager();

    private DefaultAudience mDefaultAudience = DefaultAudience.FRIENDS;
    private LoginBehavior mLoginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private AccessToken mAccessToken = null;

    public static LoginManager getInstance() {
        return sInstance;
    }

    public DefaultAudience getDefaultAudience() {
        return mDefaultAudience;
    }

    public LoginManager setDefaultAudience(DefaultAudience audience) {
        mDefaultAudience = audience;
        return this;
    }

    public LoginBehavior getLoginBehavior() {
        return mLoginBehavior;
    }

    public LoginManager setLoginBehavior(LoginBehavior behavior) {
        mLoginBehavior = behavior;
        return this;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data == null || data.getStringExtra("token") == null) {
                    callback.onError(new FacebookException("the login screen returned no token"));
                } else {
                    // Keeps the token only in this object. The SDK also sets it as the app-wide
                    // current access token.
                    mAccessToken = new AccessToken(data.getStringExtra("token"), data.getStringExtra("userId"));
                    callback.onSuccess(new LoginResult(mAccessToken));
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent().setClassName(activity, LOGIN_ACTIVITY);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        intent.putExtra("audience", mDefaultAudience.name());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        // Clears only this field. The SDK's logOut also clears the app-wide current access token
        // and profile.
        mAccessToken = null;
    }
}
