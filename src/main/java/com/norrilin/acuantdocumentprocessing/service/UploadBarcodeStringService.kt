/*
 * POSTs the barcode text as JSON to the instance's Barcode endpoint, using the endpoint from the
 * Credential read at construction. onPostExecute turns the response code into one imageUploaded
 * call: success with no error, or error -14.
 */
package com.norrilin.acuantdocumentprocessing.service

import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantdocumentprocessing.service.listener.UploadImageListener

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

/**
 * Uploads the text of a back side's barcode to the instance and makes the upload's final callback.
 */
class UploadBarcodeStringService(private val instanceID: String, private val barcode: String, private val listener: UploadImageListener): WebService() {

    init {
        credential = Credential.get()
    }

    override fun doInBackground(vararg params: Any?): Void? {
        try {
            val url = URL(String.format("%s/AssureIDService/Document/%s/Barcode", credential!!.endpoints.idEndpoint, instanceID))
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            setHeaders(connection)
            // The body is {"barcode": text}; JSONObject escapes quotes and control characters in
            // the barcode.
            setPayload(connection, JSONObject().put("barcode", barcode).toString())
            setResponse(connection)
        } catch (e: Exception) {
            responseText = e.message
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // Only 201 and 204 count as success; a 200 reports error -14.
        if (responseCode == 201 || responseCode == 204) {
            listener.imageUploaded(null, null)
        } else {
            listener.imageUploaded(Error(-14, "Could not upload barcode to connect instance"), null)
        }
    }
}
