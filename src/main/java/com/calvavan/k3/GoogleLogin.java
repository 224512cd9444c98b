/*
 * Wraps Google sign-in for one activity. signIn opens the sign-in screen under requestCode, and
 * the activity must pass the result it receives for that code to handleSignInResult. Outcomes of
 * sign-in and sign-out both go to the GoogleSignListener, and the GoogleApiClient built in the
 * constructor serves both flows.
 */
package com.calvavan.k3;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Google sign-in for the game: signIn starts Google's sign-in screen for requestCode, and the
 * activity hands its result to handleSignInResult.
 */
public class GoogleLogin {

  /**
   * Receives every sign-in and sign-out outcome; on success it gets the account's ID token, its
   * Google account id and the channel label "google".
   */
  public interface GoogleSignListener {
    void googleLoginSuccess(String token, String result, String channel);

    void googleLoginFail();

    void googleLogoutSuccess();

    void googleLogoutFail();
  }

  private static final String TAG = "GoogleLogin";

  /**
   * The activity compares its onActivityResult request code with this value to know that the
   * result is a sign-in.
   */
  public final int requestCode = 9001;

  private final Activity mActivity;
  private final GoogleSignListener mListener;
  private final GoogleApiClient mGoogleApiClient;

  public GoogleLogin(Activity activity, GoogleSignListener listener) {
    mActivity = activity;
    mListener = listener;
    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
    // Connection failures reach the activity only when it implements the listener interface;
    // otherwise no failure listener is added.
    if (activity instanceof GoogleApiClient.OnConnectionFailedListener) {
      builder.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) activity);
    }
    mGoogleApiClient = builder.build();
  }

  public void signIn() {
    mActivity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), requestCode);
  }

  public void signOut() {
    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
      @Override
      public void onResult(Status status) {
        if (status.isSuccess()) {
          mListener.googleLogoutSuccess();
        } else {
          mListener.googleLogoutFail();
        }
      }
    });
  }

  public void handleSignInResult(GoogleSignInResult result) {
    // A null result is treated as a failed sign-in.
    if (result != null && result.isSuccess()) {
      GoogleSignInAccount account = result.getSignInAccount();
      mListener.googleLoginSuccess(account.getIdToken(), account.getId(), "google");
    } else {
      Log.d(TAG, "sign-in failed");
      mListener.googleLoginFail();
    }
  }
}
