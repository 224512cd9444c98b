/*
 * Tests the engine's audio device thread and its music player, using shadowed MediaPlayer and
 * AudioTrack. Each new player's shadow is collected in players, in creation order. Every source
 * reports a duration of 100000 ms, so idling the looper past that point ends a play. Native
 * records the engine's native calls, which the tests either wait on or count.
 */
package com.zennobex.android.engine;

import android.media.AudioTrack;
import android.media.MediaPlayer;

import host.Native;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The audio device and the music player. */
public class AudioMusicTest extends EngineTest {
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void media() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
    }

    @Test
    public void audioThreadPullsPcmUntilStopped() throws Exception {
        app.startAudioDevice();
        List<Native.Call> pulls = Native.await("nativeCopyBuffer", 3, 5000);
        // The first pull asks for 800. After resetAudioDevice(8000, 100, 0), the next start asks
        // for 200, so the pull size follows the device parameters.
        assertEquals(800, pulls.get(0).arg(0));
        app.resetAudioDevice(8000, 100, 0);
        // The count is taken 100 ms after the reset and again 200 ms later. Equal counts show that
        // the thread has stopped pulling.
        Thread.sleep(100);
        int stopped = Native.calls("nativeCopyBuffer").size();
        Thread.sleep(200);
        assertEquals("reset stops the device", stopped, Native.calls("nativeCopyBuffer").size());
        Native.clear();
        app.startAudioDevice();
        assertEquals(200, Native.await("nativeCopyBuffer", 5000).arg(0));
        app.stopAudioDevice();
    }

    /** An audio track whose start waits for the test, as a slow device's does. */
    @Implements(AudioTrack.class)
    public static class SlowTrack extends ShadowAudioTrack {
        static CountDownLatch starting = new CountDownLatch(1);
        static CountDownLatch go = new CountDownLatch(1);

        /**
         * play() counts down starting and then blocks on go. This holds the audio thread inside
         * play() while the test stops the device.
         */
        @Implementation
        protected void play() {
            starting.countDown();
            try {
                go.await();
            } catch (InterruptedException e) {
            }
            super.play();
        }
    }

    @Test
    @Config(shadows = SlowTrack.class)
    public void stoppingWhileTheTrackStartsEndsTheThread() throws Exception {
        app.startAudioDevice();
        assertTrue(SlowTrack.starting.await(5, TimeUnit.SECONDS));
        // The stop happens while the thread is held in play(). Releasing go afterwards and waiting
        // 300 ms checks that the thread does not go on to pull PCM.
        app.stopAudioDevice();
        SlowTrack.go.countDown();
        Thread.sleep(300);
        assertTrue("no PCM is pulled after the stop", Native.calls("nativeCopyBuffer").isEmpty());
    }

    @Test
    public void musicPlaysWithLoopsAndReportsCompletion() {
        assertEquals(0, app.playMusic("res://music/a.mp3?v=1", 1));
        ShadowMediaPlayer player = players.get(0);
        assertTrue(player.getState() == ShadowMediaPlayer.State.STARTED);
        // Each idle advances 100 seconds, past the 100000 ms duration, so each one completes a
        // play. With a loop count of 1, the first completion is not reported and the second is,
        // once a frame delivers it.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.SECONDS);
        frame();
        assertTrue("one loop is left", Native.calls("nativeMusicPlayDone").isEmpty());
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.SECONDS);
        frame();
        assertEquals("res://music/a.mp3?v=1", Native.calls("nativeMusicPlayDone").get(0).arg(0));
        // A path with no resource behind it makes playMusic return 1 instead of 0.
        assertEquals(1, app.playMusic("res://music/missing.mp3", 0));
    }

    @Test
    public void musicPlaysFromTheUrlCache() {
        String url = host.StandInServer.BASE + "/files/song.mp3";
        // An uncached URL returns 0 but creates no player. After loadFile fetches the file with a
        // max-age of 600 seconds, the same call starts a player.
        assertEquals("nothing cached yet", 0, app.playMusic(url, 0));
        assertTrue(players.isEmpty());
        host.StandInServer.on("/files/song.mp3", ex -> {
            ex.getResponseHeaders().add("Cache-Control", "max-age=600");
            host.StandInServer.reply(ex, 200, "song bytes");
        });
        app.loadFile(url, 0, 0, 1, 200, 1);
        framesUntil("nativeOnFileDone");
        assertEquals(0, app.playMusic(url, 0));
        assertTrue(players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void losingFocusMutesAndRegainingRestores() {
        app.setMusicVolume(128);
        app.playMusic("res://music/a.mp3", -1);
        ShadowMediaPlayer player = players.get(0);
        // A music volume of 128 gives 0.5 on each channel. Losing window focus sets the volume to
        // 0, and regaining focus restores 0.5.
        assertEquals(0.5f, player.getLeftVolume(), 0.001f);
        controller.windowFocusChanged(false);
        assertEquals(0f, player.getLeftVolume(), 0.001f);
        controller.windowFocusChanged(true);
        assertEquals(0.5f, player.getRightVolume(), 0.001f);
        app.pauseMusic();
        assertTrue(player.getState() == ShadowMediaPlayer.State.PAUSED);
        app.resumeMusic();
        assertTrue(player.getState() == ShadowMediaPlayer.State.STARTED);
        app.playMusic("res://music/a.mp3", 0);
        assertTrue("the next track releases this one", player.getState() == ShadowMediaPlayer.State.END);
        app.stopMusic();
        assertTrue(players.get(1).getState() == ShadowMediaPlayer.State.END);
    }
}
