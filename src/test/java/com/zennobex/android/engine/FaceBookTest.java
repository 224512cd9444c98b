package com.zennobex.android.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.zennobex.android.jgxcore.JNIFaceBook;

import host.Native;
import host.StandInServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Facebook through the old SDK. */
public class FaceBookTest extends EngineTest {

    /**
     * Asks for the email permission and idles the looper so the posted login activity has started
     * before it is read back.
     */
    private ShadowActivity.IntentForResult loginScreen(JNIFaceBook fb) {
        fb.login(new String[] {"email"});
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void loginResultsBecomeEventsOnTheNextFrame() throws Exception {
        JNIFaceBook fb = (JNIFaceBook) app.getFaceBook();
        fb.login(null);
        // Before initWithAppId, login answers at once with event 2 and second argument 0.
        assertEquals("before initWithAppId", "nativeOnFaceBookEvent[2, 0, , 0]", framesUntil("nativeOnFaceBookEvent").toString());

        fb.initWithAppId("123");
        ShadowActivity.IntentForResult screen = loginScreen(fb);
        assertEquals("email", screen.intent.getStringExtra("scope"));
        // A cancelled login screen gives event 2 with second argument 1.
        activity.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        Native.clear();
        assertEquals("nativeOnFaceBookEvent[2, 1, , 0]", framesUntil("nativeOnFaceBookEvent").toString());

        screen = loginScreen(fb);
        // A token with an expires_in of 3600 seconds makes the session valid with a positive
        // expiration date, and shouldExtendAccessToken returns true.
        activity.onActivityResult(screen.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "tok").putExtra("expires_in", 3600L));
        Native.clear();
        assertEquals("nativeOnFaceBookEvent[1, 0, , 0]", framesUntil("nativeOnFaceBookEvent").toString());
        assertTrue(fb.isSessionValid());
        assertEquals("tok", fb.getAccessToken());
        assertTrue(fb.getExpirationDate() > 0);
        assertTrue(fb.shouldExtendAccessToken());
        Native.clear();
        fb.extendAccessTokenIfNeeded();
        // Extending the token reports event 4.
        assertEquals(4, framesUntil("nativeOnFaceBookEvent").arg(0));

        Native.clear();
        fb.logout();
        ShadowLooper.idleMainLooper();
        // Logout reports event 3 and leaves no valid session.
        assertEquals(3, framesUntil("nativeOnFaceBookEvent").arg(0));
        assertFalse(fb.isSessionValid());
    }

    @Test
    public void graphResultsReachNativeUnlessCancelled() {
        Facebook.GRAPH_BASE_URL = StandInServer.BASE + "/graph/";
        JNIFaceBook fb = (JNIFaceBook) app.getFaceBook();
        fb.initWithAppId("123");
        Bundle params = new Bundle();
        params.putString("fields", "id");
        int id = fb.requestWithGraphPath("me", params, "GET");
        Native.Call done = framesUntil("nativeOnFaceBookRequestDone");
        assertEquals(id, done.arg(0));
        assertEquals(1, done.arg(1));
        // The id from requestWithGraphPath comes back first, then 1 for success and the reply body
        // as text.
        assertEquals("{\"path\":\"me\",\"method\":\"GET\"}", done.arg(2));
        assertTrue(framesUntilRequest("GET /graph/me?fields=id").length() > 0);

        Native.clear();
        // The 200 ms delay keeps the reply from arriving before cancelRequest below.
        StandInServer.on("/graph/me/friends", ex -> {
            Thread.sleep(200);
            StandInServer.reply(ex, 200, "{}");
        });
        StandInServer.on("/graph/missing", ex -> StandInServer.reply(ex, 500, "no"));
        int cancelled = fb.requestWithGraphPath("me/friends", null, "GET");
        fb.cancelRequest(cancelled);
        // The 500 from this path is expected to be reported as a failure with status 0.
        int failed = fb.requestWithGraphPath("missing", null, "POST");
        framesUntil("nativeOnFaceBookRequestDone");
        framesUntilRequest("/graph/me/friends");
        // Extra frames give the cancelled request's late reply time to be delivered, which would
        // make two results.
        for (int i = 0; i < 15; i++) {
            frame();
        }
        List<Native.Call> results = Native.calls("nativeOnFaceBookRequestDone");
        assertEquals(1, results.size());
        assertEquals(failed, results.get(0).arg(0));
        assertEquals(0, results.get(0).arg(1));
    }

    @Test
    public void aDialogResultReachesNative() {
        JNIFaceBook fb = (JNIFaceBook) app.getFaceBook();
        fb.initWithAppId("123");
        fb.dialog("feed", new Bundle());
        ShadowLooper.idleMainLooper();
        // The positive button of the feed dialog reports 1, and the negative button below reports
        // 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("nativeOnFaceBookDialogDone[1]", framesUntil("nativeOnFaceBookDialogDone").toString());
        Native.clear();
        fb.dialog("feed", new Bundle());
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("nativeOnFaceBookDialogDone[0]", framesUntil("nativeOnFaceBookDialogDone").toString());
    }
}
