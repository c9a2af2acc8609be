/*
 * Generates one GL texture name, binds it as an external OES texture, and wraps it in a
 * SurfaceTexture and a Surface. A MediaPlayer bound here decodes into that Surface, and the game
 * samples the texture through the id GetTextureId returns. createTexture must run on a thread with
 * a current GL context before the other methods; until then the id is 0 and both surfaces are
 * null.
 */
package com.pelrivia.android.render;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.pelrivia.android.NativeClass;

/**
 * A GL_TEXTURE_EXTERNAL_OES texture with a SurfaceTexture and a Surface over it, so that a
 * MediaPlayer's frames go to the texture. Subclasses call createTexture once a GL context is current.
 */
public abstract class ExternalTexture extends NativeClass {
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    protected ExternalTexture(int listenerId) {
        super(listenerId);
    }

    protected void createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        surfaceTexture = new SurfaceTexture(textureId);
        surface = new Surface(surfaceTexture);
    }

    public int GetTextureId() {
        return textureId;
    }

    public void BindMediaPlayer(MediaPlayer mediaPlayer) {
        mediaPlayer.setSurface(surface);
    }

    public void Destroy() {
        surface.release();
        surfaceTexture.release();
        // The texture is deleted last, after both wrappers over it are released, and needs the
        // context that made it to be current.
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }
}
