/*
 * Makes the texture inside the constructor, so the object must be built on the thread where
 * Unity's GL context is current.
 */
package com.pelrivia.android.render;

/**
 * External texture made in Unity's own GL context, which is current on the calling thread.
 */
public class OpenGLExternalTexture extends ExternalTexture {
    public OpenGLExternalTexture(int listenerId) {
        super(listenerId);
        createTexture();
    }
}
