package com.norrilin.acuantcommon.helper

import android.util.Base64

object CredentialHelper {
    /**
     * The HTTP Basic Authorization value for the user, e.g. "Basic dXNlcjpwYXNz".
     */
    fun basic(username: String, password: String): String {
        return "Basic " + Base64.encodeToString("$username:$password".toByteArray(), Base64.NO_WRAP)
    }
}
