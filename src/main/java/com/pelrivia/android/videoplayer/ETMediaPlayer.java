/*
 * Plays a video from a URL into an OpenGL or Vulkan external texture, looping and muted, and
 * reports its progress as integer event codes through Messenger under the listener id. The
 * constructor picks the texture and registers for activity lifecycle callbacks. prepare creates
 * the MediaPlayer and loads it asynchronously, and onPrepared binds it to the texture before
 * sending the prepared event. play and pause toggle on isPlaying, and pausing the Unity activity
 * pauses playback. destroy releases the player and texture and unregisters the callbacks.
 */
package com.pelrivia.android.videoplayer;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.pelrivia.android.Messenger;
import com.pelrivia.android.NativeClass;
import com.pelrivia.android.render.ExternalTexture;
import com.pelrivia.android.render.OpenGLExternalTexture;
import com.pelrivia.android.render.VulkanExternalTexture;
import com.unity3d.player.UnityPlayer;

public class ETMediaPlayer extends NativeClass
        implements MediaPlayer.OnPreparedListener,
        Application.ActivityLifecycleCallbacks {

    private String url ;
    private ExternalTexture externalTexture ;
    private boolean isPlaying ;
    private MediaPlayer mediaPlayer ;
    /**
     * Sent once onPrepared has bound the player, so the listener receives 2.
     */
    private final int MEDIA_PLAYER_PREPARED_EVENT = 2 ;

    /**
     * Sent when building or starting to load the player throws.
     */
    private final int ERROR_EVENT = -1 ;

    public ETMediaPlayer(int listenerId , String url , int graphicType){
        super(listenerId);
        this.url = url;
        // A graphicType of 0 selects OpenGL and 1 selects Vulkan.
        switch (graphicType){
            case 0:
                externalTexture = new OpenGLExternalTexture(listenerId);
                break;
            case 1:
                externalTexture = new VulkanExternalTexture(listenerId);
                break;
        }
        // Registered on every construction and unregistered by destroy.
        UnityPlayer.currentActivity.getApplication().registerActivityLifecycleCallbacks(this);
    }


    /**
     * Reads from the player that prepare creates, so prepare must have run first.
     */
    public int getWidth() {
        return mediaPlayer.getVideoWidth();
    }

    public int getHeight() {
        return mediaPlayer.getVideoHeight();
    }

    public int getTextureId(){
        return externalTexture.GetTextureId() ;
    }

    public void prepare(){
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setDataSource(url);
            // Returns at once; onPrepared is called later, and any exception up to here is
            // reported as ERROR_EVENT instead of being thrown.
            mediaPlayer.prepareAsync();
        }catch (Exception e){
            Messenger.send(getListenerId() , ERROR_EVENT);
        }
    }

    public void play(){
        // A repeated play is a no-op, so start is not issued twice.
        if(isPlaying) return ;
        this.mediaPlayer.start();
        isPlaying = true ;
    }

    public void pause(){
        if(!isPlaying) return ;
        isPlaying = false ;
        this.mediaPlayer.pause();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The texture is bound before the event is sent, so the listener can use the texture as
        // soon as it is told.
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0 , 0);
        externalTexture.BindMediaPlayer(mediaPlayer);
        Messenger.send(getListenerId() , MEDIA_PLAYER_PREPARED_EVENT);
    }

    public void destroy(){
        // Skips the player steps when prepare never ran.
        if(mediaPlayer!=null){
            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null ;
        }
        externalTexture.Destroy();
        UnityPlayer.currentActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Other activities are ignored, and since onActivityResumed is empty, playback stays
        // paused until play is called again.
        if(activity != UnityPlayer.currentActivity) return ;
        if(!isPlaying) return ;
        pause();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
