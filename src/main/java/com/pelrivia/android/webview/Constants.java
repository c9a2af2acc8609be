/*
 * Holds the bundle keys and integer message codes shared by the web view package; codes 0 to 3
 * cover error and page states.
 */
package com.pelrivia.android.webview;

final class Constants {
    public static final String EVENT_HANDLER_ID = "EventHandlerId" ;

    public static final int ON_ERROR_MESSAGE = 0 ;
    public static final int ON_PAGE_LOADED_MESSAGE = 1 ;
    public static final int ON_PAGE_DONE_MESSAGE = 2 ;
    public static final int ON_PAGE_CLOSED_MESSAGE = 3 ;

    public static final String URL_KEY = "url";

}
