/*
 * Shows the outcome of a chip read and a selfie check on one screen. onCreate binds the views and
 * reads the "selfie" extra to set the liveness and face-match icons. onResume clears the info
 * container, then takes the card data from the shared NfcStore singleton, not from the intent. If
 * that data is present, setData adds label and value rows through showText and sets the face
 * image; if not, a single "Error" row shows the "DATA" extra. doneClicked returns result code 12
 * and closes the screen.
 */
package com.belmenix

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.norrilin.acuantechipreader.model.NfcData

class NfcResultActivity : AppCompatActivity() {
    private var progressDialog: LinearLayout? = null
    private var progressText: TextView? = null

    private var fullName: TextView? = null
    private var textViewCardInfo: LinearLayout? = null
    private var imageView: ImageView? = null
    private var signImageView: ImageView? = null
    private var currentId: Int = 0
    var authentication: ImageView? = null
    var isMatch: ImageView?=null
    var livenessImage:ImageView?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        progressDialog = findViewById(R.id.nfc_res_progress_layout) as LinearLayout?
        progressText = findViewById(R.id.nfc_res_pbText) as TextView?
        fullName = findViewById(R.id.fullName) as TextView?
        textViewCardInfo = findViewById(R.id.textViewLicenseCardInfo) as LinearLayout
        imageView = findViewById(R.id.faceImage) as ImageView
        signImageView = findViewById(R.id.signatureImage) as ImageView
        authentication = findViewById(R.id.authenticationImage) as ImageView
        livenessImage = findViewById(R.id.livenessImage) as ImageView?
        isMatch = findViewById(R.id.matchImage) as ImageView
        // If the "selfie" extra is absent, the liveness and match icons keep whatever the layout
        // gives them.
        val livedata: String? =intent.getStringExtra("selfie")
        if (livedata != null) {
            val lines = livedata.lines()
            println(lines)
            // Each line is "key:value"; the key ends at the first ':' and the value starts after the last one
            for(line in lines){
                if(line.isNotBlank()){
                    // Both parts default to the whole line, so a line with no ':' becomes its own
                    // key and matches no case. For example "isMatch:true" gives key "isMatch" and
                    // value "true", and "a:b:c" gives key "a" and value "c".
                    var key=line
                    var value=line
                    for(i in 0..line.lastIndex){
                        if(line[i] == ':')
                        {
                            key=line.substring(0,i)
                            break
                        }
                    }
                    for(i in line.lastIndex downTo 0){
                        if(line[i] == ':')
                        {
                            value=line.substring(i+1)
                            break
                        }
                    }

                    when(key){
                        "Facial Liveliness"->{
                            // The value keeps the space after the colon, so only "Facial
                            // Liveliness: live" shows success. "live" with no space, or any other
                            // text, shows the failed icon.
                            if(value==" live"){
                                livenessImage!!.setImageResource(R.drawable.success)

                                }
                            else{
                                livenessImage!!.setImageResource(R.drawable.failed)
                                }
                        }
                        "isMatch"->{
                            // Only the exact text "true" counts, so "isMatch: true" with a space
                            // shows the failed icon.
                            if(value=="true"){
                                isMatch!!.setImageResource(R.drawable.success)
                            }
                            else{
                                isMatch!!.setImageResource(R.drawable.failed)
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * While in progress, FLAG_NOT_TOUCHABLE makes the whole window ignore touches until a later
     * call with false clears it. The text defaults to an empty string, so setProgress(false) also
     * blanks the label.
     */
    private fun setProgress(inProgress: Boolean, text: String? = "") {
        if (inProgress) {
            progressDialog?.visibility = View.VISIBLE
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        } else {
            progressDialog?.visibility = View.GONE
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
        progressText?.text = text
    }
    /**
     * This runs on every resume, and each time the rows are shown afresh.
     */
    override fun onResume() {
        super.onResume()
        // Without this, each resume would append another full set of rows under the previous ones.
        textViewCardInfo!!.removeAllViews()
        intent?.let {
            // The intent is only used for the error text; the card data itself comes from the
            // shared singleton.
            val cardDetails = NfcStore.cardDetails
            if (cardDetails != null) {
                setProgress(false)
                setData(cardDetails)
                if(cardDetails.image != null)
                    imageView!!.setImageBitmap(cardDetails.image)
                currentId = signImageView!!.id
            } else {
                // This produces one row labelled "Error", with the "DATA" extra as its value.
                showText("Error", it.getStringExtra("DATA"))
            }
        }
    }
    private fun setData(data: NfcData){


        var lastName = data.lastName
        // Only a '<' after the first character shortens the name. For example "DOE<<" gives index
        // 3 and becomes "DOE". With no '<', indexOf returns -1 and the name stays whole.
        val fillerIndex = lastName?.indexOf("<")
        if(fillerIndex!! > 0) lastName = lastName.substring(0, fillerIndex)
        fullName!!.text = lastName + " " + data.firstName
        // Each signer row shows the text "true" only when the status is the SUCCESS constant; any
        // other status shows "false".
        showText("Document signer (Ozone)", (data.passportSigned === NfcData.OzoneResultStatus.SUCCESS).toString())
        showText("Country Signer (Ozone)", (data.passportCountrySigned === NfcData.OzoneResultStatus.SUCCESS).toString())
        showText("Gender", data.gender)
        showText("Date of birth", data.dateOfBirth)
        showText("Nationality", data.nationality)
        showText("Expiration date", data.documentExpiryDate)
        showText("Document code", data.documentCode)
        showText("Document type", data.documentType)
        showText("Issuing state", data.issuingAuthority)
        showText("Document number", data.documentNumber)
        showText("Personal number", data.personalNumber)



        // The authentication icon reflects passportDataValid alone, separate from the two signer
        // rows above.
        if(data.passportDataValid)
        {
            authentication!!.setImageResource(R.drawable.success)
        }
        else
            authentication!!.setImageResource(R.drawable.failed)

    }
    /**
     * Each call appends two views to the container, the label and then its value. Both typefaces
     * are loaded from assets again on every call.
     */
    fun showText(label: String? = "", value: String? = "") {
        val valueTypeface = Typeface.createFromAsset(assets, "fonts/avenir.otf")
        val labelTypeface = Typeface.createFromAsset(assets, "fonts/muli.ttf")
        val textView = TextView(this)
        val textViewValue = TextView(this)
        textView.text = label
        textView.typeface = labelTypeface
        textView.setTextColor(Color.parseColor(getString(R.color.black)))
        textViewCardInfo!!.addView(textView)

        // Only one leading space is removed, so " 1990" is shown as "1990".
        if(value!!.startsWith(" ")) {
            val subStr = value.substring(1)
            textViewValue.text = subStr
        } else {
            textViewValue.text = value
        }
        // Each value gets an 18 px bottom margin and bottom padding, which spaces the underline
        // background away from the next label.
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(0,0,0,18)
        textViewValue.layoutParams = layoutParams
        textViewValue.typeface = valueTypeface
        textViewValue.setPadding(0,0,0,18)
        textViewValue.setBackgroundResource(R.drawable.text_underline)
        textViewValue.setTextColor(Color.parseColor(getString(R.color.black)))
        textViewCardInfo!!.addView(textViewValue)
    }
    fun doneClicked(view: View) {
        // The caller receives result code 12 with no data intent.
        setResult(12, null)
        finish()
    }
}
