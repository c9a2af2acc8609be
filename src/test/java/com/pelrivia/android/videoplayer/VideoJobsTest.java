/*
 * Checks ETMediaPlayer against Robolectric's MediaPlayer shadow. Before each test, a fresh resumed
 * activity becomes the game, the recorded messages are cleared, a 10-second video is registered,
 * and player creation is hooked so the test can capture the MediaPlayer and its shadow and give it
 * a 640x360 size. prepared() builds a player, prepares it and drains the main looper so that the
 * asynchronous prepare completes and its event is sent. The tests cover texture creation for both
 * graphics types, the prepared state, an immediate error on a refused source, repeated play and
 * pause, pausing with the game activity only, and release on destroy.
 */
package com.pelrivia.android.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    private static final String VIDEO = "https://example.com/video.mp4";

    private ActivityController<Activity> game;
    private MediaPlayer mediaPlayer;
    private ShadowMediaPlayer decoder;

    @Before
    public void startGame() {
        // setup() takes the activity through create, start and resume, so a later game.pause() is
        // a real pause.
        game = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = game.get();
        // The list is static, so it is cleared here; otherwise messages from earlier tests would
        // reach these assertions.
        UnityPlayer.sentMessages.clear();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The listener fires for every MediaPlayer created, so the fields always hold the latest
        // one, which is the player under test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            mediaPlayer = player;
            decoder = shadow;
            // These private shadow fields are what the shadow reports as the video size, so the
            // player must pass on 640 and 360.
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
    }

    private ETMediaPlayer prepared(int listenerId) {
        ETMediaPlayer player = new ETMediaPlayer(listenerId, VIDEO, 0);
        player.prepare();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    @Test
    public void bothGraphicTypesMakeATexture() {
        int openGL = new ETMediaPlayer(1, VIDEO, 0).getTextureId();
        ETMediaPlayer vulkan = new ETMediaPlayer(2, VIDEO, 1);
        // Both graphics types must produce a positive texture id, and the two ids must differ.
        assertTrue(openGL > 0 && vulkan.getTextureId() > 0);
        assertNotEquals(openGL, vulkan.getTextureId());
        vulkan.destroy();
    }

    @Test
    public void preparedVideoLoopsSilentlyAndTellsTheGame() {
        ETMediaPlayer player = prepared(5);
        // Code 2 arrives once preparing completes, with an empty message, so the text ends at the
        // second separator.
        assertEquals(Collections.singletonList("PelriviaMessenger.OnMessage(5|2|)"), UnityPlayer.sentMessages);
        assertTrue(decoder.isPrepared());
        assertTrue(mediaPlayer.isLooping());
        // A delta of 0 means both channels must be exactly silent.
        assertEquals(0f, decoder.getLeftVolume(), 0f);
        assertEquals(0f, decoder.getRightVolume(), 0f);
        assertEquals(640, player.getWidth());
        assertEquals(360, player.getHeight());
    }

    @Test
    public void refusedUrlSendsErrorAtOnce() {
        // addException makes setDataSource throw for this source. Preparing therefore fails before
        // any asynchronous work, and code -1 arrives without idling the looper.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://example.com/bad.mp4"), new IOException("refused"));
        new ETMediaPlayer(6, "https://example.com/bad.mp4", 0).prepare();
        assertEquals(Collections.singletonList("PelriviaMessenger.OnMessage(6|-1|)"), UnityPlayer.sentMessages);
    }

    @Test
    public void playAndPauseOnceEach() {
        ETMediaPlayer player = prepared(5);
        player.play();
        player.play();
        // A second play or pause must leave the state as the first one set it.
        assertEquals(ShadowMediaPlayer.State.STARTED, decoder.getState());
        player.pause();
        player.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, decoder.getState());
    }

    @Test
    public void onlyTheGameActivityPausePausesPlayback() {
        ETMediaPlayer player = prepared(5);
        player.play();
        // Pausing another activity must not pause playback; only pausing the game activity does.
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertEquals(ShadowMediaPlayer.State.STARTED, decoder.getState());
        game.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, decoder.getState());
    }

    @Test
    public void destroyReleasesThePlayer() {
        ETMediaPlayer player = prepared(5);
        player.play();
        player.destroy();
        // A pause after destroy must leave the released player in END and not playing.
        game.pause();
        assertEquals(ShadowMediaPlayer.State.END, decoder.getState());
        assertFalse(decoder.isReallyPlaying());
    }
}
