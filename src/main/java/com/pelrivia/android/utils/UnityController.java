/*
 * Uses one shared instance to mute or unmute the music stream, through the AudioManager of
 * whatever activity UnityPlayer.currentActivity holds at call time.
 */
package com.pelrivia.android.utils;

import android.content.Context;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

/**
 * Mutes and unmutes the game's sound: the music stream of the Unity activity.
 */
public class UnityController {
    private static final UnityController instance = new UnityController();

    public static UnityController getInstance() {
        return instance;
    }

    public void mute() {
        adjustMusicStream(AudioManager.ADJUST_MUTE);
    }

    public void unmute() {
        adjustMusicStream(AudioManager.ADJUST_UNMUTE);
    }

    private void adjustMusicStream(int direction) {
        // currentActivity must be set before mute or unmute is called.
        AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 shows no volume UI and plays no sound. The mute directions set the stream's mute
        // state rather than stepping its volume.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
    }
}
