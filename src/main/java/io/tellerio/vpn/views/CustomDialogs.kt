/*
 * Shows four kinds of confirmation or notice dialogs and reports acceptance through the one-method
 * Positive callback. yesNoAlert and ok use the platform AlertDialog. yesNo and connectAnother
 * inflate custom layouts with a transparent window background, so each layout draws its own shape.
 * Only the positive choice reaches the caller; declining or dismissing just closes the dialog,
 * with no callback.
 */
package io.tellerio.vpn.views

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import io.tellerio.vpn.R

class CustomDialogs {

    companion object {
        fun yesNoAlert(
            context: Context?, msg: String, postive: String,
            neg: String, listener: Positive
        ) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(msg)
            // The dialog is not cancelable, so the back button and outside taps cannot close it;
            // the user must pick a button.
            builder.setCancelable(false)
            builder.setPositiveButton(postive,
                DialogInterface.OnClickListener { dialog, id ->
                    listener.onPositive()
                })
            builder.setNegativeButton(neg,
                DialogInterface.OnClickListener { dialog, id ->
                })
            val quitDialog = builder.create()
            quitDialog.show()
        }
        fun yesNo(
            context: Context?, msg: String, postive: String,
            neg: String, listener: Positive
        ) {
            // Throws on a null context, unlike connectAnother, which does nothing for a null
            // activity.
            val d = Dialog(context!!)
            d.requestWindowFeature(Window.FEATURE_NO_TITLE)
            d.setContentView(R.layout.yes_no)
            d.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Only outside taps are blocked; the back button still cancels, which closes the
            // dialog without calling the listener.
            d.setCanceledOnTouchOutside(false)
            d.findViewById<TextView>(R.id.msg).setText(msg)
            d.findViewById<TextView>(R.id.yes).setText(postive)
            d.findViewById<TextView>(R.id.no).setText(neg)
            d.findViewById<TextView>(R.id.yes).setOnClickListener(View.OnClickListener {
                // The dialog is dismissed before the callback runs, so it is closed whatever the
                // listener then does.
                d.dismiss()
                listener.onPositive()
            })
            d.findViewById<TextView>(R.id.no).setOnClickListener(View.OnClickListener { d.dismiss() })
            d.show()
        }

        /**
         * One-button notice; the empty click handler relies on AlertDialog closing itself after
         * any button press.
         */
        fun ok(context: Context?, msg: String, postive: String) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(msg)
            builder.setCancelable(false)
            builder.setPositiveButton(postive,
                    DialogInterface.OnClickListener { dialog, id ->
                    })
            val quitDialog = builder.create()
            quitDialog.show()
        }


        fun connectAnother(activity:Activity?, vpnName: String?, listener: Positive) {
            if(activity !=null) {
                // A null name is shown as "existing".
                val vpnName = vpnName ?: "existing"

                val d = Dialog(activity)
                d.requestWindowFeature(Window.FEATURE_NO_TITLE)
                d.setContentView(R.layout.connect_another)
                d.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                d.setCanceledOnTouchOutside(false)

                // The layout must contain vpnName, yes and no TextViews; otherwise findViewById
                // returns null and the access here fails.
                d.findViewById<TextView>(R.id.vpnName).text = vpnName

                d.findViewById<TextView>(R.id.yes).setOnClickListener(View.OnClickListener {
                    d.dismiss()
                    listener.onPositive()
                })
                d.findViewById<TextView>(R.id.no).setOnClickListener(View.OnClickListener { d.dismiss() })
                d.show()
            }
        }

    }
    /**
     * Callers implement this to run the confirmed action; it is never invoked on decline.
     */
    interface Positive {
        fun onPositive()
    }


}
