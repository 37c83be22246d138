/*
 * Shows the front-camera preview through a chain of nine GLES 2 shader passes and draws the last
 * pass onscreen. The view is its own renderer. onSurfaceCreated compiles the passes, and
 * onSurfaceChanged stores the view size and, with camera permission, calls openCameraPreview. That
 * method binds the camera to a SurfaceTexture over an OES texture and, once per GL context, fills
 * the size-dependent uniforms. Each onFrameAvailable bumps a counter and requests a render, and
 * onDrawFrame latches one camera image per counted frame and runs every pass, alternating two FBO
 * render targets; setCamera must come first, and the host must be a CaptureActivity, since the
 * context is cast to it.
 */
package com.jallelor.sdk.presenter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.core.content.ContextCompat;

import com.jallelor.sdk.JalleLor;
import com.jallelor.sdk.JalleLorException;
import com.jallelor.sdk.R;
import com.jallelor.sdk.hardware.DeviceManager;
import com.jallelor.sdk.ui.FBORenderTarget;
import com.jallelor.sdk.ui.OESTexture;
import com.jallelor.sdk.ui.Shader;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraRenderer extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener
{
    /**
     * Two off-screen targets, both sized to the view in openCameraPreview; onDrawFrame hands them
     * to each pass in alternating order.
     */
    private final FBORenderTarget mRenderTarget1 = new FBORenderTarget();
    private final FBORenderTarget mRenderTarget2 = new FBORenderTarget();
    /**
     * External texture the camera writes into; its id backs every SurfaceTexture made in
     * openCameraPreview.
     */
    private final OESTexture mCameraTexture = new OESTexture();

    private SurfaceTexture mSurfaceTexture;
    private FrontCamera mCamera;
    /**
     * Gates onDrawFrame. It is written on the GL thread, in surfaceDestroyed and in onDestroy, and
     * volatile makes a write from one thread visible to the others.
     */
    private volatile boolean surfaceActive;

    /**
     * Frames announced by onFrameAvailable against frames consumed by onDrawFrame, both read and
     * changed only under this object's lock. For example, counter 5 and compare 3 means two
     * pending images, so one draw call runs the chain twice.
     */
    private int updateTexImageCounter = 0;
    private int updateTexImageCompare = 0;

    private int mWidth;
    private int mHeight;
    /**
     * Zero means the size-dependent setup in openCameraPreview has not run for the current GL
     * context; onSurfaceCreated resets both.
     */
    private int mCameraWidth;
    private int mCameraHeight;

    private boolean isFlashing;
    private boolean invert;
    private boolean horizontallyFlipped = false;
    /**
     * Packed ARGB colors; on every frame onDrawFrame splits the chosen pair into 0..1 channel
     * values for pass 7.
     */
    private int flashColor = Color.BLACK;
    private int startingBackgroundColor = Color.BLACK;
    private int startingEdgeColor = Color.WHITE;
    private int lowLightBackgroundColor = Color.WHITE;
    private int lowLightEdgeColor = Color.BLACK;

    private float[] gaussian = {0.027630549f, 0.06628224f, 0.12383153f, 0.18017381f, 0.20416369f, 0.18017381f, 0.12383153f, 0.06628224f, 0.027630549f};

    /**
     * Both arrays are put by reference into pass 8's matrix uniforms, and onDrawFrame overwrites
     * mTransformM in place from the SurfaceTexture each round.
     */
    private float[] mTransformM = new float[16];
    private float[] mOrientationM = new float[16];
    /**
     * mRatio holds camera size over view size; mTexal holds one-texel steps fed to the blur and
     * suppression passes.
     */
    private float[] mRatio = new float[2];
    private float[] mTexal = new float[2];

    private float mAspectFixX = 1f;
    private float mAspectFixY = 1f;
    /**
     * Default and lower bound of the oval offset derived in openCameraPreview.
     */
    private float verticalOffset = 0.15f;

    /**
     * Index order is fixed by onSurfaceCreated, and openCameraPreview and onDrawFrame address
     * passes by index 1 to 8.
     */
    private ArrayList<Shader> shaders = new ArrayList<>();

    //CONSTRUCTORS
    public CameraRenderer(Context context) {
        super(context);
        init();
    }

    public CameraRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    //PUBLIC
    public void startFlashing() { isFlashing = true; }
    /**
     * Flashing only changes which colors onDrawFrame gives pass 7, so a switch shows on the next
     * drawn frame.
     */
    public void stopFlashing() { isFlashing = false; }
    public void setInvert(boolean inverted) {invert = inverted; }
    /**
     * The invert flag later decides in onDrawFrame whether the starting pair or the low-light pair
     * is used.
     */
    public void setStartingColors(JalleLor.JalleLorConfig config) {
        startingBackgroundColor = config.getStartingBackgroundColor();
        startingEdgeColor = config.getStartingEdgeColor();
        lowLightBackgroundColor = config.getLowLightBackgroundColor();
        lowLightEdgeColor = config.getLowLightEdgeColor();
    }
    /**
     * id is a color resource id, resolved once here to a packed color.
     */
    public void setFlashColor(int id) { flashColor = getContext().getResources().getColor(id); }
    /**
     * Must be called before the surface changes: with no camera openCameraPreview returns at once,
     * and the flip only reaches the viewportOffset uniform during the first open in a GL context.
     */
    public void setCamera(FrontCamera camera, boolean horizontallyFlipped) {
        this.mCamera = camera;
        this.horizontallyFlipped = horizontallyFlipped;
    }

    /**
     * GLSurfaceView needs the client version before setRenderer and setRenderMode after it.
     * Keeping the EGL context across pause keeps compiled programs and textures. Render-when-dirty
     * means frames are drawn only after requestRender, which onFrameAvailable and the first open
     * call.
     */
    private void init() {
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * True below API level 21.
     */
    private static boolean lowPerformanceMode() {
        return Build.VERSION.SDK_INT < 21;
    }

    //OVERRIDE
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Synchronized like onDrawFrame, so counting and consuming frames cannot interleave; each
        // call adds one pending image.
        updateTexImageCounter++;
        requestRender();
    }

    /**
     * Stores the view size before opening the camera, because openCameraPreview's ratios and
     * render targets are built from it. Without CAMERA permission it asks the host activity and
     * opens nothing here.
     */
    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            openCameraPreview();
        else
            ((CaptureActivity)getContext()).requestPermissions();
    }

    /**
     * Each call re-initialises the OES texture, makes a fresh SurfaceTexture on it and releases
     * the previous one only after the replacement is registered. If opening the camera throws, the
     * host activity finishes with a failure and nothing more runs.
     */
    public void openCameraPreview() {
        if(mCamera != null) {
            mCameraTexture.init();
            SurfaceTexture oldSurfaceTexture = mSurfaceTexture;
            mSurfaceTexture = new SurfaceTexture(mCameraTexture.getTextureId());
            mSurfaceTexture.setOnFrameAvailableListener(this);
            if(oldSurfaceTexture != null) oldSurfaceTexture.release();
            try{
                mCamera.openCamera(DeviceManager.getInstance().getProfileForCurrentDevice());
            }
            catch (Exception e) {
                e.printStackTrace();
                ((CaptureActivity)getContext()).finish(false, null, null, new JalleLorException(e));
                return;
            }
            // onDestroy and the failure path of onSurfaceCreated both set mCamera to null, so it
            // can be gone by this point.
            if (mCamera == null) return;
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.startPreview();
            // Set here too: a new surface on a kept EGL context gets no onSurfaceCreated.
            surfaceActive = true;
            // The preview is already running even when no size is reported; in that case no
            // geometry or uniforms are set up.
            int[] size = mCamera.getPreviewSize();
            if (size == null) return;
            // Geometry and uniforms are set up only on the first successful open in each GL
            // context. Later surface changes keep that open's camera and view sizes.
            if(mCameraWidth == 0 || mCameraHeight == 0) {
                mCameraWidth = size[0];
                mCameraHeight = size[1];
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Matrix.setRotateM(mOrientationM, 0, mCamera.getOrientationAlpha(1), 0, 0, 1f);
                    // In both branches mRatio is camera size over view size. For example, a
                    // 640x480 preview on a 1080x1920 view gives 640/1080 ≈ 0.593 and 480/1920 =
                    // 0.25; only the rotation angle and texel steps differ.
                    mRatio[1] = 1f * mCameraHeight / mHeight;
                    mRatio[0] = 1f * mCameraWidth / mWidth;
                    // Portrait gives the horizontal passes 1/cameraWidth and the vertical ones
                    // 1/cameraHeight, for example 1/640 and 1/480; the landscape branch swaps
                    // them.
                    mTexal[1] = 1f / mCameraWidth;
                    mTexal[0] = 1f / mCameraHeight;
                } else {
                    Matrix.setRotateM(mOrientationM, 0, mCamera.getOrientationAlpha(2), 0, 0, 1f);
                    mRatio[1] = 1f * mCameraHeight / mHeight;
                    mRatio[0] = 1f * mCameraWidth / mWidth;
                    mTexal[1] = 1f / mCameraHeight;
                    mTexal[0] = 1f / mCameraWidth;
                }
                mRenderTarget1.init(mWidth, mHeight);
                mRenderTarget2.init(mWidth, mHeight);

                Log.d("CameraRenderer", "camera size: " + mCameraWidth + ", " + mCameraHeight + "\n" +
                        "screen size: " + mWidth + ", " + mHeight + "\n" +
                        "ratios: " + mRatio[0] + ", " + mRatio[1]);
                // Both ratios are long side over short side, so orientation drops out. For
                // example, a 1080x1920 view gives 1.778 and a 640x480 preview gives 1.333; the
                // view ratio is larger, so mAspectFixX = 0.75, mAspectFixY = 1 and verticalOffset
                // = 0.25.
                float screenRatio;
                if (mWidth > mHeight)
                    screenRatio = (float) mWidth/mHeight;
                else
                    screenRatio = (float) mHeight/mWidth;
                float cameraRatio;
                if (mCameraWidth>mCameraHeight) {
                    cameraRatio = ((float) mCameraWidth)/mCameraHeight;
                } else {
                    cameraRatio = ((float) mCameraHeight)/mCameraWidth;
                }
                // On an exact float match both scales are 1, and verticalOffset keeps whatever
                // value it already had.
                if(cameraRatio == screenRatio) {

                    mAspectFixX = 1;
                    mAspectFixY = 1;

                } else if(screenRatio > cameraRatio) {

                    mAspectFixX = cameraRatio / screenRatio;
                    mAspectFixY = 1;
                    verticalOffset = 1 - mAspectFixX;
                } else {
                    mAspectFixX = 1;
                    mAspectFixY = screenRatio / cameraRatio;
                    verticalOffset = 1 - mAspectFixY;
                }
                // Floors the offset at 0.15. For example, ratios 1.778 and 1.7 give 1 - 0.956 ≈
                // 0.044, which is raised to 0.15.
                if(verticalOffset<0.15) {
                    verticalOffset = 0.15f;
                }
                ((CaptureActivity) getContext()).setOvalVerticalOffset(verticalOffset);

                // Pass 1 and 2 blur with one-texel steps, and 3 and 5 get threshold 1 with the
                // camera size. Pass 4 gets fixed thresholds 0.15 and 0.10 plus both steps, 6 the
                // aspect scales and offset, and 8 the two matrices.
                shaders.get(1).getFloatUniforms().put("h", mTexal[1]);

                shaders.get(2).getFloatUniforms().put("v", mTexal[0]);

                shaders.get(3).getFloatUniforms().put("threshold", 1f);
                shaders.get(3).getFloat2DUniforms().put("uWindow", new Float[]{((float)mCameraWidth), ((float)mCameraHeight)});

                shaders.get(4).getFloatUniforms().put("upperThreshold", 0.15f);
                shaders.get(4).getFloatUniforms().put("lowerThreshold", 0.10f);
                shaders.get(4).getFloatUniforms().put("texelHeight", mTexal[0]);
                shaders.get(4).getFloatUniforms().put("texelWidth", mTexal[1]);

                shaders.get(5).getFloatUniforms().put("threshold", 1f);
                shaders.get(5).getFloat2DUniforms().put("uWindow", new Float[]{((float)mCameraWidth), ((float)mCameraHeight)});

                shaders.get(6).getFloatUniforms().put("scaleX", mAspectFixX);
                shaders.get(6).getFloatUniforms().put("scaleY", mAspectFixY);
                // A flipped camera gets the negated offset, for example -0.25 instead of 0.25.
                shaders.get(6).getFloatUniforms().put("viewportOffset", horizontallyFlipped ? -verticalOffset : verticalOffset);

                shaders.get(8).getFloatMatrixUniforms().put("uTransformM", mTransformM);
                shaders.get(8).getFloatMatrixUniforms().put("uOrientationM", mOrientationM);

                // Marks every pass's uniforms dirty, then asks for one render.
                for (Shader shader : shaders)
                    shader.uniformsDirty = true;
                requestRender();
            }
        }
    }

    /**
     * Clears surfaceActive before the surface goes away so onDrawFrame stops latching images; this
     * is not synchronized and relies on the field being volatile.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceActive = false;
        super.surfaceDestroyed(holder);
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl10, EGLConfig config) {
        // The pass order here defines the indices used elsewhere. surfaceActive becomes true only
        // if all nine programs load. After a failure, nothing is drawn and the claim ends.
        // A new context replaces the programs, render targets and uniforms of a lost one.
        shaders.clear();
        // A zero size is what makes the next openCameraPreview rebuild its setup in this context.
        mCameraWidth = mCameraHeight = 0;
        try {
            // Passes 0 to 7 share the passthrough vertex shader, and pass 8 uses its own onscreen
            // pair.
            Shader shader = new Shader();
            shader.setProgram(R.raw.jallelor__passthrough_vshader, R.raw.jallelor__luminance, getContext(), true, true);
            shaders.add(shader);

            shader = new Shader();
            shader.setProgram(R.raw.jallelor__passthrough_vshader, R.raw.jallelor__horizontal_blur, getContext(), true, false);
            shaders.add(shader);

            shader = new Shader();
            shader.setProgram(R.raw.jallelor__passthrough_vshader, R.raw.jallelor__vertical_blur, getContext(), true, false);
            shaders.add(shader);

            shader = new Shader();
            shader.setProgram(R.raw.jallelor__passthrough_vshader, R.raw.jallelor__sobel, getContext(), true, false);
            shaders.add(shader);

            shader = new Shader();
            shader.setProgram(R.raw.jallelor__passthrough_vshader, R.raw.jallelor__suppression, getContext(), true, false);
            shaders.add(shader);

            shader = new Shader();
            shader.setProgram(R.raw.jallelor__passthrough_vshader, R.raw.jallelor__inclusion, getContext(), true, false);
            shaders.add(shader);

            shader = new Shader();
            shader.setProgram(R.raw.jallelor__passthrough_vshader, R.raw.jallelor__screen_ratio, getContext(), true, false);
            shaders.add(shader);

            shader = new Shader();
            shader.setProgram(R.raw.jallelor__passthrough_vshader, R.raw.jallelor__flasher, getContext(), true, false);
            shaders.add(shader);

            shader = new Shader();
            shader.setProgram(R.raw.jallelor__onscreen_vshader, R.raw.jallelor__onscreen_fshader, getContext(), false, false);
            shaders.add(shader);

            surfaceActive = true;
        } catch(Exception e) {
            e.printStackTrace();
            // No camera is opened, so openCameraPreview reads none of the missing passes.
            mCamera = null;
            ((CaptureActivity)getContext()).finish(false, null, null, new JalleLorException(e));
        }
    }

    /**
     * Runs once per pending camera image rather than once per call, so a backlog is drawn in full.
     * Each round latches the next image, refreshes mTransformM, sets pass 7's colors and runs the
     * whole chain.
     */
    @Override
    public synchronized void onDrawFrame(GL10 gl10) {
        while (surfaceActive && updateTexImageCompare != updateTexImageCounter) {
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mTransformM);
            updateTexImageCompare++;

            // Pass 7 gets its two colors again on every round; without flashing, invert picks the
            // low-light pair over the starting pair. Each channel becomes 0..1, so white gives (1,
            // 1, 1).
            Shader shader = shaders.get(7);
            if(!isFlashing) {
                if(invert) {
                    shader.getFloat3DUniforms().put("nextRGB", new Float[]{Color.red(lowLightBackgroundColor)/255.0f, Color.green(lowLightBackgroundColor)/255.0f, Color.blue(lowLightBackgroundColor)/255.0f});
                    shader.getFloat3DUniforms().put("lineRGB", new Float[]{Color.red(lowLightEdgeColor)/255.0f, Color.green(lowLightEdgeColor)/255.0f, Color.blue(lowLightEdgeColor)/255.0f});
                } else {
                    shader.getFloat3DUniforms().put("nextRGB", new Float[]{Color.red(startingBackgroundColor)/255.0f, Color.green(startingBackgroundColor)/255.0f, Color.blue(startingBackgroundColor)/255.0f});
                    shader.getFloat3DUniforms().put("lineRGB", new Float[]{Color.red(startingEdgeColor)/255.0f, Color.green(startingEdgeColor)/255.0f, Color.blue(startingEdgeColor)/255.0f});
                }
            }
            else {
                shader.getFloat3DUniforms().put("nextRGB", new Float[]{Color.red(flashColor)/255.0f, Color.green(flashColor)/255.0f, Color.blue(flashColor)/255.0f});
                // During flashing the line color is each flash channel plus 0.6. For example, a
                // flash of (255, 0, 0) gives nextRGB (1, 0, 0) and lineRGB (1.6, 0.6, 0.6).
                shader.getFloat3DUniforms().put("lineRGB", new Float[]{0.6f + Color.red(flashColor)/255.0f, 0.6f + Color.green(flashColor)/255.0f, 0.6f + Color.blue(flashColor)/255.0f});
            }
            shader.uniformsDirty = true;

            // Even-indexed passes get (mRenderTarget2, mRenderTarget1) and odd ones the reverse,
            // so each pass swaps the targets of the one before. The last argument is true where
            // indexOf finds the pass at the final index, pass 8.
            boolean flip = true;
            for (Shader sh : shaders) {
                sh.drawFrame(flip ? mRenderTarget2 : mRenderTarget1, flip ? mRenderTarget1 : mRenderTarget2, shaders.indexOf(sh) == shaders.size() - 1);
                flip = !flip;
            }

        }
    }

    /**
     * Under the lock it stops drawing and zeroes both counters, so a draw waiting for the lock
     * finds nothing to latch. Releasing the SurfaceTexture and stopping the preview happen
     * afterwards, outside the lock.
     */
    public void onDestroy() {
        synchronized (this) {
            surfaceActive = false;
            updateTexImageCounter = 0;
            updateTexImageCompare = 0;
        }
        if (mSurfaceTexture != null) mSurfaceTexture.release();
        if (mCamera != null) mCamera.stopPreview();
        mCamera = null;
    }

    /**
     * Preview width from the last setup, as a float; 0 before the first successful open in the
     * current GL context.
     */
    public float getCameraWidth() {
        return mCameraWidth;
    }

    @Override
    public String toString() {
        return "camera size: " + mCameraWidth + ", " + mCameraHeight + "\n" +
                    "screen size: " + mWidth + ", " + mHeight + "\n" +
                    "ratios: " + mRatio[0] + ", " + mRatio[1] + "\n" +
                    "transform matrix: " + Arrays.toString(mTransformM) + "\n" +
                    "orientation matrix: " + Arrays.toString(mOrientationM) + "\n" +
                    "mAspectFixX: " + mAspectFixX + "\n" +
                    " mAspectFixY: " + mAspectFixY;
    }

    /**
     * Always 480, whatever the device or instance.
     */
    public static int getTargetOptimalPreviewWidth() {
        return 480;
    }


}
