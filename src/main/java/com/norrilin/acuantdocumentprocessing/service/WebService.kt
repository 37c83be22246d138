/*
 * Base AsyncTask for the HTTP calls, holding the credential, status and body that subclasses read
 * once the request ends. The expected order is: set credential, open a connection, call
 * setHeaders, optionally write a body with setPayload or setPayloadImage, then call setResponse.
 * setResponse fills responseCode and responseText and disconnects. The payload writers disconnect
 * and rethrow on failure, so a failed request never reaches setResponse and responseCode stays -1.
 */
package com.norrilin.acuantdocumentprocessing.service

import android.graphics.Bitmap
import android.os.AsyncTask

import com.norrilin.acuantcommon.helper.CredentialHelper
import com.norrilin.acuantcommon.model.Credential

import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.nio.charset.Charset

open class WebService: AsyncTask<Any?, Void?, Void?>() {
    protected var credential: Credential? = null
    protected var responseText: String? = null
    protected var writer: PrintWriter? = null
    /**
     * -1 means no status was read, for example because the request threw before setResponse.
     */
    protected var responseCode = -1
    private var charset = "UTF-8"
    /**
     * 60000 ms, used for both the connect and read timeouts.
     */
    private val WEB_SERVICES_TIMEOUT = 60000

    protected fun setResponse(conn: HttpURLConnection) {
        try {
            this.responseCode = conn.responseCode
            // The status message is kept as the fallback text. The body replaces it only for codes
            // below 400, so a 404 leaves something like "Not Found", and a failed body read keeps
            // the message.
            this.responseText = conn.responseMessage
            if (this.responseCode < 400) {
                try {
                    this.responseText = conn.inputStream.bufferedReader().readText()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        } finally {
            // Runs even when reading responseCode throws, and the exception still propagates to
            // the caller.
            conn.disconnect()
        }
    }

    protected fun setPayload(conn: HttpURLConnection, payload: String) {
        // URLConnection requires doOutput before the output stream is taken; Android's own
        // connection lets it pass, the JDK's throws.
        conn.doOutput = true
        try {
            val out = conn.outputStream
            writer = PrintWriter(OutputStreamWriter(out, charset), true)
            // The payload bytes go straight to out in the same charset, not through writer.
            val payloadBytes = payload.toByteArray(Charset.forName(charset))
            out.write(payloadBytes)
            out.flush()
        } catch (e: Exception) {
            // setResponse, which disconnects, is not reached after a failed upload.
            conn.disconnect()
            throw e
        }
    }

    protected fun setPayloadImage(conn: HttpURLConnection, payload: Bitmap) {
        conn.doOutput = true
        try {
            val out = conn.outputStream
            writer = PrintWriter(OutputStreamWriter(out, charset), true)
            val baos = ByteArrayOutputStream()
            // Quality 90 out of 100; the whole JPEG is built in memory before any of it is
            // written.
            payload.compress(Bitmap.CompressFormat.JPEG, 90, baos)

            val payloadBytes: ByteArray = baos.toByteArray()
            out.write(payloadBytes)
            out.flush()
        } catch (e: Exception) {
            conn.disconnect()
            throw e
        }
    }

    protected fun setHeaders(conn: HttpURLConnection) {
        // JSON is the default body type for requests that do not name one.
        setHeaders(conn, "application/json; charset=UTF-8")
    }

    protected fun setHeaders(conn: HttpURLConnection, contentType: String) {
        // Chaining works because each setter returns this; all of them must run before the
        // connection opens.
        setAuth(conn).setTimeout(conn).setCache(conn).setContentType(conn, contentType)
    }

    private fun setContentType(conn: HttpURLConnection, contentType: String): WebService {
        conn.setRequestProperty("Content-Type", contentType)
        // Accept is always JSON, whatever body type is sent.
        conn.setRequestProperty("Accept", "application/json; charset=utf-8")
        return this
    }

    private fun setCache(conn: HttpURLConnection): WebService {
        conn.useCaches = false
        conn.setRequestProperty("Cache-Control", "no-cache")
        // addRequestProperty adds a second Cache-Control value next to no-cache instead of
        // replacing it.
        conn.addRequestProperty("Cache-Control", "max-age=0")
        return this
    }

    private fun setTimeout(conn: HttpURLConnection): WebService {
        conn.readTimeout = WEB_SERVICES_TIMEOUT
        conn.connectTimeout = WEB_SERVICES_TIMEOUT
        return this
    }

    private fun setAuth(conn: HttpURLConnection): WebService {
        conn.setRequestProperty(
            "Authorization",
            CredentialHelper.basic(credential!!.username, credential!!.password)
        )
        return this
    }

    override fun doInBackground(vararg objects: Any?): Void? {
        // The base does nothing and leaves responseCode at -1; subclasses override this to make
        // the call.
        return null
    }
}
