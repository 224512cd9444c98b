/*
 * Checks HTTP requests made through app.httpRequest, whose stages reach native as nativeHttpStub
 * calls keyed by the handle. Each test serves responses from StandInServer routes, and frames let
 * queued results reach native. The cases are gzip bodies with their status, refused connections,
 * hosts without a dot, WAP content, a proxy that receives the target host in X-Online-Host, queued
 * requests served by priority, and Reset cancelling both open and queued requests.
 */
package com.zennobex.android.engine;

import com.zennobex.android.jgxcore.JNIHttpStub;

import host.Native;
import host.StandInServer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** HTTP requests of the engine. */
public class HttpTest extends EngineTest {

    /** The stages that reached the engine for a handle. httpRequest takes the handle, the
     * priority, then 0 for the one synchronous worker or else the shared asynchronous ones. */
    private List<String> stages(int handle) {
        // Filters the recorded native calls by name prefix and by first argument, returning the
        // stage suffixes in call order, for example [Open, Done].
        java.util.ArrayList<String> out = new java.util.ArrayList<String>();
        for (Native.Call c : Native.calls()) {
            // arg(0) is boxed, so equals compares it with the autoboxed handle.
            if (c.name.startsWith("nativeHttpStub") && c.arg(0).equals(handle)) {
                out.add(c.name.substring("nativeHttpStub".length()));
            }
        }
        return out;
    }

    @Test
    public void doneCarriesStatusAndGunzippedBody() throws Exception {
        // Sends a gzip body with status 201 and a Content-Encoding header, so the stub must
        // inflate the body before handing it over.
        StandInServer.on("/api/zip", ex -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(zipped);
            gz.write("compressed hello".getBytes());
            gz.close();
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
            ex.sendResponseHeaders(201, zipped.size());
            ex.getResponseBody().write(zipped.toByteArray());
            ex.close();
        });
        JNIHttpStub stub = (JNIHttpStub) app.httpRequest(StandInServer.BASE + "/api/zip", 7, 1, 100, 0);
        framesUntil("nativeHttpStubDone");
        assertEquals("[Open, Done]", stages(7).toString());
        assertEquals(201, stub.getStatusCode());
        assertEquals("compressed hello", new String(stub.getRespondContent()));

        // Port 1 on loopback refuses the connection, so the request opens and then errors.
        app.httpRequest("http://127.0.0.1:1/nothing", 8, 1, 100, 0);
        framesUntil("nativeHttpStubError");
        assertEquals("[Open, Error]", stages(8).toString());
        // A host without a dot fails before any Open. The count 2 waits for the second error
        // overall, not the second one for this handle.
        app.httpRequest("http://nodot/x", 9, 1, 100, 0);
        framesUntil("nativeHttpStubError", 2);
        assertEquals("a host without a dot is refused", "[Error]", stages(9).toString());

        // A response typed as WAP content counts as a failure. Only the last stage is checked,
        // because repeated tries can add more stages before it.
        StandInServer.on("/api/wap", ex -> {
            ex.getResponseHeaders().add("Content-Type", "application/vnd.wap.wmlc");
            StandInServer.reply(ex, 200, "wap");
        });
        app.httpRequest(StandInServer.BASE + "/api/wap", 10, 1, 100, 0);
        framesUntil("nativeHttpStubError", 3);
        assertEquals("WAP content on each try fails", "Error", stages(10).get(stages(10).size() - 1));
    }

    @Test
    public void aGatewayGetsThePathAndTheHostApart() throws Exception {
        final String[] host = new String[1];
        StandInServer.on("/", ex -> {
            host[0] = ex.getRequestHeaders().getFirst("X-Online-Host");
            StandInServer.reply(ex, 200, "via gateway");
        });
        // Points the proxy at StandInServer's port, so the request lands on its root route while
        // the named host travels in X-Online-Host.
        app.setHttpProxy("127.0.0.1:" + StandInServer.PORT);
        JNIHttpStub stub = (JNIHttpStub) app.httpRequest("http://game.example.com", 11, 1, 100, 0);
        framesUntil("nativeHttpStubDone");
        assertEquals("game.example.com", host[0]);
        assertEquals("via gateway", new String(stub.getRespondContent()));
    }

    @Test
    public void higherPriorityGoesFirstAndResetCancels() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // The handler blocks until released, so the first request stays open while the later ones
        // are queued behind it.
        StandInServer.on("/api/slow", ex -> {
            release.await();
            StandInServer.reply(ex, 200, "slow");
        });
        app.httpRequest(StandInServer.BASE + "/api/slow", 1, 100, 0, 0);
        framesUntil("nativeHttpStubOpen");
        // Both requests are queued while /api/slow is held; priority 500 must be served before
        // priority 10.
        app.httpRequest(StandInServer.BASE + "/api/low", 2, 10, 0, 0);
        app.httpRequest(StandInServer.BASE + "/api/high", 3, 500, 0, 0);
        release.countDown();
        // Waits for all three Done calls before comparing the order in which the server saw the
        // requests.
        framesUntil("nativeHttpStubDone", 3);
        List<String> requests = StandInServer.requests();
        assertTrue(requests.indexOf("GET /api/high") < requests.indexOf("GET /api/low"));

        final CountDownLatch hold = new CountDownLatch(1);
        StandInServer.on("/api/slow", ex -> {
            hold.await();
            StandInServer.reply(ex, 200, "slow");
        });
        // Clears the record so stages() sees only this second round.
        Native.clear();
        app.httpRequest(StandInServer.BASE + "/api/slow", 4, 100, 0, 0);
        framesUntil("nativeHttpStubOpen");
        app.httpRequest(StandInServer.BASE + "/api/low", 5, 10, 0, 0);
        // Reset cancels the open request and the queued one: the open one keeps its Open stage,
        // and the queued one only ever gets Cancel.
        app.mHttpHub.Reset();
        hold.countDown();
        assertEquals("[Open, Cancel]", stages(4).toString());
        assertEquals("[Cancel]", stages(5).toString());
        // Two frames after the held reply is released add no Done for the cancelled handle.
        frame();
        frame();
        assertEquals("[Open, Cancel]", stages(4).toString());
    }
}
