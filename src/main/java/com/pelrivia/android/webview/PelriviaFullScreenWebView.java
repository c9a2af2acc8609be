/*
 * Holds at most one WebViewDialogFragment and forwards settings and URL loads to it. open creates
 * a fragment only when none exists, and it recreates a paused one under the new handler id. The
 * fragment reports back through onWebViewCreated and onClose, which clears the fragment and
 * destroys the stored WebView so that a later open starts fresh.
 */
package com.pelrivia.android.webview;

import android.webkit.WebView;

public class PelriviaFullScreenWebView implements IFullScreenWebView {
    private WebViewDialogFragment currentDialogFragment ;
    private WebView currentWebView ;
    private int currentHandlerId ;

    public static PelriviaFullScreenWebView Create(){
        return new PelriviaFullScreenWebView();
    }

    /**
     * This and the other forwarding methods need a fragment from open and must not run after
     * onClose.
     */
    public void mute(){
        currentDialogFragment.mute();
    }

    public void setScrollEnabled(boolean v){
        currentDialogFragment.setScrollEnabled(v);
    }

    public void setZoomEnabled(boolean v) {
        currentDialogFragment.setZoomEnabled(v);
    }

    public void setPageNavigationEnabled(boolean v) {
        currentDialogFragment.setPageNavigationEnabled(v);
    }

    public void setVisibility(int visibility){
        currentDialogFragment.setVisibility(visibility);
    }

    public void open(int handlerId , String absUrl , boolean transparent){
        // A fragment that is not paused makes open do nothing and ignore the URL and transparency.
        if(null!=currentDialogFragment){
            if(currentDialogFragment.getStatus() == WebViewDialogFragment.FragmentStatus.PAUSED){
                currentDialogFragment.recreate(handlerId);
                currentHandlerId = handlerId ;
            }
            return ;
        }
        if(absUrl==null)
            return ;

        currentDialogFragment = new WebViewDialogFragment(this , handlerId, absUrl , currentWebView, transparent) ;
        currentHandlerId = handlerId ;
    }

    public void loadURL(String absUrl){
        currentDialogFragment.loadURL(absUrl);
    }

    @Override
    public void onClose() {
        currentDialogFragment = null ;
        if(null == currentWebView) return ;
        currentWebView.destroy();
        currentWebView = null ;
    }

    @Override
    public void onWebViewCreated(WebView webView) {
        currentWebView = webView ;
    }
}
