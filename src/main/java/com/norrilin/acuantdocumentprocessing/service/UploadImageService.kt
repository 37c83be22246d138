/*
 * Uploads one card side's JPEG to a document instance on a background thread, then turns the HTTP
 * status into an uploadImageListener callback on the main thread. doInBackground builds the URL
 * from the credential's endpoint, the instance ID and the side, and sends the image through
 * WebService's helpers. onPostExecute then picks a branch from the health-card flag, the side and
 * the barcode text. A successful front upload hands the result to a classification task, and a
 * successful back upload with barcode text hands it to a barcode task, so those tasks report to
 * the listener instead.
 */
package com.norrilin.acuantdocumentprocessing.service

import android.os.AsyncTask

import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantcommon.type.CardSide
import com.norrilin.acuantdocumentprocessing.model.Classification
import com.norrilin.acuantdocumentprocessing.model.IdData
import com.norrilin.acuantdocumentprocessing.model.IdOptions
import com.norrilin.acuantdocumentprocessing.service.listener.DocumentClassificationListener
import com.norrilin.acuantdocumentprocessing.service.listener.UploadImageListener

import java.net.HttpURLConnection
import java.net.URL

/**
 * Uploads one side's image to the document instance, then reports through uploadImageListener in
 * onPostExecute. A front upload is followed by a classification request, and a back with barcode
 * text (not blank) is followed by a barcode upload.
 */
class UploadImageService(options: IdOptions, private val instanceID: String, private val idData: IdData, private val uploadImageListener: UploadImageListener): WebService() {
    /**
     * Read once from options at construction and used by both doInBackground and onPostExecute.
     */
    private val isRetrying = options.isRetrying
    private val isHealthCard = options.isHealthCard
    private val side = options.cardSide

    init {
        // Must be set before doInBackground, because the URL and setAuth both dereference it with
        // !!; a null here throws inside the try and ends in an error callback.
        credential = Credential.get()
    }

    override fun doInBackground(vararg params: Any?): Void? {
        try {
            // The service takes 0 for the front side and 1 for the back side
            val sideNumber = if (side == CardSide.Back) 1 else 0
            // For example, with instance "abc" and the back side, the path is
            // {idEndpoint}/AssureIDService/Document/abc/Image?side=1&light=0.
            val url = URL(
                String.format(
                    "%s/AssureIDService/Document/%s/Image?side=%s&light=0",
                    credential!!.endpoints.idEndpoint,
                    instanceID,
                    sideNumber
                )
            )
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            if (isRetrying) {
                // A retry sends the same image with PUT instead of POST.
                connection.requestMethod = "PUT"
            }
            // Headers go first, because setPayloadImage opens the output stream, which connects,
            // and request properties cannot be changed after that.
            setHeaders(connection, "image/jpeg")
            setPayloadImage(connection, idData.image)
            setResponse(connection)
        } catch (e: Exception){
            // responseCode stays at -1 here, so onPostExecute always takes an error branch after
            // an exception.
            responseText = e.message
        }
        return null
    }

    /**
     * Runs on the main thread after doInBackground, reading the responseCode that it stored.
     */
    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        if (isHealthCard) {
            // Health-card uploads count only 201 as success, whatever the side.
            if (responseCode == 201) {
                uploadImageListener.imageUploaded(null, null)
            } else {
                val e = Error(-14, "Could not upload image to connect instance")
                uploadImageListener.imageUploaded(e, null)
            }
        } else {
            if (side == CardSide.Front) {
                // The front side also accepts 204. The listener then waits for the classification
                // result, and the classification is passed on even when it failed.
                if (responseCode == 201 || responseCode == 204) {
                    getClassification(instanceID, object : DocumentClassificationListener {
                        override fun documentClassified(
                            success: Boolean,
                            classification: Classification?,
                            error: Error?
                        ) {
                            if (success) {
                                uploadImageListener.imageUploaded(null, classification)
                            } else {
                                uploadImageListener.imageUploaded(error, classification)
                            }
                        }
                    })

                } else {
                    val e = Error(-14, "Could not upload image to connect instance")
                    uploadImageListener.imageUploaded(e, null)
                }
            } else if (side == CardSide.Back && idData.barcodeString?.trim { it <= ' ' }.isNullOrEmpty()) {
                if (responseCode == 201) {
                    uploadImageListener.imageUploaded(null, null)
                } else {
                    val e = Error(-14, "Could not upload image to connect instance")
                    uploadImageListener.imageUploaded(e, null)
                }
            } else if (side == CardSide.Back && idData.barcodeString != null) {
                // Reached only with a barcode that is not blank, since blank ones took the
                // previous branch.
                val barcodeString = idData.barcodeString
                if (barcodeString.trim { it <= ' ' } != "") {
                    if (responseCode == 201) {
                        // The barcode task receives the same listener and reports the final
                        // result, so this task does not call it here.
                        uploadBarcodeString(instanceID, idData.barcodeString, uploadImageListener)
                    } else {
                        val e = Error(-14, "Could not upload image to connect instance")
                        uploadImageListener.imageUploaded(e, null)
                    }
                }
            }
        }
    }

    private fun getClassification(instanceID: String, listener: DocumentClassificationListener) {
        // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of queuing on the
        // default serial executor.
        GetDocumentClassificationService(instanceID, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun uploadBarcodeString(instanceID: String, barcode: String, listener: UploadImageListener) {
        UploadBarcodeStringService(instanceID, barcode, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

}
