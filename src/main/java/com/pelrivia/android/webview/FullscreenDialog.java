/*
 * Shows a dialog in immersive full screen with the status and navigation bars hidden, and restores
 * the Unity activity's earlier system UI flags when the dialog stops. The flags are applied on
 * show and again on every focus change, and the back key goes to an IBackButtonHandler.
 */
package com.pelrivia.android.webview;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayer;

public class FullscreenDialog extends Dialog {
    IBackButtonHandler backButtonHandler ;

    private int cachedUiOptions ;
    private int eventHandlerId ;

    public FullscreenDialog(@NonNull Context context, int theme ,int eventHandlerId , IBackButtonHandler backButtonHandler) {
        super(context, theme);
        this.eventHandlerId = eventHandlerId ;
        this.backButtonHandler = backButtonHandler ;
    }

    @Override
    public void show() {
        super.show();
        setSystemUiVisibility();
    }

    private void setSystemUiVisibility(){
        View decorView = getWindow().getDecorView();
        // This runs on every focus change as well, so the cache holds the activity's flags from
        // the latest call, which onStop restores.
        cachedUiOptions = UnityPlayer.currentActivity.getWindow().getDecorView().getSystemUiVisibility() ;
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY ;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setSystemUiVisibility();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handed to the handler, and super is skipped for it.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            backButtonHandler.OnBackButtonClicked();
            return false ;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        UnityPlayer.currentActivity.getWindow().getDecorView().setSystemUiVisibility(cachedUiOptions);
    }
}
