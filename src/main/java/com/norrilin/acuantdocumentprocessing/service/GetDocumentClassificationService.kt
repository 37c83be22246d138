/*
 * Fetches the document class for an instance and reports it through one listener callback.
 * doInBackground builds the classification URL from the stored Credential's idEndpoint and the
 * instance id, then sends a GET through the inherited setHeaders and setResponse. onPostExecute
 * reads responseCode and responseText and calls documentClassified once, with the type or with
 * error -15.
 */
package com.norrilin.acuantdocumentprocessing.service

import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantdocumentprocessing.model.Classification
import com.norrilin.acuantdocumentprocessing.service.listener.DocumentClassificationListener

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the service which document class the instance's front image is, and reports it through
 * the listener.
 */
class GetDocumentClassificationService(private val instanceID: String, private val listener: DocumentClassificationListener): WebService() {

    init {
        // Read once at construction; if Credential.init was never called this is null, and the !!
        // below throws inside the try.
        credential = Credential.get()
    }

    override fun doInBackground(vararg params: Any?): Void? {
        try {
            val url = URL(String.format("%s/AssureIDService/Document/%s/Classification", credential!!.endpoints.idEndpoint, instanceID))
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            setHeaders(connection)
            setResponse(connection)
        } catch (e: Exception) {
            // Every failure, including a missing credential or a bad URL, is caught here and
            // leaves its message in responseText.
            responseText = e.message
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // A 200 whose body is not the expected JSON counts as a failed classification.
        val type = if (responseCode == 200) runCatching { JSONObject(responseText).optString("type") }.getOrDefault("") else ""
        // A JSON body whose "type" is missing or empty gives "" and so reports error -15 as well.
        if (type.isNotEmpty()) {
            listener.documentClassified(true, Classification(type), null)
        } else {
            listener.documentClassified(false, null, Error(-15, "Could not classify the document"))
        }
    }
}
