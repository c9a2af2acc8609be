/*
 * Callback that FullscreenDialog calls when the back key is pressed.
 */
package com.pelrivia.android.webview;

interface IBackButtonHandler {
    void OnBackButtonClicked();
}
