/*
 * Receives a classification: success with a Classification and null error, or failure with an
 * Error and null classification.
 */
package com.norrilin.acuantdocumentprocessing.service.listener

import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantdocumentprocessing.model.Classification

interface DocumentClassificationListener {
    fun documentClassified(success: Boolean, classification: Classification?, error: Error?)
}
