/*
 * Allocates an off-screen framebuffer whose single RGBA colour texture can be drawn into and later
 * sampled by id. init must run first, on a thread with a current GL context. bindFBO redirects
 * drawing and the viewport to it, and getTextureId hands the texture to the next pass.
 */
package com.jallelor.sdk.ui;

import android.opengl.GLES20;

/**
 * Off-screen render target: a framebuffer with one colour texture of the given size.
 */
public class FBORenderTarget {

    public int width;
    public int height;
    /**
     * One-element arrays because the glGen calls write ids into arrays; the only valid attachment
     * index is 0.
     */
    private final int[] frameBuffer = new int[1];
    private final int[] textures = new int[1];

    public void init(int width, int height) {
        this.width = width;
        this.height = height;

        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Passing null allocates the width by height storage without uploading pixels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textures[0], 0);
        // Restores the default framebuffer, so drawing after init is not redirected until bindFBO
        // is called.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Binds the framebuffer for drawing, with the viewport set to its size.
     */
    public void bindFBO(int attachment) {
        // Any attachment other than 0 throws ArrayIndexOutOfBoundsException.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[attachment]);
        GLES20.glViewport(0, 0, width, height);
    }

    public int getTextureId(int attachment) {
        return textures[attachment];
    }
}
