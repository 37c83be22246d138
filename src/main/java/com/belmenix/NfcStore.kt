/*
 * Process-wide holder for card data, read by NfcResultActivity on resume.
 */
package com.belmenix

import com.norrilin.acuantechipreader.model.NfcData

object NfcStore {
    var cardDetails: NfcData? = null
}
