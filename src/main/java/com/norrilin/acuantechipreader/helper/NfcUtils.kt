package com.norrilin.acuantechipreader.helper

import java.util.Calendar

object NfcUtils {

    /**
     * Turns an MRZ date "YYMMDD" into "DD-MM-YYYY". Years up to 20 past the current two-digit
     * year are read as 20YY (so expiry dates work), older ones as 19YY.
     */
    fun changeMrZDateFormat(date: String): String {
        val year = date.substring(0, 2).toInt()
        val century = if (year <= Calendar.getInstance().get(Calendar.YEAR) % 100 + 20) "20" else "19"
        return date.substring(4, 6) + "-" + date.substring(2, 4) + "-" + century + date.substring(0, 2)
    }
}
