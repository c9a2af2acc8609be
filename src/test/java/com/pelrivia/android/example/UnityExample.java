/*
 * Makes a Robolectric activity Unity's current activity, then opens a page in the full-screen web
 * view. It drains the main looper so the dialog appears, and prints whether the dialog shows and
 * which URL its web view loaded. It then registers a 10-second fake video and builds an
 * ETMediaPlayer on it with graphics type 0. It prepares and plays the player, and prints every
 * message recorded in UnityPlayer.sentMessages.
 */
package com.pelrivia.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.pelrivia.android.R;
import com.pelrivia.android.videoplayer.ETMediaPlayer;
import com.pelrivia.android.webview.PelriviaFullScreenWebView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start example: does the game's part, as Unity would, under Robolectric. Not one of the tests;
 * run it with: mvn test -Dtest=UnityExample -Durl=PAGE_URL -Dvideo=VIDEO_URL
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        // Both values come from -D system properties, and the defaults apply when a property is
        // absent.
        String url = System.getProperty("url", "https://example.com/");
        String video = System.getProperty("video", "https://example.com/video.mp4");
        // This is set before any library call, because the library reaches the game's activity
        // through this field.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        PelriviaFullScreenWebView.Create().open(1, url, false);
        // The dialog is added through queued main-thread work, so it only exists after the looper
        // is drained.
        shadowOf(Looper.getMainLooper()).idle();
        // The web view is found as the first child of the pelrivia_layout view in the most recent
        // dialog.
        WebView webView = (WebView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.pelrivia_layout)).getChildAt(0);
        System.out.println("Page dialog showing: " + ShadowDialog.getLatestDialog().isShowing() + ", web view on " + shadowOf(webView).getLastLoadedUrl());

        // Robolectric's MediaPlayer stands in for the decoder: it is told the video is 10 s long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ETMediaPlayer player = new ETMediaPlayer(2, video, 0);
        System.out.println("Video texture id: " + player.getTextureId());
        player.prepare();
        // Draining the looper lets the asynchronous prepare finish before play is called.
        shadowOf(Looper.getMainLooper()).idle();
        player.play();
        System.out.println("Events the game got: " + UnityPlayer.sentMessages);
    }
}
