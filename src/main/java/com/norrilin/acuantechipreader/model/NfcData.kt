/*
 * Holds what was read from an identity document's chip. Construction copies the MRZ fields of a
 * DG1File into plain strings, and derives a document type, a document subtype and a one-letter
 * gender from them. Raw bytes for each data group, SOD and COM sit in nullable internal arrays
 * that code elsewhere in the module fills, and getBytes reads them by ByteGroup. The check results
 * start as false and UNKNOWN and stay that way until callers set them.
 */
package com.norrilin.acuantechipreader.model

import android.graphics.Bitmap
import com.norrilin.acuantechipreader.helper.NfcUtils
import com.norrilin.acuantechipreader.model.NfcData.ByteGroup.*
import java.io.Serializable
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.DG1File

class NfcData(dg1: DG1File) : Serializable {

    /**
     * UNKNOWN is the starting value for both signature checks until a caller sets one.
     */
    enum class OzoneResultStatus {
        SUCCESS, FAILED, UNKNOWN
    }

    enum class ByteGroup {
        DG1,
        DG2,
        DG3,
        DG4,
        DG5,
        DG6,
        DG7,
        DG8,
        DG9,
        DG10,
        DG11,
        DG12,
        DG13,
        DG14,
        DG15,
        SOD,
        COM
    }

    /**
     * These arrays all start null, and nothing in this class sets them, so getBytes returns null
     * for a group until code in the same module assigns it.
     */
    internal var dg1: ByteArray? = null
    internal var dg2: ByteArray? = null
    internal var dg3: ByteArray? = null
    internal var dg4: ByteArray? = null
    internal var dg5: ByteArray? = null
    internal var dg6: ByteArray? = null
    internal var dg7: ByteArray? = null
    internal var dg8: ByteArray? = null
    internal var dg9: ByteArray? = null
    internal var dg10: ByteArray? = null
    internal var dg11: ByteArray? = null
    internal var dg12: ByteArray? = null
    internal var dg13: ByteArray? = null
    internal var dg14: ByteArray? = null
    internal var dg15: ByteArray? = null
    internal var sod: ByteArray? = null
    internal var com: ByteArray? = null

    var image: Bitmap? = null
    var dateOfBirth: String = NfcUtils.changeMrZDateFormat(dg1.mrzInfo.dateOfBirth)
    var documentExpiryDate: String =
        NfcUtils.changeMrZDateFormat(dg1.mrzInfo.dateOfExpiry)
    var documentCode: String = dg1.mrzInfo.documentCode
    var issuingAuthority: String = dg1.mrzInfo.issuingState
    var documentNumber: String = dg1.mrzInfo.documentNumber
    var nationality: String = dg1.mrzInfo.nationality
    var personalNumber: String = dg1.mrzInfo.personalNumber
    /**
     * firstName comes from the MRZ secondary identifier and lastName from the primary one;
     * cardDetailsString prints them under those MRZ labels.
     */
    var firstName: String = dg1.mrzInfo.secondaryIdentifier
    var lastName: String = dg1.mrzInfo.primaryIdentifier
    /**
     * The first character of documentCode, so "P<" gives "P"; an empty code gives "?".
     */
    var documentType: String =
        if (dg1.mrzInfo.documentCode.isNotEmpty()) dg1.mrzInfo.documentCode.substring(
            0,
            1
        ) else "?"
    /**
     * The second character of documentCode, so "ID" gives "D"; a code shorter than two characters
     * gives "<".
     */
    var documentSubType: String =
        if (dg1.mrzInfo.documentCode.isNotEmpty() && dg1.mrzInfo.documentCode.length >= 2) dg1.mrzInfo.documentCode.substring(
            1,
            2
        ) else "<"
    /**
     * Any Gender value other than MALE or FEMALE, such as UNSPECIFIED, becomes "?".
     */
    var gender: String = when (dg1.mrzInfo.gender) {
        Gender.MALE -> "M"
        Gender.FEMALE -> "F"
        else -> "?"
    }

    var passportDataValid: Boolean = false
    var passportCountrySigned: OzoneResultStatus = OzoneResultStatus.UNKNOWN
    var passportSigned: OzoneResultStatus = OzoneResultStatus.UNKNOWN

    override fun toString()= cardDetailsString()

    fun cardDetailsString(): String {
        return ("dateOfBirth :" + dateOfBirth
                + "\ndateOfExpiry :" + documentExpiryDate
                + "\ndocumentCode :" + documentCode
                + "\nissuingState :" + issuingAuthority
                + "\ndocumentNumber :" + documentNumber
                + "\nnationality :" + nationality
                + "\npersonalNumber :" + personalNumber
                + "\nprimaryIdentifier :" + lastName
                + "\nsecondaryIdentifier :" + firstName
                + "\ndocumentType :" + documentType
                + "\ndocumentSubType :" + documentSubType
                + "\ngender :" + gender
                + "\npassportDataValid :" + passportDataValid
                + "\npassportSigned :" + passportSigned
                + "\npassportCountrySigned :" + passportCountrySigned)
    }

    /**
     * Returns null when group is null or when that group's array was never assigned; the when
     * covers every ByteGroup constant.
     */
    fun getBytes(group: ByteGroup?): ByteArray? {
        if (null != group) {
            when (group) {
                DG1 -> return dg1
                DG2 -> return dg2
                DG3 -> return dg3
                DG4 -> return dg4
                DG5 -> return dg5
                DG6 -> return dg6
                DG7 -> return dg7
                DG8 -> return dg8
                DG9 -> return dg9
                DG10 -> return dg10
                DG11 -> return dg11
                DG12 -> return dg12
                DG13 -> return dg13
                DG14 -> return dg14
                DG15 -> return dg15
                SOD -> return sod
                COM -> return com
            }
        }
        return null
    }
}
