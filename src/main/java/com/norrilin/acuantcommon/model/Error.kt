package com.norrilin.acuantcommon.model

/**
 * A failed call: a negative code and its description.
 */
class Error(val code: Int, val description: String)
