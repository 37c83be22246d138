package com.norrilin.acuantdocumentprocessing.model;

import android.graphics.Bitmap;

/**
 * One side's captured image and, for a back side, the text of its barcode (null when it has none).
 */
public class IdData {
    public Bitmap image;
    public String barcodeString;

    public IdData(Bitmap image, String barcodeString) {
        this.image = image;
        this.barcodeString = barcodeString;
    }
}
