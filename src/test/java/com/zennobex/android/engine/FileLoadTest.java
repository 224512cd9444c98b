package com.zennobex.android.engine;

import host.Native;
import host.StandInServer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Loading files for the engine, with the URL cache and batches. */
public class FileLoadTest extends EngineTest {
    private static final String BASE = StandInServer.BASE;
    private int handles = 100;
    /** The If-Modified-Since of the last request that serve() answered. */
    private static volatile String ifModifiedSince;

    /** Loads url as the engine does and returns the engine's answer: the bytes, or null for an error. */
    private byte[] load(String url) {
        int handle = ++handles;
        Native.clear();
        app.loadFile(url, 0, 0, 1, 200, handle);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            frame();
            for (Native.Call c : Native.calls()) {
                if (c.name.equals("nativeOnFileDone") && c.arg(0).equals(handle)) {
                    return (byte[]) c.arg(1);
                }
                if (c.name.equals("nativeOnFileError") && c.arg(0).equals(handle)) {
                    return null;
                }
            }
        }
        throw new AssertionError("no answer for " + url);
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b);
    }

    /** A path that serves its request count with the given Cache-Control, or 304 when asked if modified. */
    private static AtomicInteger serve(String path, String cacheControl, boolean answer304) {
        AtomicInteger hits = new AtomicInteger();
        StandInServer.on(path, ex -> {
            int n = hits.incrementAndGet();
            ifModifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
            ex.getResponseHeaders().add("Cache-Control", cacheControl);
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            if (answer304 && ex.getRequestHeaders().getFirst("If-Modified-Since") != null) {
                ex.sendResponseHeaders(304, -1);
                ex.close();
            } else {
                StandInServer.reply(ex, 200, "body" + n);
            }
        });
        return hits;
    }

    @Test
    public void loadsFromAssetsFilesAndDkt() throws Exception {
        assertEquals("hello asset", text(load("res://data/a.txt?v=2#top")));
        assertNull(load("res://data/missing.txt"));
        assertEquals("dkt file", text(load("dkt://d.txt")));
        File f = new File(app.mFileLoader.mTempDir, "f.bin");
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[] {1, 2, 3});
        out.close();
        assertArrayEquals(new byte[] {1, 2, 3}, load("file://" + f.getAbsolutePath() + "?x=1"));
        assertNull(load("file:///no/such/file"));
    }

    @Test
    public void httpResultsAreCachedWithinMaxAge() {
        AtomicInteger hits = serve("/files/a", "max-age=60", false);
        assertEquals("body1", text(load(BASE + "/files/a")));
        Native.Call done = Native.calls("nativeOnFileDone").get(0);
        assertEquals("text/plain", done.arg(2));
        assertEquals("body1", text(load(BASE + "/files/a")));
        assertEquals(1, hits.get());

        app.clearSystemCache(BASE + "/files/a");
        assertEquals("body2", text(load(BASE + "/files/a")));

        app.setAppCache("app1");
        assertEquals("another app cache", "body3", text(load(BASE + "/files/a")));
        assertEquals("body3", text(load(BASE + "/files/a")));
        app.clearAppCache(BASE + "/files/a");
        assertEquals("body4", text(load(BASE + "/files/a")));
        app.closeAppCache();
        assertEquals("body2", text(load(BASE + "/files/a")));
        app.mFileLoader.clearCache();
        assertEquals("body5", text(load(BASE + "/files/a")));
        assertEquals("the slots still store", "body5", text(load(BASE + "/files/a")));
    }

    @Test
    public void maxAgeBeforeOtherDirectivesIsCachedAndLoadingGoesOn() {
        AtomicInteger hits = serve("/files/e", "max-age=300, public", false);
        assertEquals("body1", text(load(BASE + "/files/e")));
        assertEquals("body1", text(load(BASE + "/files/e")));
        assertEquals(1, hits.get());
        serve("/files/f", "no-cache", false);
        assertEquals("a later load still answers", "body1", text(load(BASE + "/files/f")));
    }

    @Test
    public void staleCopiesAreRevalidatedAndNoCacheIsNotStored() throws Exception {
        AtomicInteger hits = serve("/files/b", "max-age=1", true);
        long stored = System.currentTimeMillis();
        assertEquals("body1", text(load(BASE + "/files/b")));
        serve("/files/g", "max-age=1", false);
        load(BASE + "/files/g");
        Thread.sleep(1100);
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals("304 serves the stored copy", "body1", text(load(BASE + "/files/b")));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
        long asked = java.time.ZonedDateTime.parse(ifModifiedSince, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli();
        assertTrue(ifModifiedSince, Math.abs(asked - stored) < 2000);
        assertEquals(2, hits.get());
        assertEquals("body1", text(load(BASE + "/files/b")));
        assertEquals("the 304 renewed its age", 2, hits.get());

        AtomicInteger noCache = serve("/files/c", "no-cache", false);
        load(BASE + "/files/c");
        assertEquals("body2", text(load(BASE + "/files/c")));
        assertEquals(2, noCache.get());

        StandInServer.on("/files/d", ex -> StandInServer.reply(ex, 404, "gone"));
        assertNull(load(BASE + "/files/d"));

        StandInServer.on("/files/g", ex -> StandInServer.reply(ex, 500, "down"));
        assertEquals("an error serves the stored copy", "body1", text(load(BASE + "/files/g")));
        assertEquals("with its stored type", "text/plain", Native.calls("nativeOnFileDone").get(0).arg(2));
    }

    private static String utf8(ByteBuffer b) {
        byte[] s = new byte[b.getInt()];
        b.get(s);
        return new String(s);
    }

    @Test
    public void batchedUrlsGoAsOnePostAndAreSplitBack() throws Exception {
        final List<String> asked = new ArrayList<String>();
        StandInServer.on("/batch", ex -> {
            ByteBuffer in = ByteBuffer.wrap((byte[]) ex.getAttribute("raw")).order(ByteOrder.LITTLE_ENDIAN);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int count = in.getInt();
            for (int i = 0; i < count; i++) {
                String url = utf8(in);
                utf8(in);
                asked.add(url);
                byte[] data = ("data of " + url.substring(url.lastIndexOf('/') + 1)).getBytes();
                byte[] type = "text/plain".getBytes();
                ByteBuffer e = ByteBuffer.allocate(16 + type.length + data.length).order(ByteOrder.LITTLE_ENDIAN);
                e.putInt(200).putInt(type.length).put(type).putInt(-1).putInt(data.length).put(data);
                reply.write(e.array(), 0, e.position());
            }
            byte[] out = reply.toByteArray();
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        Native.clear();
        app.loadFile(BASE + "/batched/x", 0, 0, 1, 200, 1);
        app.loadFile(BASE + "/batched/y", 0, 0, 1, 200, 2);
        List<Native.Call> done = framesUntil("nativeOnFileDone", 2);
        assertEquals(2, done.size());
        assertEquals("[" + BASE + "/batched/x, " + BASE + "/batched/y]", asked.toString());
        assertEquals("data of x", text((byte[]) done.get(0).arg(1)));
        assertEquals("data of y", text((byte[]) done.get(1).arg(1)));
        assertNotNull(StandInServer.await("POST /batch", 1000));

        StandInServer.on("/batch", ex -> StandInServer.reply(ex, 200, "\u0001"));
        Native.clear();
        app.loadFile(BASE + "/batched/z", 0, 0, 1, 200, 3);
        app.loadFile(BASE + "/batched/w", 0, 0, 1, 200, 4);
        assertEquals("a cut reply still answers each load", 2, framesUntil("nativeOnFileError", 2).size());
    }

    @Test
    public void cancelledLoadsNeverAnswer() {
        Native.clear();
        Object loader = app.loadFile("res://data/a.txt", 0, 0, 1, 200, 9);
        app.cancelFile(loader);
        frame();
        frame();
        assertTrue(Native.calls().toString(), Native.calls("nativeOnFileDone").isEmpty());
    }
}
