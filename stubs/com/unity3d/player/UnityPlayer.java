// Stand-in for the Unity engine's Java player class, which is not rebuilt here: only the members
// this library calls. The host sets currentActivity; UnitySendMessage keeps and prints what would
// reach the game's C# side.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message that reached the game, in order, as "gameObject.method(message)". */
    public static final List<String> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        sentMessages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
