/*
 * Joins the listener id, the code and the message with "|" and passes the text to Unity for one
 * fixed game object and method. With no message the text ends in a bare separator: listener 5 and
 * code 2 give "5|2|".
 */
package com.pelrivia.android;

import com.unity3d.player.UnityPlayer;

/**
 * Sends events to the game as "listenerId|code|message" to one receiving game object and method.
 * The id and the code hold no separator, so the game splits the string into at most three parts.
 */
public final class Messenger {
    public static final String GAME_OBJECT = "PelriviaMessenger";
    public static final String METHOD = "OnMessage";
    public static final String SEPARATOR = "|";

    public static void send(int listenerId, int code) {
        send(listenerId, code, "");
    }

    public static void send(int listenerId, int code, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, listenerId + SEPARATOR + code + SEPARATOR + message);
    }
}
