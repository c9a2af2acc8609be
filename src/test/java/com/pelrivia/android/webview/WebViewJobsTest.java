/*
 * Drives PelriviaFullScreenWebView under Robolectric. Each test makes a resumed activity the game,
 * clears the recorded messages and creates a fresh web view object. It then opens pages and plays
 * the device's WebView by calling the client's callbacks directly. Helpers find the dialog through
 * its fragment tag and the web view as the first child of pelrivia_layout. They also advance the
 * main looper's clock to run the 5-second countdown. Events are read from
 * UnityPlayer.sentMessages. The tests cover the countdown, close codes, the back key, auto-close,
 * history, settings, muting, pause and reopen, load errors and store links.
 */
package com.pelrivia.android.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelrivia.android.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    private static final String PAGE = "https://example.com/page";
    private static final String SECOND = "https://example.com/second";

    private ActivityController<Activity> game;
    private PelriviaFullScreenWebView fullScreenWebView;

    @Before
    public void startGame() {
        // A fresh activity for every test, so fragments and dialogs from one test never reach the
        // next.
        game = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = game.get();
        UnityPlayer.sentMessages.clear();
        fullScreenWebView = PelriviaFullScreenWebView.Create();
    }

    /**
     * open works through queued main-thread work, so the looper is drained before the dialog is
     * looked up. The helper returns null if no fragment was added.
     */
    private Dialog open(int handlerId, boolean closeWhenDone) {
        fullScreenWebView.open(handlerId, PAGE, closeWhenDone);
        idle();
        return dialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Five seconds of looper time covers the whole countdown. The first test shows it starting at
     * 5 and the close button appearing at 5000 ms.
     */
    private static void countdownEnds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private Dialog dialog() {
        WebViewDialogFragment fragment = (WebViewDialogFragment) game.get().getFragmentManager().findFragmentByTag("WebViewDialogFragment");
        // No fragment under the tag means no dialog, so the helper gives null instead of failing.
        return fragment == null ? null : fragment.getDialog();
    }

    private static WebView webView(Dialog dialog) {
        return (WebView) ((android.view.ViewGroup) dialog.findViewById(R.id.pelrivia_layout)).getChildAt(0);
    }

    private static WebViewClient client(Dialog dialog) {
        return shadowOf(webView(dialog)).getWebViewClient();
    }

    /** A main-frame request for url, as the device's WebView hands it to the client. */
    private static WebResourceRequest request(String url) {
        // A dynamic proxy implements the interface. getUrl returns the parsed url, every boolean
        // query (including isForMainFrame and isRedirect) answers true, and all other methods
        // return null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
                        : method.getReturnType() == boolean.class ? Boolean.TRUE : null);
    }

    private static boolean navigate(Dialog dialog, String url) {
        // True means the client consumed the url and the WebView must not load it.
        return client(dialog).shouldOverrideUrlLoading(webView(dialog), request(url));
    }

    /** The device's WebView finishing the load of the page it shows. */
    private static void pageLoaded(Dialog dialog) {
        // Passes the web view's current URL, as a finished load would.
        client(dialog).onPageFinished(webView(dialog), webView(dialog).getUrl());
    }

    private static void pressBack(Dialog dialog) {
        // Only ACTION_DOWN is dispatched, so back handling must act on key-down alone.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static String lastEvent() {
        // Throws an index error if no message was sent at all.
        return UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
    }

    private static void assertClosedWith(int handlerId, int code) {
        // A close event must end in one or more digits; the regex escapes the dot, parentheses and
        // pipes.
        assertTrue(lastEvent(), lastEvent().matches("PelriviaMessenger\\.OnMessage\\(" + handlerId + "\\|" + code + "\\|\\d+\\)"));
    }

    private boolean musicMuted() {
        // Reads the music stream's mute state through Robolectric's AudioManager, which mute and
        // unmute change.
        return ((AudioManager) game.get().getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void opensPageWithCountdownThenCloseButtonInFullScreen() {
        View gameDecor = game.get().getWindow().getDecorView();
        // This flag lets the end of the test check that closing restores the game's own flags
        // exactly.
        gameDecor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        Dialog dialog = open(7, false);

        assertTrue(dialog.isShowing());
        assertEquals(PAGE, shadowOf(webView(dialog)).getLastLoadedUrl());
        TextView countdown = dialog.findViewById(R.id.pelrivia_webview_countdown_text);
        View closeButton = dialog.findViewById(R.id.pelrivia_web_view_close_btn);
        // The countdown starts at 5, and the close button stays invisible until the countdown
        // ends.
        assertEquals("5", countdown.getText().toString());
        assertEquals(View.INVISIBLE, closeButton.getVisibility());
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only the three immersive bits are compared, whatever else the dialog's window sets.
        assertEquals(immersive, dialog.getWindow().getDecorView().getSystemUiVisibility() & immersive);

        pageLoaded(dialog);
        // Code 1 with an empty message marks the finished load.
        assertEquals("PelriviaMessenger.OnMessage(7|1|)", lastEvent());

        // The text falls one per second: 5 at 0 ms, 1 at 4000 ms, and at 5000 ms the close button
        // replaces it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals("1", countdown.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, closeButton.getVisibility());
        assertEquals(View.INVISIBLE, countdown.getVisibility());

        // A second open while a page shows must keep the same dialog.
        fullScreenWebView.open(8, "https://example.com/other", false);
        idle();
        assertSame(dialog, dialog());

        closeButton.performClick();
        idle();
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, gameDecor.getSystemUiVisibility());
    }

    @Test
    public void nullUrlOpensNothing() {
        fullScreenWebView.open(7, null, false);
        idle();
        assertNull(dialog());
    }

    @Test
    public void closeButtonReportsSecondsAndNextOpenBuildsNewWebView() {
        Dialog dialog = open(7, false);
        WebView first = webView(dialog);
        countdownEnds();

        dialog.findViewById(R.id.pelrivia_web_view_close_btn).performClick();
        idle();

        // Code 3 is the close event, and its trailing number is checked only as digits.
        assertClosedWith(7, 3);
        assertFalse(dialog.isShowing());
        // The closed web view is destroyed, so the next open must build a new one.
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertNotSame(first, webView(open(8, false)));
    }

    @Test
    public void backKeyClosesOnlyAfterCountdown() {
        Dialog dialog = open(7, false);
        // During the countdown the back key is ignored and the dialog stays open.
        pressBack(dialog);
        idle();
        assertTrue(dialog.isShowing());

        countdownEnds();
        pressBack(dialog);
        idle();
        assertClosedWith(7, 3);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pageCommandsCloseWithTheirCodes() {
        // A navigation to ?videoDone is consumed and closes with code 2.
        assertTrue(navigate(open(7, false), "https://example.com/end?videoDone"));
        idle();
        assertClosedWith(7, 2);

        Dialog dialog = open(8, false);
        // With another parameter after it, closePage is not a command and the load goes ahead. The
        // bare ?closePage is consumed and closes with code 3.
        assertFalse(navigate(dialog, "https://example.com/end?closePage&a=1"));
        assertTrue(navigate(dialog, "https://example.com/end?closePage"));
        idle();
        assertClosedWith(8, 3);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void flagClosesWhenCountdownEndsUnlessClosedOrPausedBefore() {
        Dialog dialog = open(7, true);
        // With closeWhenDone true, the page closes by itself with code 3 when the countdown ends.
        countdownEnds();
        assertClosedWith(7, 3);
        assertFalse(dialog.isShowing());

        // Page 8 closes itself before its countdown ends, and page 9 is paused mid-countdown.
        // Running the clock past 5 s afterwards must send nothing for either.
        navigate(open(8, true), "https://example.com/end?closePage");
        open(9, true);
        game.pause();
        UnityPlayer.sentMessages.clear();
        countdownEnds();
        assertEquals(Collections.emptyList(), UnityPlayer.sentMessages);

        game.resume();
        fullScreenWebView.open(10, PAGE, true);
        idle();
        // The reopened page closes on back at once, with no countdown, and the event goes to the
        // new handler 10.
        pressBack(dialog());
        assertClosedWith(10, 3);
    }

    @Test
    public void loadUrlLoadsAnotherPage() {
        Dialog dialog = open(7, false);
        fullScreenWebView.loadURL(SECOND);
        assertEquals(SECOND, shadowOf(webView(dialog)).getLastLoadedUrl());
    }

    @Test
    public void navigationButtonsFollowHistoryAndBackKeyWalksIt() {
        Dialog dialog = open(7, false);
        WebView webView = webView(dialog);
        View back = dialog.findViewById(R.id.pelrivia_web_view_back_page);
        View forward = dialog.findViewById(R.id.pelrivia_web_view_forward_page);
        // With navigation not enabled, the back button is hidden.
        assertEquals(View.INVISIBLE, back.getVisibility());

        // Robolectric keeps no history by itself; these pushes build PAGE then SECOND, with SECOND
        // current.
        shadowOf(webView).pushEntryToHistory(PAGE);
        fullScreenWebView.loadURL(SECOND);
        shadowOf(webView).pushEntryToHistory(SECOND);
        fullScreenWebView.setPageNavigationEnabled(true);
        // Enabling navigation shows the buttons, with their enabled state following the history:
        // back possible, forward not.
        assertEquals(View.VISIBLE, back.getVisibility());
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        back.performClick();
        // Each move is followed by a finished load, as the device would report after goBack or
        // goForward.
        pageLoaded(dialog);
        assertEquals(PAGE, webView.getUrl());
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());

        forward.performClick();
        pageLoaded(dialog);
        assertEquals(SECOND, webView.getUrl());

        countdownEnds();
        // Once the countdown is over, back walks the history while one exists instead of closing.
        // Here it returns to PAGE and the dialog stays open.
        pressBack(dialog);
        assertEquals(PAGE, webView.getUrl());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void scrollZoomAndVisibilitySettings() {
        WebView webView = webView(open(7, false));
        fullScreenWebView.setScrollEnabled(true);
        fullScreenWebView.setZoomEnabled(true);
        assertTrue(webView.isVerticalScrollBarEnabled() && webView.isHorizontalScrollBarEnabled());
        assertTrue(webView.getSettings().supportZoom());

        // Visibility codes map as traced here: 1 gives INVISIBLE, and 2 and 3 both give GONE.
        fullScreenWebView.setVisibility(2);
        assertEquals(View.GONE, webView.getVisibility());
        fullScreenWebView.setVisibility(3);
        assertEquals(View.GONE, webView.getVisibility());
        fullScreenWebView.setVisibility(1);
        assertEquals(View.INVISIBLE, webView.getVisibility());
    }

    @Test
    public void muteLastsWhileThePageShows() {
        Dialog dialog = open(7, false);
        fullScreenWebView.mute();
        assertTrue(musicMuted());
        countdownEnds();
        dialog.findViewById(R.id.pelrivia_web_view_close_btn).performClick();
        // Closing with the button undoes the mute.
        assertFalse(musicMuted());

        open(8, false);
        fullScreenWebView.mute();
        game.pause();
        // Pausing the game also undoes the mute while the page is open.
        assertFalse(musicMuted());
    }

    @Test
    public void pauseHidesDialogAndReopenShowsSamePageToNewHandler() {
        Dialog dialog = open(7, false);
        WebView webView = webView(dialog);
        game.pause();
        idle();
        assertFalse(dialog.isShowing());
        game.resume();

        // Reopening after a pause ignores the new URL. It shows a dialog over the same web view
        // with the close button already visible, and events now go to handler 9.
        fullScreenWebView.open(9, "https://example.com/ignored", false);
        idle();
        Dialog again = dialog();
        assertTrue(again.isShowing());
        assertSame(webView, webView(again));
        assertEquals(View.VISIBLE, again.findViewById(R.id.pelrivia_web_view_close_btn).getVisibility());

        again.findViewById(R.id.pelrivia_web_view_close_btn).performClick();
        assertClosedWith(9, 3);
    }

    @Test
    public void loadErrorReachesTheGame() {
        Dialog dialog = open(7, false);
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // Only the error's description reaches the game, sent with code 0.
        client(dialog).onReceivedError(webView(dialog), request(PAGE), error);
        assertEquals("PelriviaMessenger.OnMessage(7|0|net::ERR_NAME_NOT_RESOLVED)", lastEvent());
    }

    @Test
    public void storeLinkOpensOutsideActivity() {
        Dialog dialog = open(7, false);
        // A market: link is consumed and handed to an outside activity with ACTION_VIEW, while the
        // WebView stays on PAGE.
        assertTrue(navigate(dialog, "market://details?id=com.example"));

        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example", intent.getDataString());
        assertEquals(PAGE, shadowOf(webView(dialog)).getLastLoadedUrl());

        // From here startActivity throws when no activity resolves the intent. The link must still
        // be consumed and the dialog must stay open.
        shadowOf(game.get().getApplication()).checkActivities(true);
        assertTrue(navigate(dialog, "market://details?id=com.example"));
        assertTrue(dialog.isShowing());
    }
}
