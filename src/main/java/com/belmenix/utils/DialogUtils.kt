/*
 * Shows modal message alerts tied to an activity, with either an Ok button or Ok and No buttons,
 * and closes them again. Each show call creates the dialog, then sets its message and buttons,
 * shows it, and returns it so the caller can later pass it to dismissDialog. The variant without a
 * listener wires Ok straight to dismissDialog.
 */
package com.belmenix.utils

import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues.TAG
import android.content.DialogInterface
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

object DialogUtils {

    /**
     * Does nothing for a null or hidden dialog, and makes the dialog cancelable again before
     * dismissing it.
     */
    fun dismissDialog(dialog: Dialog?) {
        if (dialog != null && dialog.isShowing) {
            try {
                dialog.setCancelable(true)
                dialog.dismiss()
            } catch (e: IllegalArgumentException) {
                // Dismissing can throw on the Android side, so it is only logged
                Log.i(TAG, "Error when attempting to dismiss dialog, it is an android problem.", e)
            }
        }
    }

    fun showDialog(context: AppCompatActivity, message: String): AlertDialog {
        return showDialog(
            context, message,
            DialogInterface.OnClickListener { dialog: DialogInterface?, id: Int -> dismissDialog(dialog as Dialog) }
        )
    }

    fun showDialog(
        context: AppCompatActivity,
        message: String,
        clickListener: DialogInterface.OnClickListener
    ): AlertDialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        val dialog: AlertDialog = builder.create()
        dialog.setMessage(message)
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", clickListener)
        // Taps outside the window do not close the alert, so the user must press a button.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        return dialog
    }

    fun showDialog(
        context: AppCompatActivity,
        message: String,
        okListener: DialogInterface.OnClickListener,
        noListener: DialogInterface.OnClickListener
    ): AlertDialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        val dialog: AlertDialog = builder.create()
        dialog.setMessage(message)
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", okListener)
        // Ok and No each call their own listener supplied by the caller.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", noListener)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        return dialog
    }
}
