/*
 * Runs UploadImageService against DocumentServer on loopback. One server serves the whole class,
 * and each test starts with the right credential and a fresh instance. upload starts the service
 * on the thread pool and pumps the main looper until the listener is called, then for 300 ms more.
 * once then asserts there was exactly one call. The tests cover front classification, backs with
 * and without a barcode, retries sent as PUT, health cards, and refused uploads reported as -14.
 */
package com.norrilin.acuantdocumentprocessing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;

import com.norrilin.acuantcommon.model.Credential;
import com.norrilin.acuantcommon.model.Error;
import com.norrilin.acuantcommon.type.CardSide;
import com.norrilin.acuantdocumentprocessing.model.Classification;
import com.norrilin.acuantdocumentprocessing.model.IdData;
import com.norrilin.acuantdocumentprocessing.model.IdOptions;

import document.DocumentServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadImageServiceTest {
    /**
     * Started once per class and shared by every test; tests keep apart by using their own
     * instance ids.
     */
    private static DocumentServer server;
    /**
     * The instance the test uploads to, created fresh before each test.
     */
    private String id;

    /** One listener call: the error and classification it was given. */
    private static final class Heard {
        final Error error;
        final Classification classification;

        Heard(Error error, Classification classification) {
            this.error = error;
            this.classification = classification;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 picks a free port; the user and password must match what useCredential sends.
        server = new DocumentServer(0, "user", "secret");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() {
        useCredential("secret");
        // Created directly in the server's memory, so no upload is needed to set it up.
        id = server.createInstance();
    }

    private static void useCredential(String password) {
        // Credential.init sets the credential used by the next uploads, so a test that changes it
        // must set it back, as the refusal test does.
        Credential.init(new Credential("user", password, new Credential.Endpoints(server.baseUrl())));
    }

    /** A card-shaped image (ID-1 proportions). */
    private static Bitmap card() {
        // 856 / 540 ≈ 1.585, within 0.06 of the 1.586 that the server's classify takes as an ID
        // card when the image keeps this size.
        return Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888);
    }

    /**
     * Runs the upload as a caller does and returns every listener call: waits for the first, then
     * keeps the main looper going a little longer so that a second call would be seen too.
     */
    private static List<Heard> upload(CardSide side, boolean healthCard, boolean retrying, String instance,
                                      String barcode) throws InterruptedException {
        // Copy-on-write because the listener may be called on another thread than the one polling
        // the list.
        List<Heard> heard = new CopyOnWriteArrayList<>();
        new UploadImageService(new IdOptions(side, healthCard, retrying), instance, new IdData(card(), barcode),
                (error, classification) -> heard.add(new Heard(error, classification)))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // A ten-second cap, so a listener that is never called fails in once rather than hanging.
        long end = System.currentTimeMillis() + 10_000;
        while (heard.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // After the first call the looper keeps running 300 ms, so a second call would still be
        // recorded.
        for (long settle = System.currentTimeMillis() + 300; System.currentTimeMillis() < settle; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return heard;
    }

    private static Heard once(List<Heard> heard) {
        // More than one call means the result was reported twice; none means it timed out.
        assertEquals("listener calls", 1, heard.size());
        return heard.get(0);
    }

    @Test
    public void frontUploadIsClassifiedFromTheUploadedImage() throws Exception {
        Heard h = once(upload(CardSide.Front, false, false, id, null));
        assertNull(h.error);
        assertEquals("ID card", h.classification.getType());
        // A first upload with retrying false is sent as POST.
        assertEquals("POST", server.instance(id).lastImageMethod);
    }

    @Test
    public void backWithoutBarcodeSucceedsWithoutClassification() throws Exception {
        // Both a missing and a whitespace-only barcode must be treated as no barcode.
        for (String barcode : new String[] {null, " \n"}) {
            String instance = server.createInstance();
            Heard h = once(upload(CardSide.Back, false, false, instance, barcode));
            assertNull(h.error);
            assertNull(h.classification);
            // Only side 1, the back, is stored, and no barcode request was made.
            assertEquals(Collections.singleton(1), server.instance(instance).images.keySet());
            assertNull(server.instance(instance).barcode);
        }
    }

    @Test
    public void backBarcodeIsStoredAndHeardOnce() throws Exception {
        // The text has newlines and quotes, so the stored value checks that the JSON body carries
        // it exactly.
        String text = "@\nANSI 636000090002DL00410278\nDCSDOE\"JANE\"";
        Heard h = once(upload(CardSide.Back, false, false, id, text));
        assertNull(h.error);
        assertNull(h.classification);
        assertEquals(text, server.instance(id).barcode);
    }

    @Test
    public void retrySendsPutAndAReplacedFrontIsStillClassified() throws Exception {
        once(upload(CardSide.Front, false, false, id, null));
        // retrying true sends PUT; the server replaces side 0 with 204 and still classifies the
        // new front.
        Heard h = once(upload(CardSide.Front, false, true, id, null));
        assertEquals("PUT", server.instance(id).lastImageMethod);
        assertNull(h.error);
        assertEquals("ID card", h.classification.getType());
    }

    @Test
    public void healthCardCountsOnlyCreatedAndIsNotClassified() throws Exception {
        Heard first = once(upload(CardSide.Front, true, false, id, null));
        assertNull(first.error);
        assertNull(first.classification);
        Heard replaced = once(upload(CardSide.Front, true, true, id, null));
        // The second upload replaces side 0, so the server answers 204, not 201; for a health card
        // that is reported as error -14.
        assertEquals(-14, replaced.error.getCode());
        assertNull(replaced.classification);
    }

    @Test
    public void refusedUploadReportsMinus14OnEveryBranch() throws Exception {
        // A wrong password makes the server answer 401 before it stores anything.
        useCredential("wrong");
        Heard front = once(upload(CardSide.Front, false, false, id, null));
        useCredential("secret");
        // An unknown instance makes the server answer 404, with or without a barcode following.
        Heard back = once(upload(CardSide.Back, false, false, "no-such-instance", null));
        Heard barcode = once(upload(CardSide.Back, false, false, "no-such-instance", "DAQ123"));
        for (Heard h : new Heard[] {front, back, barcode}) {
            assertEquals(-14, h.error.getCode());
            assertNull(h.classification);
        }
        // The front refused with 401 was never stored for the test's own instance.
        assertNull(server.instance(id).images.get(0));
    }
}
