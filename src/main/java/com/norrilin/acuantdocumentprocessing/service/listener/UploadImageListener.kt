/*
 * Receives an upload's outcome: a null Error means success, and the barcode upload passes no
 * classification.
 */
package com.norrilin.acuantdocumentprocessing.service.listener

import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantdocumentprocessing.model.Classification

interface UploadImageListener {
    fun imageUploaded(error: Error?, classification: Classification?)
}
