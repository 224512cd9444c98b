/*
 * Bridges a Cocos2d-x Lua game to Android services. Lua calls the static entry points with a
 * callback id, and the activity runs Google, Facebook, WeChat or server-issued logins and Google
 * Play in-app billing. Results go back to Lua as JSON strings through Cocos2dxLuaJavaBridge.
 * Static fields hold the shared state: the live activity in gameActivity, the device identifiers
 * read in onCreate, the current ACCOUNT and the pending callback ids. SDK callbacks are funnelled
 * through the handler's message codes, and calls to the game server run on new threads. onCreate
 * must run before any static entry point, because those methods dereference gameActivity, mHelper
 * and mGoogleLogin.
 */
package com.calvavan.k3;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.calvavan.k3.util.IabHelper;
import com.calvavan.k3.util.IabResult;
import com.calvavan.k3.util.Inventory;
import com.calvavan.k3.util.Purchase;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GoogleLogin.GoogleSignListener so GoogleLogin can report sign-in and sign-out
 * outcomes back here. OnConnectionFailedListener is implemented for the Google API client, but its
 * handler does nothing.
 */
public class AppActivity extends Cocos2dxActivity implements GoogleLogin.GoogleSignListener, GoogleApiClient.OnConnectionFailedListener {

  protected static final String TAG = "K3: ";

  /**
   * This is the action that DemoReceiver.processCustomMessage sets on the intents it rebroadcasts.
   */
  public static final String MESSAGE_RECEIVED_ACTION = "io.yunba.example.msg_received_action";
  public static final String CONNECT_STATUS = "connect_status";

  /**
   * Set in onCreate. Static entry points and static billing listeners reach the handler and the UI
   * thread through this reference.
   */
  protected static AppActivity gameActivity;

  //谷歌支付
  static IabHelper mHelper;

  /**
   * Purchase gate. pay clears it when it launches a flow, and it is set again by a failed purchase
   * or by ON_CONSUME_CHECK.
   */
  static boolean canBuy = true;

  /**
   * Filled in onCreate. IMEI, ANDROID_ID, MAC_ADDRESS and PHONE_MODEL go into every login JSON as
   * imei, android_id, macaddr and model.
   */
  public static String IMEI = "";
  public static String ANDROID_ID = "";
  public static String MAC_ADDRESS = "";
  public static String PHONE_MODEL = "";
  public static String PHONE_RELEASE = "";
  /**
   * Account of the current login. It is set by clickToLoginYK or googleLoginSuccess, and it is
   * sent with purchase reports and the check request.
   */
  public static String ACCOUNT = "";

  /**
   * Lua function ids handed over by the bridge. The login, logout and channel paths release their
   * id after calling it, so Lua must pass a fresh id with each request.
   */
  public static int idCallbackLogin;
  public static int idCallbackLogout;
  public static int idCallbackPay;
  public static int idCallbackInitQudao;

  public static boolean isForeground = false;

  /**
   * RC_REQUEST is the request code for the billing flow. The other constants are Message.what
   * codes dispatched in handler.handleMessage.
   */
  static final int RC_REQUEST = 10001;
  static final int ON_RECHARGE_SUCC = 1;
  static final int ON_SEND_CONSUME = 2;
  static final int ON_CONSUME_CHECK = 3;
  static final int ON_FB_LOGIN_SUCC = 4;
  static final int ON_BIND_MSG = 5;
  private static final int WX_LOGIN = 6;

  /**
   * When non-empty, the next Google or Facebook login sends a bind request for this uid instead of
   * returning a token to Lua.
   */
  public static String bindMsg = "";

  public static IWXAPI api;
  public static String APP_ID = "YOUR_WECHAT_APP_ID";

  public static GoogleLogin mGoogleLogin;
  static CallbackManager callbackManager;

  /**
   * Runs once billing setup succeeds. Every owned purchase except SKU card_002 is consumed so it
   * can be bought again, and card_002 stays owned.
   */
  static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
      // mHelper is null after onDestroy has disposed of it, so late callbacks are dropped.
      if (mHelper == null) return;
      if (result.isFailure()) {
        return;
      }

      List<Purchase> purchases = inventory.getAllPurchases();
      for (int i = 0; i < purchases.size(); i++) {
        System.out.println(purchases.get(i));
        Purchase purchase = purchases.get(i);
        if (!purchase.getSku().equals("card_002")) {
          mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
      }
    }
  };

  /**
   * On success the purchase goes to the handler as ON_RECHARGE_SUCC, which reports it to the
   * server before consuming it. On failure the purchase gate reopens.
   */
  static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      if (mHelper == null) return;
      if (result.isFailure()) {
        canBuy = true;
        return;
      }
      if (!verifyDeveloperPayload(purchase)) {
        return;
      }
      Message message = new Message();
      message.what = ON_RECHARGE_SUCC;
      message.obj = purchase;
      // Posting through the handler moves the rest of the work onto the main thread, where the
      // handler was created.
      gameActivity.handler.sendMessage(message);
    }
  };

  /**
   * A successful consume triggers ON_CONSUME_CHECK. A failed consume is only logged.
   */
  static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
    public void onConsumeFinished(Purchase purchase, IabResult result) {
      if (mHelper == null) return;
      if (result.isSuccess()) {
        Message message = new Message();
        message.what = ON_CONSUME_CHECK;
        gameActivity.handler.sendMessage(message);
      }
      Log.d(TAG, "End consumption flow.");
    }
  };

  static boolean verifyDeveloperPayload(Purchase p) {
    String payload = p.getDeveloperPayload();
    return true;
  }

  /**
   * gameActivity must be set before any handler or static entry point is used. Device ids are read
   * before any login can build its JSON, and billing setup then queries the inventory once it is
   * ready.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "java onCreate");
    super.onCreate(savedInstanceState);

    //facebook
    FacebookSdk.sdkInitialize(this.getApplicationContext());
    AppEventsLogger.activateApp(this);
    gameActivity = this;

    TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    // getDeviceId requires the READ_PHONE_STATE permission.
    IMEI = tm.getDeviceId();
    ANDROID_ID = Settings.System.getString(this.getContentResolver(),
            Settings.Secure.ANDROID_ID);
    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = wifiManager.getConnectionInfo();
    MAC_ADDRESS = info.getMacAddress();
    PHONE_MODEL = android.os.Build.MODEL;
    PHONE_RELEASE = android.os.Build.VERSION.RELEASE;

    // Logs the Base64 SHA digest of each signing certificate, which is the key-hash format that
    // Facebook login is configured with. Any failure is only logged and onCreate carries on.
    try {
      PackageInfo info1 = getPackageManager().getPackageInfo("com.calvavan.k3",
          PackageManager.GET_SIGNATURES);
      for (Signature signature : info1.signatures) {
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(signature.toByteArray());
        Log.e("hash key", new String(Base64.encode(md.digest(), 0)));
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("name not found", e.toString());
    } catch (NoSuchAlgorithmException e) {
      Log.e("no such an algorithm", e.toString());
    } catch (Exception e) {
      Log.e("exception", e.toString());
    }

    // The third argument asks the WeChat SDK to check the app signature. registerApp has to run
    // before wxlogin can call sendReq.
    api = WXAPIFactory.createWXAPI(this, APP_ID, true);

    api.registerApp(APP_ID);

    // Setup is asynchronous. On success it queries the inventory, and mGotInventoryListener then
    // consumes leftover purchases.
    mHelper = new IabHelper(this);
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess() && mHelper != null) {
          mHelper.queryInventoryAsync(mGotInventoryListener);
        }
      }
    });
    mGoogleLogin = new GoogleLogin(this, this);
    callbackManager = CallbackManager.Factory.create();
    // A Facebook success is packed into JSON and posted as ON_FB_LOGIN_SUCC, where it is handled
    // like a Google login with channel facebook. Cancel is ignored and errors are only logged.
    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
      public void onSuccess(LoginResult loginResult) {
        try {
          JSONObject tb = new JSONObject();
          tb.put("token", loginResult.getAccessToken().getToken());
          tb.put("userId", loginResult.getAccessToken().getUserId());
          Message message = new Message();
          message.what = ON_FB_LOGIN_SUCC;
          message.obj = tb;
          handler.sendMessage(message);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      public void onCancel() {
      }

      public void onError(FacebookException error) {
        Log.e(TAG, "facebook login failed", error);
      }
    });
  }

  /**
   * Reached only through the WX_LOGIN message, so it runs on the main thread. If WeChat is
   * missing, a toast asks the user to install it; otherwise an auth request with scope
   * snsapi_userinfo is sent.
   */
  public void wxlogin() {
    if (!api.isWXAppInstalled()) {
      Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
    } else {
      SendAuth.Req req = new SendAuth.Req();
      req.scope = "snsapi_userinfo";
      req.state = "k3_State";
      api.sendReq(req);
    }
  }


  /**
   * 打点
   *
   * @param eventName   事件
   * @param eventValues 事件对象
   */
  public static void trackEventAF(String accountId, String eventName, HashMap<String, Object> eventValues) {
    // accountId is only logged. The event itself goes to AppsFlyer with the application context.
    Log.d(TAG, "打点事件accountId==" + accountId + "   eventName==" + eventName + "  eventValues===" + eventValues);
    AppsFlyerLib.getInstance().trackEvent(gameActivity.getApplicationContext(), eventName, eventValues);
  }


  /**
   * Posts WX_LOGIN so that wxlogin runs on the main thread. logoutCallbackLua is not stored.
   */
  public static void loginsdk(int loginCallbackLua, int logoutCallbackLua) {
    idCallbackLogin = loginCallbackLua;
    Message message = new Message();
    message.what = WX_LOGIN;
    gameActivity.handler.sendMessage(message);
  }


  /**
   * Starts Google sign-in, whose result arrives in googleLoginSuccess. A non-empty result turns
   * that login into a bind request.
   */
  public static void clickToLogin(String result, int callback) {
    bindMsg = result;
    idCallbackLogin = callback;
    mGoogleLogin.signIn();
  }

  /**
   * Signs out of both Google and Facebook. Only the Google outcome reaches idCallbackLogout,
   * through googleLogoutSuccess.
   */
  public static void clickToLogout(String result, int callback) {
    idCallbackLogout = callback;
    mGoogleLogin.signOut();
    LoginManager.getInstance().logOut();
  }

  /**
   * The Facebook login has to start on the UI thread. Its result comes back through
   * callbackManager in onActivityResult.
   */
  public static void clickToLoginFB(String data, int callback) {
    bindMsg = data;
    idCallbackLogin = callback;
    gameActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.setDefaultAudience(loginManager.getDefaultAudience());
        loginManager.setLoginBehavior(loginManager.getLoginBehavior());
        loginManager.logInWithReadPermissions(gameActivity, Arrays.asList("public_profile"));
      }
    });
  }

  /**
   * A non-empty result becomes ACCOUNT. An empty one makes a blocking call to the server's gen
   * endpoint, whose body becomes ACCOUNT. Either way Lua receives the device info plus the token,
   * and ON_CONSUME_CHECK is posted even if the fetch failed.
   */
  public static void clickToLoginYK(String result, int callback) {
    idCallbackLogin = callback;
    try {
      if (!result.equals("")) {
        ACCOUNT = result;
        try {
          JSONObject cb = new JSONObject();
          cb.put("macaddr", MAC_ADDRESS);
          cb.put("model", PHONE_MODEL);
          cb.put("imei", IMEI);
          cb.put("android_id", ANDROID_ID);
          cb.put("osversion", android.os.Build.VERSION.RELEASE);
          cb.put("token", result);

          Cocos2dxLuaJavaBridge.callLuaFunctionWithString(idCallbackLogin, cb.toString());
          Cocos2dxLuaJavaBridge.releaseLuaFunction(idCallbackLogin);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else {
        OkHttpClient okHttp = new OkHttpClient();
        Request request = new Request.Builder().url("http://game-api.example:7778/api/3rd/channel/kuka/gen").build();
        // execute blocks the calling thread until the response arrives. An IOException falls
        // through to the outer catch, and Lua is then never called.
        Response response = okHttp.newCall(request).execute();
        int code = response.code();
        // A non-200 reply leaves ACCOUNT unchanged and Lua uncalled.
        if (code == 200) {
          ACCOUNT = response.body().string();
          try {
            JSONObject cb = new JSONObject();
            cb.put("macaddr", MAC_ADDRESS);
            cb.put("model", PHONE_MODEL);
            cb.put("imei", IMEI);
            cb.put("android_id", ANDROID_ID);
            cb.put("osversion", android.os.Build.VERSION.RELEASE);
            cb.put("token", ACCOUNT);

            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(idCallbackLogin, cb.toString());
            Cocos2dxLuaJavaBridge.releaseLuaFunction(idCallbackLogin);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    // Sent once ACCOUNT is set, so the check goes with this login's account.
    Message message = new Message();
    message.what = ON_CONSUME_CHECK;
    gameActivity.handler.sendMessage(message);
  }

  /**
   * Answers Lua at once with the default locale's language code, for example "en", and the fixed
   * qudao KUKA, then releases the callback.
   */
  public static void getQuDao(String result, int callback) {
    idCallbackInitQudao = callback;

    try {
      JSONObject cb = new JSONObject();
      cb.put("language", Locale.getDefault().getLanguage());
      cb.put("qudao", "KUKA");
      Cocos2dxLuaJavaBridge.callLuaFunctionWithString(idCallbackInitQudao, cb.toString());
      Cocos2dxLuaJavaBridge.releaseLuaFunction(idCallbackInitQudao);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * result is the SKU passed to launchPurchaseFlow. The flow is started on the UI thread.
   */
  public static void pay(String result, int cb) {
    Log.d("AwoSDK", "pay: " + result);
    canBuy = true;
    if (!canBuy) {
      return;
    }
    canBuy = false;
    idCallbackPay = cb;
    gameActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The payload is a 14-digit yyyyMMddHHmmss stamp followed by the 32 hex digits from
        // getUUID, 46 characters in all. It is wrapped as {"payload": ...}, and ON_RECHARGE_SUCC
        // later parses it back.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String payload = timeStamp + getUUID();
        try {
          JSONObject developerPayload = new JSONObject();
          developerPayload.put("payload", payload);
          mHelper.launchPurchaseFlow(gameActivity, result, RC_REQUEST, mPurchaseFinishedListener, developerPayload.toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Shared by Google sign-in and Facebook, which arrives via ON_FB_LOGIN_SUCC. It stores result as
   * ACCOUNT and triggers a check for it. It then either posts a bind request when bindMsg is set,
   * or returns the device info plus the URL-encoded {token, qudao} JSON to Lua.
   */
  @Override
  public void googleLoginSuccess(final String token, String result, final String channel) {
    ACCOUNT = result;
    Message message = new Message();
    message.what = ON_CONSUME_CHECK;
    gameActivity.handler.sendMessage(message);
    if (!bindMsg.equals("")) {
      message = new Message();
      message.what = ON_BIND_MSG;
      JSONObject TB = null;
      try {
        TB = new JSONObject();
        TB.put("uid", bindMsg);
        TB.put("bid", ACCOUNT);
        TB.put("qudao", channel);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      message.obj = TB;
      gameActivity.handler.sendMessage(message);

    } else {
      try {
        JSONObject TB = new JSONObject();
        TB.put("token", token);
        TB.put("qudao", channel);
        // URL-encoding turns the nested JSON into one plain string value for the token field.
        String encodedToken = URLEncoder.encode(TB.toString(), "UTF-8");
        JSONObject cb = new JSONObject();
        cb.put("macaddr", MAC_ADDRESS);
        cb.put("model", PHONE_MODEL);
        cb.put("imei", IMEI);
        cb.put("android_id", ANDROID_ID);
        cb.put("osversion", android.os.Build.VERSION.RELEASE);
        cb.put("token", encodedToken);
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(idCallbackLogin, cb.toString());
        Cocos2dxLuaJavaBridge.releaseLuaFunction(idCallbackLogin);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void googleLoginFail() {
  }

  /**
   * Answers Lua with the fixed string googleLogoutSuccess, then releases the callback.
   */
  public void googleLogoutSuccess() {
    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(idCallbackLogout, "googleLogoutSuccess");
    Cocos2dxLuaJavaBridge.releaseLuaFunction(idCallbackLogout);
  }

  public void googleLogoutFail() {
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {

  }

  /**
   * isForeground is true between onResume and onPause, and Facebook app events are activated and
   * deactivated to match.
   */
  @Override
  protected void onResume() {
    isForeground = true;
    super.onResume();
    AppEventsLogger.activateApp(this);
  }

  @Override
  protected void onPause() {
    isForeground = false;
    super.onPause();
    AppEventsLogger.deactivateApp(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.d(TAG, "onStart(): connecting");

  }

  @Override
  protected void onStop() {
    super.onStop();
    Log.d(TAG, "onStop(): disconnecting");
  }

  @Override
  public void onRestart() {
    super.onRestart();
    Log.d(TAG, "onRestart(): disconnecting");
  }

  /**
   * Disposes of billing and nulls mHelper so that pending listeners return early. System.exit then
   * ends the whole process, including the native engine.
   */
  @Override
  protected void onDestroy() {
    Log.d(TAG, "java onDestroy");
    super.onDestroy();

    Log.d(TAG, "Destroying helper.");
    if (mHelper != null) {
      mHelper.dispose();
      mHelper = null;
    }
    System.exit(0);
  }

  /**
   * Created through the no-argument Handler constructor during field initialisation on the main
   * thread, so every message runs there. Cases that need the network start a new Thread for the
   * blocking calls.
   */
  private Handler handler = new Handler() {
    public void handleMessage(Message msg) {

      switch (msg.what) {

        case WX_LOGIN:
          wxlogin();
          break;
        case ON_RECHARGE_SUCC:

          final Purchase p = (Purchase) msg.obj;
          new Thread(new Runnable() {
            @Override
            public void run() {

              try {
                // Starts from the stored developer payload JSON and adds the token, SKU, ACCOUNT
                // and package name. card_002 is also marked with consume 0.
                JSONObject jsonObject = new JSONObject(p.getDeveloperPayload());
                jsonObject.put("token", p.getToken());
                jsonObject.put("productId", p.getSku());
                jsonObject.put("account", ACCOUNT);
                jsonObject.put("packagename", p.getPackageName());

                if ("card_002".equals(p.getSku())) {
                  jsonObject.put("consume", 0);
                }

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url("http://game-api.example:7778/api/3rd/channel/google/pay?purchase=" + URLEncoder.encode(jsonObject.toString(), "UTF-8")).build();
                int code = client.newCall(request).execute().code();

                // Only a 200 reply leads to ON_SEND_CONSUME.
                if (code == 200) {
                  Message msg = new Message();
                  msg.what = ON_SEND_CONSUME;
                  msg.obj = p;
                  gameActivity.handler.sendMessage(msg);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }).start();
          break;
        case ON_SEND_CONSUME:
          final Purchase pp = (Purchase) msg.obj;
          // card_002 is never consumed here, which matches the inventory listener.
          if (!pp.getSku().equals("card_002")) {
            mHelper.consumeAsync(pp, mConsumeFinishedListener);
          }
          break;
        case ON_CONSUME_CHECK:
          // Reopens the purchase gate and sends ACCOUNT to the server's check endpoint. ACCOUNT is
          // read when the thread runs, and the response is not read.
          canBuy = true;

          new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url("http://game-api.example:7778/api/3rd/channel/google/check?account=" + ACCOUNT).build();
                client.newCall(request).execute();

              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }).start();

          break;
        case ON_BIND_MSG:
          // uid, bid and qudao are read on the main thread and captured by the thread. On a 200
          // reply the response body goes to Lua as the login result.
          JSONObject data = (JSONObject) msg.obj;
          try {
            String uid = data.getString("uid");
            String bid = data.getString("bid");
            String qudao = data.getString("qudao");

            new Thread(new Runnable() {
              @Override
              public void run() {
                try {
                  OkHttpClient client = new OkHttpClient();
                  Request request = new Request.Builder().url("http://game-api.example:7778/api/3rd/channel/kuka/bind?uid=" + uid + "&bid=" + bid + "&qudao=" + qudao).build();
                  Response response = client.newCall(request).execute();

                  if (response.code() == 200) {
                    String token = response.body().string();
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(idCallbackLogin, token);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(idCallbackLogin);
                  }

                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }).start();
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        case ON_FB_LOGIN_SUCC:
          // The Facebook userId takes the place of the account result that Google sign-in
          // supplies.
          JSONObject tb = (JSONObject) msg.obj;
          try {
            String token = tb.getString("token");
            String userId = tb.getString("userId");
            googleLoginSuccess(token, userId, "facebook");
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
      }
      super.handleMessage(msg);
    }
  };

  /**
   * Returns a random UUID without hyphens: 36 characters minus 4 hyphens leaves 32 hex digits.
   */
  public static synchronized String getUUID() {
    String uuid = UUID.randomUUID().toString();
    return uuid.replace("-", "");
  }

  /**
   * Billing gets the first claim on each result. Only unclaimed results go on to Google sign-in,
   * matched by requestCode, and to the Facebook callbackManager. After onDestroy has nulled
   * mHelper, every result is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (mHelper == null) return;

    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode == mGoogleLogin.requestCode) {

        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        mGoogleLogin.handleSignInResult(result);
      }
      if (callbackManager != null) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
      }
    } else {
      Log.d(TAG, "onActivityResult handled by IABUtil.");
    }
  }
}
