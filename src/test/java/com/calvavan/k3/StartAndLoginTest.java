/*
 * Tests AppActivity's start-up and login paths against the services GameTest binds. Start-up
 * creates the helpers and tracks pause and resume, and it consumes a paid store's owned purchases
 * except card_002. Guest, Google and Facebook logins answer Lua with JSON and set ACCOUNT. Login
 * through loginsdk depends on whether com.tencent.mm is installed, and channel info names KUKA.
 */
package com.calvavan.k3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import host.StandInServer;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, guest, Google, Facebook and WeChat logins, channel info. */
public class StartAndLoginTest extends GameTest {
    @Test
    public void startSetsUpTheServicesAndTracksTheForeground() throws Exception {
        assertNotNull(AppActivity.mHelper);
        assertNotNull(AppActivity.mGoogleLogin);
        assertNotNull(AppActivity.callbackManager);
        assertNotNull(AppActivity.api);
        assertTrue(FacebookSdk.isInitialized());
        assertTrue(AppActivity.isForeground);
        assertEquals("activateApp", AppEventsLogger.events.get(AppEventsLogger.events.size() - 1));
        // pause clears isForeground and logs deactivateApp. After resume, the test only checks
        // that the store was left untouched, since no paid store is bound here.
        controller.pause();
        assertFalse(AppActivity.isForeground);
        assertEquals("deactivateApp", AppEventsLogger.events.get(AppEventsLogger.events.size() - 1));
        controller.resume();
        assertTrue(store.isEmpty());
    }

    @Test
    public void unconsumedPurchasesButCard002AreConsumedAtStart() throws Exception {
        paidStore = true;
        owned.add(purchase("card_001", "t1", "{}"));
        owned.add(purchase("card_002", "t2", "{}"));
        startGame();
        // Waiting for the check request gives start-up time to work through owned purchases. t2
        // belongs to card_002, so it must stay out of the consume list.
        request("/google/check?account=");
        assertEquals("[consume t1]", store.toString());
    }

    @Test
    public void guestLoginGivesTheDeviceJsonWithTheToken() throws Exception {
        AppActivity.clickToLoginYK("tok1", 5);
        JSONObject given = new JSONObject(lua(5));
        assertEquals("tok1", given.getString("token"));
        assertEquals("02:00:00:00:00:00", given.getString("macaddr"));
        assertTrue(request("GET /api/3rd/channel/google/check?account=tok1").length() > 0);

        // An empty token makes the app create an account. The reply's token starts with kuka, a
        // kuka/gen request reaches the server, and ACCOUNT is set to that token.
        AppActivity.clickToLoginYK("", 6);
        String account = new JSONObject(lua(6)).getString("token");
        assertTrue(account, account.startsWith("kuka"));
        assertNotNull(StandInServer.await("GET /api/3rd/channel/kuka/gen", 1000));
        assertEquals(account, AppActivity.ACCOUNT);
    }

    private void googleScreenAnswers(Intent result) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInApi.SIGN_IN_ACTION, screen.intent.getAction());
        // A null result stands for a cancelled sign-in screen and is answered with
        // RESULT_CANCELED. Any other intent comes back as RESULT_OK.
        activity.onActivityResult(screen.requestCode, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    @Test
    public void googleLoginBindAndLogout() throws Exception {
        AppActivity.clickToLogin("", 7);
        googleScreenAnswers(null);
        ShadowLooper.idleMainLooper();
        // calls is empty because startGame cleared it and the cancelled sign-in made no call to
        // Lua.
        assertTrue("a failed sign-in gives Lua nothing", Cocos2dxLuaJavaBridge.calls.isEmpty());

        AppActivity.clickToLogin("", 7);
        googleScreenAnswers(new Intent().putExtra("id", "g-acc").putExtra("idToken", "idt"));
        JSONObject given = new JSONObject(lua(7));
        // The token field holds URL-encoded JSON that names the id token and the google channel.
        assertEquals("{\"token\":\"idt\",\"qudao\":\"google\"}", URLDecoder.decode(given.getString("token"), "UTF-8"));
        assertEquals("g-acc", AppActivity.ACCOUNT);

        // A non-empty uid turns sign-in into binding. Lua gets the uid back, and the server gets a
        // kuka/bind request carrying the uid, the Google id and the channel. bindMsg is then
        // reset.
        AppActivity.clickToLogin("uid9", 8);
        googleScreenAnswers(new Intent().putExtra("id", "g-acc").putExtra("idToken", "idt"));
        assertEquals("uid9", lua(8));
        assertNotNull(StandInServer.await("kuka/bind?uid=uid9&bid=g-acc&qudao=google", 1000));
        AppActivity.bindMsg = "";

        AppActivity.clickToLogout("", 9);
        assertEquals("googleLogoutSuccess", lua(9));
    }

    @Test
    public void facebookLoginBecomesALoginWithTheFacebookChannel() throws Exception {
        AppActivity.clickToLoginFB("", 10);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.LOGIN_ACTIVITY, screen.intent.getComponent().getClassName());
        // The LoginManager screen asks only for public_profile. Its result carries token and
        // userId, which become the Lua token JSON and ACCOUNT.
        assertEquals("[public_profile]", screen.intent.getStringArrayListExtra("permissions").toString());
        activity.onActivityResult(screen.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("token", "fbt").putExtra("userId", "fbu"));
        JSONObject given = new JSONObject(lua(10));
        assertEquals("{\"token\":\"fbt\",\"qudao\":\"facebook\"}", URLDecoder.decode(given.getString("token"), "UTF-8"));
        assertEquals("fbu", AppActivity.ACCOUNT);
    }

    @Test
    public void wechatLoginAsksToInstallWechatOrSendsTheAuthRequest() {
        // Without com.tencent.mm installed, loginsdk shows a toast and starts nothing. Once that
        // package is installed, it starts an activity in it with the scope and state extras
        // checked below.
        AppActivity.loginsdk(11, 12);
        ShadowLooper.idleMainLooper();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedActivity());

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        AppActivity.loginsdk(11, 12);
        ShadowLooper.idleMainLooper();
        Intent auth = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", auth.getComponent().getPackageName());
        assertEquals("snsapi_userinfo", auth.getStringExtra("scope"));
        assertEquals("k3_State", auth.getStringExtra("state"));
    }

    @Test
    public void channelInfoNamesKuka() throws Exception {
        AppActivity.getQuDao("", 1);
        // substring(7) drops the first seven characters of the recorded call so that only the JSON
        // is compared. The next recorded call must be exactly "release 1".
        assertEquals("{\"language\":\"en\",\"qudao\":\"KUKA\"}", Cocos2dxLuaJavaBridge.calls.get(0).substring(7));
        assertEquals("release 1", Cocos2dxLuaJavaBridge.calls.get(1));
    }
}
