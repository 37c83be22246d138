/*
 * Creates one external OES texture with linear filtering and edge clamping, and exposes its id.
 * init must run on a thread with a current GL context before getTextureId returns a usable id.
 */
package com.jallelor.sdk.ui;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * External (OES) texture that the camera's SurfaceTexture streams into.
 */
public class OESTexture {

    private int textureId;

    public void init() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // No glTexImage2D follows: an external texture's content comes from its image stream, and
        // clamping to edge is the only wrap mode external textures accept.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public int getTextureId() {
        return textureId;
    }
}
