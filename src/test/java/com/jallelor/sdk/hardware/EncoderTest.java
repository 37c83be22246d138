/*
 * Checks two failure paths of Encoder under Robolectric, where a shadow codec list holding one AVC
 * encoder stands in for the device. installEncoder registers that encoder with a hook that runs
 * inside the codec's configure call, then sets the Encoder to 640x480. Each test then starts the
 * encoder and uses the hook either to throw or to hold the configuring thread. Results are awaited
 * by polling with a 5 s limit, so a hang fails the test instead of blocking it.
 */
package com.jallelor.sdk.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {

    /**
     * JUnit builds a fresh test instance for each test method, so every test gets its own Encoder,
     * which installEncoder then sizes.
     */
    private final Encoder encoder = new Encoder();

    /** The device's only AVC encoder, which runs onConfigured when it is configured. */
    private void installEncoder(final Runnable onConfigured) {
        // Clears codecs registered by earlier tests, so only.avc is the only AVC encoder the list
        // can return.
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("only.avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480))
                        .setIsEncoder(true).setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        // process copies nothing, so the codec never produces output; neither test needs encoded
        // frames.
        ShadowMediaCodec.addEncoder("only.avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Runs on whichever thread calls MediaCodec.configure; the second test records
                // that thread and waits for it to end.
                onConfigured.run();
            }
        }));
        // The hook must not fire here, because the first test sets its listener only afterwards;
        // the codec is expected to be configured once start runs.
        encoder.configure(640, 480);
    }

    @Test
    public void theOnlyCodecFailingToConfigureIsReportedAsAnError() throws InterruptedException {
        // The configure hook throws, standing in for a codec that rejects its setup; the same
        // message must come back through onError.
        installEncoder(() -> {
            throw new IllegalStateException("configure failed");
        });
        final AtomicReference<Exception> error = new AtomicReference<>();
        encoder.setListener(new Encoder.EncoderListener() {
            public void onReady(Encoder encoder) {
            }

            public void onFrameEncoded(Encoder encoder, byte[] data) {
            }

            public void onFinishedEncoding(Encoder encoder) {
            }

            public void onError(Encoder encoder, Exception e) {
                error.set(e);
            }
        });
        encoder.start();
        // Polls for up to 5 s, advancing the main looper by 50 ms each round so posted callbacks
        // can run, and sleeping 10 ms so the encoder's thread can progress.
        for (long end = System.currentTimeMillis() + 5000; error.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Compares messages, so a missing error fails as a plain mismatch against null rather than
        // with a NullPointerException.
        assertEquals("configure failed", error.get() == null ? null : error.get().getMessage());
    }

    @Test
    public void cancelWhileTheCodecIsSetUpEndsTheEncoderThread() throws InterruptedException {
        final AtomicReference<Thread> thread = new AtomicReference<>();
        final CountDownLatch cancelled = new CountDownLatch(1);
        // The hook records the configuring thread and blocks it until the test has cancelled, so
        // the cancel lands while the codec is being set up.
        installEncoder(() -> {
            thread.set(Thread.currentThread());
            try {
                cancelled.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        encoder.start();
        encoder.cancelEncodingRunning();
        // Released only after cancelEncodingRunning, so the thread resumes with the cancel already
        // requested.
        cancelled.countDown();
        // Waits up to 5 s for the hook to have recorded the thread before joining it.
        for (long end = System.currentTimeMillis() + 5000; thread.get() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // A timed join, so a thread that never ends fails the assertion instead of hanging the
        // test.
        thread.get().join(5000);
        assertFalse(thread.get().isAlive());
    }
}
