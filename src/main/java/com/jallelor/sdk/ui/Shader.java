/*
 * Wraps a GLES20 program built from two raw shader resources and draws a full-screen quad through
 * it. The quad reads texture 0 of a source FBORenderTarget and renders into a destination target
 * or the screen. setProgram compiles and links the program, then swaps it in, deleting the
 * previous one and clearing the location cache; it must run before drawFrame on a thread with a
 * current GL context. Callers fill the five uniform maps through the getters. drawFrame uploads
 * those maps only while uniformsDirty is true, then clears the flag, so callers must set it again
 * after any change.
 */
package com.jallelor.sdk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;

public class Shader {

    /**
     * Caches name-to-location lookups for the current program only, since locations differ between
     * programs.
     */
    private final HashMap<String, Integer> mShaderHandleMap = new HashMap<>();
    private HashMap<String, Float> floatUniforms = new HashMap<>();
    /**
     * Only elements 0 and 1 of each array are uploaded, as a vec2.
     */
    private HashMap<String, Float[]> float2DUniforms = new HashMap<>();
    /**
     * Only elements 0 to 2 of each array are uploaded, as a vec3.
     */
    private HashMap<String, Float[]> float3DUniforms = new HashMap<>();
    /**
     * Each array supplies 16 floats from index 0 to a mat4 uniform, read in column-major order
     * because transpose is false.
     */
    private HashMap<String, float[]> floatMatrixUniforms = new HashMap<>();
    /**
     * Each whole array is uploaded as a float array uniform, with its length as the element count.
     */
    private HashMap<String, float[]> floatBufferUniforms = new HashMap<>();
    private ByteBuffer mFullQuadVertices;
    private int mProgram = 0;
    private int mShaderVertex = 0;
    private int mShaderFragment = 0;
    /**
     * Set to true after editing any uniform map; otherwise drawFrame keeps the values already in
     * the program.
     */
    public boolean uniformsDirty = true;

    public HashMap<String, Float> getFloatUniforms() {
        return this.floatUniforms;
    }

    public HashMap<String, Float[]> getFloat2DUniforms() {
        return this.float2DUniforms;
    }

    public HashMap<String, Float[]> getFloat3DUniforms() {
        return this.float3DUniforms;
    }

    public HashMap<String, float[]> getFloatMatrixUniforms() {
        return this.floatMatrixUniforms;
    }

    public HashMap<String, float[]> getFloatBufferUniforms() {
        return this.floatBufferUniforms;
    }

    public void setProgram(int vertexShader, int fragmentShader, Context context, boolean bindOffscreenTexture, boolean oesExternalTexture) throws Exception {
        // Clip-space corners in triangle-strip order: top-left, bottom-left, top-right,
        // bottom-right.
        byte[] fullQuadCoords = {-1, 1, -1, -1, 1, 1, 1, -1};
        // One byte per coordinate matches the GL_BYTE type used in renderQuad. The position is
        // rewound to 0 so GL reads from the first vertex.
        mFullQuadVertices = ByteBuffer.allocateDirect(8);
        ((Buffer) mFullQuadVertices.put(fullQuadCoords)).position(0);

        String vertexShaderCode = loadRawString(vertexShader, context);
        String fragmentShaderCode = loadRawString(fragmentShader, context);

        // These string replacements are plain text, so any identifier containing tDiffuse or vUv
        // is rewritten too. The header is prepended to the front of the source.
        if (bindOffscreenTexture) {
            fragmentShaderCode = fragmentShaderCode.replace("tDiffuse", "sTexture")
                    .replace("vUv", "vTextureCoord");
            fragmentShaderCode = "#extension GL_OES_EGL_image_external : require\n\n" +
                    "precision mediump float;\n" + fragmentShaderCode;
        }

        // Switches every sampler2D declaration to the external-image sampler type.
        if (oesExternalTexture) {
            fragmentShaderCode = fragmentShaderCode.replace("sampler2D", "samplerExternalOES");
        }

        int shaderVertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int shaderFragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        int program = GLES20.glCreateProgram();
        if (0 != program) {
            GLES20.glAttachShader(program, shaderVertex);
            GLES20.glAttachShader(program, shaderFragment);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (GLES20.GL_TRUE != linkStatus[0]) {
                //Get detailed info
                String info = GLES20.glGetProgramInfoLog(program);
                // The failed program and its shaders are deleted; a program set before stays.
                GLES20.glDeleteShader(shaderVertex);
                GLES20.glDeleteShader(shaderFragment);
                GLES20.glDeleteProgram(program);
                throw new Exception(info);
            }
        }
        // The program set before, if any, is replaced, so it is deleted with its shaders.
        deleteProgram();
        // Ownership of the new handles passes to this object, to be freed by the next
        // deleteProgram.
        mShaderVertex = shaderVertex;
        mShaderFragment = shaderFragment;
        mProgram = program;
        // Cached locations belonged to the old program and would be invalid for the new one.
        mShaderHandleMap.clear();
    }

    private void useProgram() {
        GLES20.glUseProgram(mProgram);
    }

    private void deleteProgram() {
        // GL ignores deletes of handle 0, so this is harmless before any program has been set.
        GLES20.glDeleteShader(mShaderVertex);
        GLES20.glDeleteShader(mShaderFragment);
        GLES20.glDeleteProgram(mProgram);

        mShaderVertex = mShaderFragment = mProgram = 0;
    }

    public int programHandle() {
        return mProgram;
    }

    /**
     * Attributes are checked before uniforms. A name found as neither returns -1 and is not
     * cached, so it is looked up again on every call.
     */
    private int getHandle(String name) {
        if (mShaderHandleMap.containsKey(name)) {
            return mShaderHandleMap.get(name);
        }

        //Might be uniform or attribute
        int handle = GLES20.glGetAttribLocation(mProgram, name);
        if (handle == -1) {
            handle = GLES20.glGetUniformLocation(mProgram, name);
        }
        if (handle != -1) {
            mShaderHandleMap.put(name, handle);
        }
        return handle;
    }

    /**
     * The result is in the same order as names, with -1 for any name not found in the program.
     */
    public int[] getHandles(String... names) {
        int[] handles = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            handles[i] = getHandle(names[i]);
        }
        return handles;
    }

    private int loadShader(int type, String shaderCode) throws Exception {
        int shader = GLES20.glCreateShader(type);
        if (0 != shader) {
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);

            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

            // On a compile failure the driver's info log becomes the exception message, and the
            // shader is deleted first.
            if (0 == compiled[0]) {
                String info = GLES20.glGetShaderInfoLog(shader);
                GLES20.glDeleteShader(shader);
                throw new Exception(info);
            }
        }
        return shader;
    }

    /**
     * Reads the whole resource in 1 KB chunks. toString decodes the bytes with the platform
     * default charset.
     */
    private String loadRawString(int fileId, Context context) throws Exception {

        Resources resources = context.getResources();

        try (InputStream inputStream = resources.openRawResource(fileId)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int i;
            while ((i = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, i);
            }
            return outputStream.toString();
        }
    }

    public void drawFrame(FBORenderTarget src, FBORenderTarget dst, boolean drawToScreen) {
        // The screen path sets the viewport to the source size. The other path leaves viewport
        // setup to bindFBO.
        if (drawToScreen) {
            // draw to screen
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, src.width, src.height);
        } else {
            dst.bindFBO(0);
        }

        this.useProgram();

        if (this.uniformsDirty) {
            for (String k : floatUniforms.keySet()) {
                int handle = getHandle(k);
                GLES20.glUniform1f(handle, floatUniforms.get(k));
            }
            for (String k : float2DUniforms.keySet()) {
                int handle = getHandle(k);
                GLES20.glUniform2f(handle, float2DUniforms.get(k)[0], float2DUniforms.get(k)[1]);
            }
            for (String k : float3DUniforms.keySet()) {
                int handle = getHandle(k);
                GLES20.glUniform3f(handle, float3DUniforms.get(k)[0], float3DUniforms.get(k)[1], float3DUniforms.get(k)[2]);
            }
            for (String k : floatBufferUniforms.keySet()) {
                int handle = getHandle(k);
                // FloatBuffer.wrap gives GL a view of the whole array starting at index 0.
                GLES20.glUniform1fv(handle, floatBufferUniforms.get(k).length, FloatBuffer.wrap(floatBufferUniforms.get(k)));
            }
            for (String k : floatMatrixUniforms.keySet()) {
                int handle = getHandle(k);
                GLES20.glUniformMatrix4fv(handle, 1, false, floatMatrixUniforms.get(k), 0);
            }
            this.uniformsDirty = false;
        }

        // The source texture goes on unit 0, which a sampler uniform reads unless it is set to
        // another unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, src.getTextureId(0));

        // Draw the rect.
        renderQuad(getHandle("aPosition"));

        // Restore the default framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void renderQuad(int aPosition) {
        // Two signed, unnormalized bytes per vertex keep the values -1 and 1 as clip coordinates.
        // Stride 0 means tightly packed.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_BYTE, false, 0, mFullQuadVertices);
        GLES20.glEnableVertexAttribArray(aPosition);
        // Four strip vertices make two triangles covering the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
