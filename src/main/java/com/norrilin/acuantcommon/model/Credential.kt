package com.norrilin.acuantcommon.model

/**
 * The user and endpoints of the document service. The app configures it once with [init] and the
 * services read it with [get].
 */
class Credential(val username: String, val password: String, val endpoints: Endpoints) {

    class Endpoints(val idEndpoint: String)

    companion object {
        private var credential: Credential? = null

        @JvmStatic
        fun init(credential: Credential) {
            this.credential = credential
        }

        @JvmStatic
        fun get(): Credential? = credential
    }
}
