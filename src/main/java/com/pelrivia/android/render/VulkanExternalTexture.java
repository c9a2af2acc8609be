/*
 * Brings up the default EGL display, picks a GLES 2 config that can draw to pbuffers, creates a
 * context and a 1x1 pbuffer surface, and makes them current on the constructing thread. The base
 * class then generates the texture inside that context. Destroy frees the base's objects first,
 * then unbinds the context, destroys the surface and the context, and terminates the display.
 */
package com.pelrivia.android.render;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * Under Vulkan no GL context is current, so this makes its own EGL context, with a 1x1 pbuffer
 * surface, current before making the texture, and tears it down on Destroy.
 */
public class VulkanExternalTexture extends ExternalTexture {
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;

    public VulkanExternalTexture(int listenerId) {
        super(listenerId);
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Major and minor version land in the two slots of one array; neither is read afterwards.
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] configAttributes = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0);
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        int[] surfaceAttributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        // Nothing is drawn to this surface; it exists so that the context can be made current with
        // a surface, and 1x1 keeps it minimal.
        surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttributes, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);
        createTexture();
    }

    @Override
    public void Destroy() {
        // The base runs first so that glDeleteTextures executes while this context is still
        // current; after the unbind below, no GL context would be current.
        super.Destroy();
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
    }
}
