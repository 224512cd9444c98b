/*
 * Checks that cookies set on a domain read back by name, that one with a lifetime disappears once
 * it passes, and that the cookie string leaves out expired cookies and the one set with the true
 * flag. It also checks that cookies outlive a relaunch through start() but stay with their own
 * domain, and that cookies from the config are gone after deleteDomains and a relaunch.
 */
package com.zennobex.android.engine;

import com.zennobex.android.jgxcore.JNIDomain;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Cookie domains. */
public class CookieTest extends EngineTest {

    @Test
    public void cookiesAreSetReadExpiredAndKeptAcrossARestart() throws Exception {
        JNIDomain d = (JNIDomain) app.createDomain("game.example");
        d.setCookie("sid", "a b", 0, false);
        d.setCookie("local", "x", 0, true);
        // A 50 ms lifetime; the 80 ms sleep below outlasts it.
        d.setCookie("short", "y", 50, false);
        assertEquals("a b", d.getCookie("sid"));
        assertEquals("y", d.getCookie("short"));
        Thread.sleep(80);
        // The engine reads Robolectric's clock, which stands still until moved here, so without
        // this the 80 ms would not count.
        syncClock();
        assertNull("expired", d.getCookie("short"));
        // The space in "a b" is sent percent-encoded, and the cookies are joined with the given
        // separator.
        assertEquals("local and expired cookies stay out", "sid=a%20b", d.getCookieURI(";"));

        start();
        JNIDomain again = (JNIDomain) app.createDomain("game.example");
        assertEquals("a b", again.getCookie("sid"));
        assertEquals("x", again.getCookie("local"));
        assertNull(((JNIDomain) app.createDomain("other.example")).getCookie("sid"));
    }

    @Test
    public void configCookiesAreSeededOnTheFirstStartOnly() {
        JNIDomain session = (JNIDomain) app.createDomain("session");
        assertEquals("abc", session.getCookie("token"));
        assertEquals("u1", session.getCookie("user"));
        app.deleteDomains();
        start();
        assertNull(((JNIDomain) app.createDomain("session")).getCookie("token"));
    }
}
