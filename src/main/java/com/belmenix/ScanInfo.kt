/*
 * Shows the instruction panel that matches the "type" extra of the launching intent, and when next
 * is called, returns that same type to the caller with result code 11 and closes.
 */
package com.belmenix

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

class ScanInfo : AppCompatActivity() {

    private var type: String = "document-front"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.scan_info)

        // A missing extra becomes the string "null". That matches no branch, so each panel keeps
        // the visibility set in the layout.
        type = (intent.getStringExtra("type") as String?).toString()

        if (type ==  "document-front") {
            val documentFront: ConstraintLayout = findViewById(R.id.documentFront)
            documentFront.visibility = View.VISIBLE
        }
        if (type ==  "document-back") {
            val documentBack: ConstraintLayout = findViewById(R.id.documentBack)
            documentBack.visibility = View.VISIBLE
        }
        if (type ==  "health") {
            val health: ConstraintLayout = findViewById(R.id.health)
            health.visibility = View.VISIBLE
        }
        if (type ==  "mrz") {
            val mrz: ConstraintLayout = findViewById(R.id.mrz)
            mrz.visibility = View.VISIBLE
        }
        // "selfie" and "mrz-selfie" reveal the same selfie panel, and "mrz-selfie" does not also
        // show the mrz panel.
        if (type ==  "selfie" || type ==  "mrz-selfie") {
            val selfie: ConstraintLayout = findViewById(R.id.selfie)
            selfie.visibility = View.VISIBLE
        }
    }

    fun next(view: View) {
        val returnIntent = Intent()
        // Echoes the type read in onCreate, or the string "null" if none was given.
        returnIntent.putExtra("type", type)
        setResult(11, returnIntent)
        finish()
    }
}
