/*
 * Shows a full-screen dialog over the Unity activity that hosts a WebView, with a five-second
 * countdown before the close button appears and optional back and forward page buttons. Results go
 * out through Messenger, addressed by an event handler id kept in the fragment arguments. The
 * constructor shows the fragment at once. onCreateView then either builds, configures and loads a
 * new WebView and starts the countdown, or reattaches a WebView it already holds and shows the
 * close button straight away. A session ends when the page navigates to a URL whose query is
 * closePage or videoDone, when the user taps close, or when back is pressed with no history;
 * close() then reports the result code and the seconds shown. Setters called from Unity post their
 * work to the UI thread.
 */
package com.pelrivia.android.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrivia.android.Messenger;
import com.pelrivia.android.R;
import com.pelrivia.android.utils.UnityController;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class WebViewDialogFragment extends DialogFragment implements IBackButtonHandler {

    /**
     * WORKING is set by the constructor, PAUSED by onPause, RECREATED by recreate() and CLOSED by
     * close(). onPause reads it so that release runs only once per pause and never after a close.
     */
    public enum FragmentStatus {
        WORKING,
        PAUSED,
        RECREATED,
        CLOSED

    }

    private final String WEB_VIEW_TAG = "WebViewDialogFragment";
    private IFullScreenWebView callback;
    private WebView webView;
    private ImageButton pageBackButton;
    private ImageButton pageForwardButton;
    private TextView countDownText;
    public static final int TIME_STEP_INTERVAL = 1000;
    /**
     * Total countdown length; with the one-second tick above it shows five ticks before onFinish.
     */
    public static final int TIMER_IN_MILLIS = 5000;
    private ImageView countDownBackground;
    private ImageButton closeButton;
    private boolean isTimerWorking;
    private CountDownTimer countDownTimer;
    /**
     * Result code that close() sends. It starts as the page-closed code, and only pageDone()
     * switches it to the done code.
     */
    private int webViewResult;
    private boolean isPageNavigationEnabled;
    private boolean shouldCloseWhenDone;
    private FragmentStatus status;
    /**
     * Start of the current showing. webViewLiveTime adds up whole seconds across showings: shown
     * at 100, paused at 130 adds 30; recreated at 200 and closed at 215 adds 15, so close() sends
     * "45".
     */
    private long startTimeInSeconds;
    private long webViewLiveTime;

    /**
     * A null webView makes onCreateView build and load one and run the countdown. A non-null one
     * is only reattached. UnityPlayer.currentActivity must be set, because the constructor calls
     * show().
     */
    public WebViewDialogFragment(IFullScreenWebView callback, final int eventHandlerId, String url, WebView webView,
                                 boolean shouldCloseWhenDone) {
        this.callback = callback;
        this.webView = webView;
        Bundle bundle = new Bundle();
        bundle.putInt(Constants.EVENT_HANDLER_ID, eventHandlerId);
        bundle.putString(Constants.URL_KEY, url);
        setArguments(bundle);
        webViewResult = Constants.ON_PAGE_CLOSED_MESSAGE;
        isPageNavigationEnabled = false;
        this.shouldCloseWhenDone = shouldCloseWhenDone;
        status = FragmentStatus.WORKING;
        startTimeInSeconds = getTimeInSeconds();
        webViewLiveTime = 0;
        show(UnityPlayer.currentActivity.getFragmentManager().beginTransaction(), WEB_VIEW_TAG);
    }

    public FragmentStatus getStatus() {
        return status;
    }

    private long getTimeInSeconds() {
        // Integer division drops the milliseconds, so spans are counted in whole seconds and a
        // short showing may add 0.
        return Calendar.getInstance().getTimeInMillis() / 1000L;
    }

    private int getEventHandlerId() {
        return getArguments().getInt(Constants.EVENT_HANDLER_ID);
    }

    /**
     * Kept in the arguments so that getEventHandlerId() and every later message use the new id.
     */
    public void updateEventHandlerId(final int eventHandlerId) {
        getArguments().putInt(Constants.EVENT_HANDLER_ID, eventHandlerId);
    }

    /**
     * Shows this same instance again after a pause. webView is still set, so onCreateView takes
     * the reattach branch with no countdown. RECREATED differs from PAUSED, so the next onPause
     * releases again.
     */
    public void recreate(final int eventHandlerId) {
        updateEventHandlerId(eventHandlerId);
        status = FragmentStatus.RECREATED;
        startTimeInSeconds = getTimeInSeconds();
        show(UnityPlayer.currentActivity.getFragmentManager().beginTransaction(), WEB_VIEW_TAG);
    }

    public void mute() {
        UnityController.getInstance().mute();
    }

    public void setScrollEnabled(final boolean isEnabled) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setVerticalScrollBarEnabled(isEnabled);
                webView.setHorizontalScrollBarEnabled(isEnabled);
            }
        });
    }

    public void setZoomEnabled(final boolean isEnabled) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebSettings ws = webView.getSettings();
                ws.setBuiltInZoomControls(isEnabled);
                ws.setSupportZoom(isEnabled);
            }
        });
    }

    /**
     * The flag is written on the caller's thread and read inside the runnable. The buttons exist
     * only after onCreateView has run.
     */
    public void setPageNavigationEnabled(boolean isPageNavigationEnabled) {
        this.isPageNavigationEnabled = isPageNavigationEnabled;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int visibilityState = WebViewDialogFragment.this.isPageNavigationEnabled ? View.VISIBLE : View.INVISIBLE;
                pageBackButton.setVisibility(visibilityState);
                pageForwardButton.setVisibility(visibilityState);
                checkPageButtons();
            }
        });
    }

    public void loadURL(final String url) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    public void close() {
        status = FragmentStatus.CLOSED;
        // Adds the span since the latest start to the total that is then sent as the message
        // payload.
        webViewLiveTime += getTimeInSeconds() - startTimeInSeconds;
        Messenger.send(getEventHandlerId(), webViewResult, String.valueOf(webViewLiveTime));
        callback.onClose();
        release();
    }

    @Override
    public void onPause() {
        // release() dismisses the dialog, and dismissing pauses the fragment. This check keeps
        // that pause from adding time a second time or releasing again after close().
        if (status != FragmentStatus.CLOSED) {
            if (status != FragmentStatus.PAUSED) {
                status = FragmentStatus.PAUSED;
                webViewLiveTime += getTimeInSeconds() - startTimeInSeconds;
                // release() ends the countdown, unmutes and dismisses but sends no message. The
                // host sees the pause only through getStatus().
                release();
            }
        }
        super.onPause();
    }

    private void release() {
        // A countdown cut short doesn't close later; recreate() shows the close button at once.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        isTimerWorking = false;
        UnityController.getInstance().unmute();
        // The state-loss variant lets the dismiss go through even when it happens during onPause,
        // after state may already be saved.
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(R.style.FullScreenWebViewPelriviaTheme, getEventHandlerId());
    }

    private FullscreenDialog createDialog(final int themeId, final int eventHandlerId) {
        return new FullscreenDialog(getActivity(), themeId, eventHandlerId, this);
    }

    @Override
    public void OnBackButtonClicked() {
        // Back goes through page history first. With no history it closes, but only once the
        // countdown has ended; during the countdown the key does nothing.
        if (webView.canGoBack()) {
            onPageBack();
            // Re-evaluates the buttons at once; pageFinished() checks again when the previous page
            // has loaded.
            checkPageButtons();
        } else {
            if (!isTimerWorking) {
                close();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Detaches the WebView from the dismissed layout so the reattach branch of
                // onCreateView can add it to a new one.
                if (webView.getParent() != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is built in onCreateDialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenWebViewPelriviaTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // The framework will not dismiss the dialog on outside touches or cancel; ending a session
        // runs through close() or release().
        this.setCancelable(false);
        View view = inflater.inflate(R.layout.web_view_layout, container, false);

        countDownBackground = view.findViewById(R.id.pelrivia_web_view_countdown_background);
        countDownBackground.setAlpha(0.5f);
        countDownText = view.findViewById(R.id.pelrivia_webview_countdown_text);

        initButtons(view);

        if (webView == null) {
            webView = new WebView(UnityPlayer.currentActivity);
            // The callback receives the new WebView before it is configured and loaded.
            callback.onWebViewCreated(webView);
            RelativeLayout layout = view.findViewById(R.id.pelrivia_layout);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Index 0 puts the WebView below the buttons and countdown views that the layout
            // already holds.
            layout.addView(webView, 0);
            webView.setLayoutParams(params);

            webView.setWebViewClient(getWebViewClient());

            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);

            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);

            // Passing true also removes disk cache files, so the first load fetches fresh
            // resources.
            webView.clearCache(true);

            WebSettings ws = webView.getSettings();
            ws.setSupportMultipleWindows(false);
            ws.setAllowContentAccess(false);
            ws.setAllowFileAccess(false);
            ws.setAllowFileAccessFromFileURLs(false);
            ws.setAllowUniversalAccessFromFileURLs(false);
            ws.setLoadWithOverviewMode(true);
            ws.setDatabaseEnabled(false);
            ws.setUseWideViewPort(true);
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setMediaPlaybackRequiresUserGesture(false);
            ws.setBuiltInZoomControls(false);
            ws.setSupportZoom(false);
            ws.setDisplayZoomControls(false);
            // Mixed content mode exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

            // loadURL posts to the UI thread, so the load starts after onCreateView returns.
            loadURL(getArguments().getString(Constants.URL_KEY));

            setTouchListener();

            setupCountDownTimer();
        } else {
            // A view can have only one parent; adding it while it is still attached elsewhere
            // throws IllegalStateException.
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }

            RelativeLayout layout = view.findViewById(R.id.pelrivia_layout);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layout.addView(webView, 0);
            webView.setLayoutParams(params);

            // A reattached page skips the countdown and shows the close button at once.
            hideCountdownTimer();
        }

        return view;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setTouchListener() {
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the status and navigation bars again on every touch. Returning false
                // leaves the touch to the WebView as usual.
                webView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                return false;
            }
        });
    }

    private WebViewClient getWebViewClient() {
        return new WebViewClient() {
            // This overload is only called on API 23 and later, so older devices send no error
            // message from it.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                onError(error.getDescription().toString());
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                boolean retVal = customShouldOverrideUrlLoading(view, request.getUrl().toString());
                // A true result from the custom check means the URL is handled here; otherwise the
                // default client decides.
                return !retVal ? super.shouldOverrideUrlLoading(view, request) : retVal;
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean retVal = customShouldOverrideUrlLoading(view, url);
                return !retVal ? super.shouldOverrideUrlLoading(view, url) : retVal;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageFinished();
            }

            // The page signals commands through the query part of the URL; market links open externally.
            protected boolean customShouldOverrideUrlLoading(WebView view, String url) {
                String[] split = url.split("\\?");
                if (split.length > 1) {
                    switch (split[1]) {
                        case "closePage":
                            pageClose();
                            return true;
                        case "videoDone":
                            pageDone();
                            return true;
                        default:
                            break;
                    }
                }

                // Market links go to the system with ACTION_VIEW. Returning true stops the WebView
                // from loading them itself.
                if (url.startsWith("market://")) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // No app on the device handles the link; the page stays as it is.
                    }
                    return true;
                }

                // Ordinary URLs go back to the default handling.
                return false;
            }
        };
    }

    /**
     * All three buttons start hidden. Close appears when the countdown ends or on reattach, and
     * the page buttons appear through setPageNavigationEnabled.
     */
    private void initButtons(View view) {
        closeButton = view.findViewById(R.id.pelrivia_web_view_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        closeButton.setVisibility(View.INVISIBLE);

        pageBackButton = view.findViewById(R.id.pelrivia_web_view_back_page);
        pageBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPageBack();
            }
        });
        pageBackButton.setVisibility(View.INVISIBLE);

        pageForwardButton = view.findViewById(R.id.pelrivia_web_view_forward_page);
        pageForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPageFront();
            }
        });
        pageForwardButton.setVisibility(View.INVISIBLE);
    }

    private void onPageBack() {
        // The tapped button stays disabled until checkPageButtons reads the new history, which
        // blocks repeated taps during navigation.
        setButtonEnabled(pageBackButton, false);
        webView.goBack();
    }

    private void onPageFront() {
        setButtonEnabled(pageForwardButton, false);
        webView.goForward();
    }

    private void checkPageButtons() {
        // With navigation off the buttons are hidden, so their enabled state is left as it is.
        if (!isPageNavigationEnabled) {
            return;
        }
        setButtonEnabled(pageBackButton, webView.canGoBack());
        setButtonEnabled(pageForwardButton, webView.canGoForward());
    }

    private void setButtonEnabled(ImageButton imageButton, boolean isEnabled) {
        imageButton.setEnabled(isEnabled);
        // A disabled button is drawn half transparent.
        imageButton.setAlpha(isEnabled ? 1.0f : 0.5f);
    }

    public void setVisibility(final int visibility) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unity passes 0 for visible, 1 for invisible and 2 for gone; any other value
                // changes nothing.
                switch (visibility) {
                    case 0:
                        webView.setVisibility(View.VISIBLE);

                        return;

                    case 1:
                        webView.setVisibility(View.INVISIBLE);
                        return;

                    case 2:
                        webView.setVisibility(View.GONE);
                        return;
                    default:
                }
            }
        });
    }

    public void onError(String errorMessage) {
        Messenger.send(getEventHandlerId(), Constants.ON_ERROR_MESSAGE, errorMessage);
    }

    public void pageFinished() {
        Messenger.send(getEventHandlerId(), Constants.ON_PAGE_LOADED_MESSAGE);
        checkPageButtons();
    }

    public void pageDone() {
        // The result code must be set before close(), which sends it.
        webViewResult = Constants.ON_PAGE_DONE_MESSAGE;
        close();
    }

    public void pageClose() {
        close();
    }

    private void hideCountdownTimer() {
        countDownText.setVisibility(View.INVISIBLE);
        countDownBackground.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    private void setupCountDownTimer() {
        isTimerWorking = true;
        // The timer is started on creation and is cancelled only by release().
        countDownTimer = new CountDownTimer(TIMER_IN_MILLIS, TIME_STEP_INTERVAL) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (countDownText != null) {
                    // Rounds the seconds left up: 4999 ms shows 4 + 1 = 5 and 3990 ms shows 4, so
                    // the display counts 5 down to 1.
                    countDownText.setText(String.valueOf(millisUntilFinished / TIME_STEP_INTERVAL + 1));
                }
            }

            @Override
            public void onFinish() {
                // Clearing the flag lets the back key close the dialog. With shouldCloseWhenDone
                // false, the dialog stays open until the user or the page closes it.
                isTimerWorking = false;
                hideCountdownTimer();
                if (shouldCloseWhenDone) {
                    close();
                }
            }
        }.start();
    }

}
