package com.norrilin.acuantdocumentprocessing.model

/**
 * The document class the service found for a front image, e.g. "ID card" or "Passport".
 */
class Classification(val type: String)
