/*
 * Encodes NV21 camera frames to AVC video with MediaCodec on a background thread and reports
 * results through EncoderListener. configure must set the frame size before start runs. start
 * picks the first AVC encoder, falls back to the second if configure or start fails and there is
 * one, then loops over output buffers until end of stream or until cancelEncodingRunning is
 * called. encodeFrame, called from another thread, converts each frame to the codec's color format
 * and queues it. finish queues an empty end-of-stream input, and cancel does the same but keeps
 * onFinishedEncoding from being posted. Every listener call is posted to the Handler of the thread
 * that built the Encoder.
 */
package com.jallelor.sdk.hardware;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;

import com.jallelor.sdk.utils.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Encoder {

    private static final String TAG = Encoder.class.getSimpleName();

    private static final boolean VERBOSE = false;

    /**
     * This is the output wait per loop pass, 10,000 µs or 10 ms. It also bounds how long a cleared
     * runEncoderThread takes to be noticed while no output arrives.
     */
    private static final int TIMEOUT_USEC = 10000;

    private MediaCodec encoder;
    /**
     * It is built with no Looper argument, so it binds to the constructing thread's Looper. That
     * thread must have one, and all listener callbacks run there.
     */
    private final Handler handler = new Handler();
    private EncoderListener listener;

    /**
     * start sets this on the encoder thread and encodeFrame reads it to choose the conversion. A
     * value of -1 means the codec offered none of the three supported layouts.
     */
    private int colorFormat;
    
    /**
     * Stays at -1 until the first presentation time is asked for. It then holds that first time,
     * and nothing in this class resets it.
     */
    private long startPresentationTimeUs = -1;

    private int width;
    private int height;

    /**
     * Read by the encoder thread and written from other threads, hence volatile. runEncoderThread
     * keeps the output loop going, and isCanceling blocks onFinishedEncoding after cancel.
     */
    private volatile boolean runEncoderThread;
    private volatile boolean isCanceling;

    /**
     * Bits per second for KEY_BIT_RATE, about 2 Mbit/s.
     */
    private static final int BITRATE = 2048000;
    
    /**
     * encodeFrame sets this once a frame is queued, and only after that does end of stream post
     * onFinishedEncoding.
     */
    private volatile boolean hasStartedEncoding;

    public void configure(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Only clears the loop flag. The encoder thread notices it on its next pass, at most one
     * output wait later, leaves the loop and runs cleanUp.
     */
    public void cancelEncodingRunning() {
        this.runEncoderThread = false;
    }

    /**
     * NV21 is a 4:2:0 YCbCr, For 1 NV21 pixel: YYYYYYYY VUVU
     * YUV 4:2:0 planar image, with 8 bit Y samples, followed by separate u and v planes with 8 bit samples that each subsample width and height by a factor of 2
     * 
     * Planar color format:
     * <ul>
     * <li>{@link MediaCodecInfo.CodecCapabilities#COLOR_FormatYUV420Planar}: I420 (commonly referred to as YUV420p): Y, U, V</li>
     * </ul>
     * Semi-planar color formats:
     * <ul>
     * <li>{@link MediaCodecInfo.CodecCapabilities#COLOR_FormatYUV420SemiPlanar}: NV12: Y, U and V are interleaved as UV</li>
     * <li>{@link MediaCodecInfo.CodecCapabilities#COLOR_TI_FormatYUV420PackedSemiPlanar}: NV12 with padding</li>
     * </ul>
     * 
     * @param nv21Bytes NV21 frame
     * @param width The frame width
     * @param height The frame height
     * @return Returns the NV21 converted to YUV420 planar
     */
    private static byte[] nv21toPlanar(byte[] nv21Bytes, int width, int height) {

        // Get the Y and UV lengths
        final int numberOfPixels = width * height;
        // Uses integer division. A 4x2 frame has 8 Y bytes and 2 chroma pairs, so the output is 12
        // bytes with U at 8..9 and V at 10..11. A 3x3 frame gives uvCount 2 and a 13-byte output.
        final int uvCount = numberOfPixels / 4;
        
        // Create the planar YUV array
        final byte[] planarYUV = new byte[(int) (1.5*numberOfPixels)];
        
        // Copy the Y bytes over
        System.arraycopy(nv21Bytes, 0, planarYUV, 0, numberOfPixels);
        
        for (int i=0; i<uvCount; i++) {
            
            // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
            //    meaning for every 4 Y pixels there are 1 V and 1 U.  Note the sampling is every other
            //    pixel AND every other scanline.
            final byte v = nv21Bytes[numberOfPixels+(2*i)];
            final byte u = nv21Bytes[numberOfPixels+(2*i)+1];
            
            // Store the U bytes at position x, and the V bytes at position x+uvCount
            planarYUV[numberOfPixels+uvCount+i] = v;
            // With input chroma V0 U0 V1 U1, the loop writes U0 U1 and then V0 V1 after the Y
            // plane.
            planarYUV[numberOfPixels+i] = u;
        }
        
        return planarYUV;
    }

    /**
     * Builds the same 1.5-bytes-per-pixel size as nv21toPlanar but keeps chroma interleaved, only
     * swapping each pair. V0 U0 V1 U1 becomes U0 V0 U1 V1, the UV order the two semi-planar
     * formats take.
     */
    private static byte[] nv21ToSemiPlanar(byte[] nv21Bytes, int width, int height) {

        final int numberOfPixels = width * height;
        final int uvCount = numberOfPixels / 4;

        final byte[] interleavedYUV = new byte[(int) (1.5*numberOfPixels)];

        System.arraycopy(nv21Bytes, 0, interleavedYUV, 0, numberOfPixels);

        for (int i=0; i<uvCount; i++) {
            final byte v = nv21Bytes[numberOfPixels+(2*i)];
            final byte u = nv21Bytes[numberOfPixels+(2*i)+1];

            interleavedYUV[numberOfPixels + (2*i)] = u;
            interleavedYUV[numberOfPixels + (2*i)+1] = v;
        }

        return interleavedYUV;
    }

    /**
     * Collects every encoder that declares video/avc, in MediaCodecList order, so that order
     * decides which codec start tries first and second. The list is empty when no such encoder
     * exists.
     */
    private static ArrayList<MediaCodecInfo> getOptimalAVCCodecInfo() {
        final ArrayList<MediaCodecInfo> result = new ArrayList<>();

        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                final String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equals("video/avc")) {
                        Log.e(TAG, "CODEC: " + codecInfo.getName());
                        result.add(codecInfo);
                    }
                }
            }
        }

        return result;
    }


    /**
     * Returns the first entry in the codec's own color format list that is one of the three
     * layouts encodeFrame can convert to, or -1 when none is offered.
     */
    private static int getOptimalColorFormat(final MediaCodecInfo codecInfo) {
        final int result = -1;
        final MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType("video/avc");
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            final int colorFormat = capabilities.colorFormats[i];
            switch (colorFormat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                    return colorFormat;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Runs all codec setup and the output loop on a new thread and returns at once. onReady
     * arrives through the handler only once a codec has started.
     */
    public void start() {
        // Set before the thread starts, so a cancelEncodingRunning during the codec setup ends
        // the loop at once.
        runEncoderThread = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                
                final ArrayList<MediaCodecInfo> optimalCodecs = getOptimalAVCCodecInfo();
                // Frames passed to encodeFrame while this setup runs are dropped, because encoder
                // is still null.
                colorFormat = getOptimalColorFormat(optimalCodecs.get(0));
                
                Log.d(TAG, "-------------------------------------");
                Log.d(TAG, "AUTO-DETECTED ENCODER SETTINGS");
                Log.d(TAG, "Encoder: " + optimalCodecs.get(0).getName());
                Log.d(TAG, "Color format: 0x" + Integer.toHexString(colorFormat));
                Log.d(TAG, "-------------------------------------");
                
                // Create and configure the encoder
                try {
                    encoder = MediaCodec.createByCodecName(optimalCodecs.get(0).getName());
                } catch (final Exception e) {
                    handleError(e);
                    return;
                }
                
                // Uses the size stored by configure, so configure must be called first.
                // KEY_FRAME_RATE asks for 5 frames per second, and KEY_I_FRAME_INTERVAL is in
                // seconds, so a sync frame is requested every 60 seconds.
                final MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
                videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
                videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 5);
                videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 60);
                
                try {
                    encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    encoder.start();
                } catch (final Exception e) {
                    // With no second codec to fall back to, this is the error.
                    if (optimalCodecs.size() < 2) {
                        handleError(e);
                        return;
                    }
                    // The first codec was created but failed to configure or start. It is released
                    // before the second one is created in its place.
                    encoder.release();

                    // Re-try with a software encoder
                    colorFormat = getOptimalColorFormat(optimalCodecs.get(1));
                    
                    Log.d(TAG, "-------------------------------------");
                    Log.d(TAG, "FALLING BACK TO SOFTWARE ENCODER");
                    Log.d(TAG, "Encoder: " + optimalCodecs.get(1).getName());
                    Log.d(TAG, "Color format: 0x" + Integer.toHexString(colorFormat));
                    Log.d(TAG, "-------------------------------------");
                    
                    // The second codec may offer a different layout, so the format entry is
                    // updated along with colorFormat, which also changes the conversion
                    // encodeFrame applies.
                    videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                    
                    try {
                        encoder = MediaCodec.createByCodecName(optimalCodecs.get(1).getName());
                        encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        encoder.start();
                    } catch (final Exception e2) {
                        handleError(e2);
                        return;
                    }
                }

                // Posted only after a codec has started, so the listener can begin calling
                // encodeFrame from onReady.
                handler.post(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onReady(Encoder.this);
                        }
                    }
                });
                
                ByteBuffer[] outputBuffers;

                try {
                    // Fetched once and fetched again only on INFO_OUTPUT_BUFFERS_CHANGED, because
                    // the indices from dequeueOutputBuffer point into this array.
                    outputBuffers = encoder.getOutputBuffers();
                } catch (final IllegalStateException e) {
                    // getOutputBuffers threw an exception, no point continuing
                    handleError(e);
                    return;
                }
                
                final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                // Repeatedly process buffers
                while (runEncoderThread) {

                    final int encoderStatus;
                    try {
                        // Returns a buffer index of 0 or more, or one of the negative INFO_ codes.
                        // A full TIMEOUT_USEC with no output gives INFO_TRY_AGAIN_LATER, and the
                        // loop then checks runEncoderThread again.
                        encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                    } catch (final IllegalStateException e) {
                        handleError(e);
                        cleanUp();
                        return;
                    }                                          

                    if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet (nothing needs to be done if there is no available output)
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // not expected for an encoder
                        final MediaFormat newFormat = encoder.getOutputFormat();
                        Log.e(TAG, "MediaCodec: Output format changed (unexpected!): " + newFormat);
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // not expected for an encoder
                        Log.e(TAG, "MediaCodec: Output buffers changed (unexpected!)");
                        outputBuffers = encoder.getOutputBuffers();
                    }

                    if (encoderStatus >= 0) {
                        
                        // Position and limit come from bufferInfo, so get copies exactly the
                        // encoded bytes. For example, offset 0 and size 4,000 copies bytes 0 to
                        // 3,999.
                        final ByteBuffer outputBuffer = outputBuffers[encoderStatus];
                        ((Buffer) outputBuffer).position(bufferInfo.offset);
                        ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                        
                        final int sampleSize = bufferInfo.size;
                        
                        // Each buffer gets a new array because the buffer goes back to the codec
                        // below, while the posted callback runs later and needs its own copy.
                        final byte[] data = new byte[sampleSize];
                        
                        outputBuffer.get(data);
                        ((Buffer) outputBuffer).position(bufferInfo.offset);

                        // Empty outputs are released but not reported.
                        if (sampleSize > 0) {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (listener != null) {
                                        listener.onFrameEncoded(Encoder.this, data);
                                    }
                                }
                            });
                        }

                        // Hands the buffer back to the codec for reuse. false means nothing is
                        // rendered, since no output surface was configured.
                        encoder.releaseOutputBuffer(encoderStatus, false);
                    }
                    
                    // The loop ends on end of stream in every case. onFinishedEncoding is posted
                    // only if a frame was queued and cancel did not end the stream.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {

                        Log.v(TAG, "MediaCodec: End of stream!");

                        if (hasStartedEncoding && !isCanceling) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onFinishedEncoding(Encoder.this);
                                    }
                                }
                            });

                            hasStartedEncoding = false;
                            runEncoderThread = false;
                        }

                        break;
                    }
                }

                // Reached after end of stream or after runEncoderThread is cleared, and stops and
                // releases the codec on this thread.
                cleanUp();
            }
        }).start();
    }

    /**
     * Also resets isCanceling so a later run reports its finish again. A failing stop is only
     * printed so release still runs. Setting encoder to null makes encodeFrame and finish skip
     * from then on.
     */
    private void cleanUp() {
        isCanceling = false;
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            encoder.release();
            encoder = null;
            Log.v(TAG, "--- Encoder has been shut down and released ---");
        }
    }

    public void setListener(EncoderListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the caller's thread, not the encoder thread. It expects an NV21 frame of the
     * configured size, and the converted copy is 1.5 bytes per pixel.
     */
    public void encodeFrame(byte[] frame) {
        
        if (this.encoder == null) {
            Log.e(TAG, "Encoder is null! Cannot encode frame -- skipping!");
            return;
        }

        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                frame = nv21toPlanar(frame, this.width, this.height);
                break;

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                frame = nv21ToSemiPlanar(frame, this.width, this.height);
                break;

            default:
                Log.w(TAG, "This color format is not yet supported, passing the NV21 frame directly to the encoder and hoping for the best!");
        }

        try {
            final ByteBuffer[] inputBuffers = this.encoder.getInputBuffers();

            // A timeout of -1 waits with no limit, so this call blocks until the codec frees an
            // input buffer.
            final int inputBufferIndex = this.encoder.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                ((Buffer) inputBuffer).clear();

                inputBuffer.put(frame);

                // Set before queueing, so any end of stream after this point reports
                // onFinishedEncoding.
                hasStartedEncoding = true;
                // Queues the whole converted frame from offset 0, stamped in microseconds since
                // the first stamped frame.
                encoder.queueInputBuffer(inputBufferIndex, 0, frame.length, getPresentationTimeUs(), 0);
            }

        } catch (final IllegalStateException e) {
            handleError(e);
        }
    }

    /**
     * Can run on the encoder thread or on the encodeFrame caller's thread. It releases the codec
     * first and then posts onError, so the listener sees an encoder that is already shut down.
     */
    private void handleError(final Exception e) {
        e.printStackTrace();
        Log.e(TAG, "Encoder error: " + e.getLocalizedMessage());
        for (final StackTraceElement ste : e.getStackTrace()) {
            Log.e(TAG, "Encoder error: " + ste.toString());
        }
        cleanUp();
        this.handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onError(Encoder.this, e);
                }
            }
        });
    }

    /**
     * Marks the stop as a cancel before sending end of stream. The loop still ends and cleans up,
     * but posts no onFinishedEncoding.
     */
    public void cancel() {
        isCanceling = true;
        finish();
    }

    /**
     * Queues an empty input flagged as end of stream, and the encoder thread ends when that flag
     * comes out. It blocks until an input buffer is free and does nothing once encoder is null.
     */
    public void finish() {
        Log.d(TAG, "Encoder finish has been called");
        if (this.encoder != null) {
            try {
                Log.d(TAG, "Encoder finish sending end of stream");
                final int inputBufferIndex = this.encoder.dequeueInputBuffer(-1);
                this.encoder.queueInputBuffer(inputBufferIndex, 0, 0, getPresentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                Log.d(TAG, "Encoder finish sent end of stream");
            } catch (final IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives microseconds relative to the first call. If the first call sees nanoTime
     * 5,000,000,000, it stores 5,000,000 and returns 0, and a call 200 ms later returns 200,000.
     */
    private long getPresentationTimeUs() {
        long presentationTimeUs = System.nanoTime() / 1000;
        if (startPresentationTimeUs == -1) {
            startPresentationTimeUs = presentationTimeUs;
        }
        return presentationTimeUs - startPresentationTimeUs;
    }

    /**
     * onReady follows a successful codec start. onFrameEncoded comes once per non-empty output and
     * onFinishedEncoding at an end of stream not caused by cancel. onError follows cleanUp on a
     * failure.
     */
    public interface EncoderListener {
        void onReady(Encoder encoder);
        void onFrameEncoded(Encoder encoder, byte[] data);
        void onFinishedEncoding(Encoder encoder);
        void onError(Encoder encoder, Exception e);
    }
}
