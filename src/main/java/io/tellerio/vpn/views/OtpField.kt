/*
 * Drives a six-digit code entry made of one EditText plus six dot views that show how many
 * characters have been typed. Tapping the surrounding layout focuses the box, puts the cursor at
 * the end and asks for the soft keyboard. Every text change redraws the dots, and reaching six
 * characters calls the fragment's validate. After a restart, a delayed clipboard read can fill the
 * box, which goes through the same watcher path.
 */
package io.tellerio.vpn.views

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import io.tellerio.vpn.R
import io.tellerio.vpn.fragments.OtpFragment

/**
 * Construct only after the fragment's view exists, because the fields and init call requireView,
 * which throws when there is no view.
 */
class OtpField constructor(val fragment: OtpFragment) {
    var dots = arrayOf<View>(
        fragment.requireView().findViewById(R.id.dot1),
        fragment.requireView().findViewById(R.id.dot2),
        fragment.requireView().findViewById(R.id.dot3),
        fragment.requireView().findViewById(R.id.dot4),
        fragment.requireView().findViewById(R.id.dot5),
        fragment.requireView().findViewById(R.id.dot6)
    )

    init {
        dots.forEach {
            it.visibility = View.GONE
        }

        fragment.requireView().findViewById<LinearLayout>(R.id.otpLayout).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                fragment.requireView().findViewById<EditText>(R.id.otpBox).requestFocus()
                fragment.requireView().findViewById<EditText>(R.id.otpBox)
                    .setSelection(fragment.requireView().findViewById<EditText>(R.id.otpBox).text.length)
                val imm: InputMethodManager = fragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(fragment.requireView().findViewById(R.id.otpBox), InputMethodManager.SHOW_IMPLICIT)
            }
        })

        fragment.requireView().findViewById<EditText>(R.id.otpBox).addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                // Reads the box's full length instead of using the change arguments; typing the
                // sixth digit gives 6, so all dots show and validate runs.
                val len: Int = fragment.requireView().findViewById<EditText>(R.id.otpBox).text.length
                setDots(len)
                if (len == 6) {
                    fragment.validate()
                }
            }

            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })
    }

    /**
     * Shows the first len dots and hides the rest; len 3 shows indices 0 to 2, while 0 hides all
     * six.
     */
    fun setDots(len: Int) {
        dots.forEachIndexed { id: Int, it: View ->
            it.visibility = if (id in 0 until len) View.VISIBLE else View.GONE
        }
    }

    fun onRestart(activity: Activity?) {
        val handler = Handler()
        // Runs pasteClipboard 500 ms later, on the Looper that the no-argument Handler bound to.
        handler.postDelayed(object : Runnable {
            override fun run() {
                pasteClipboard(activity)
            }
        }, 500)
    }

    fun pasteClipboard(activity: Activity?) {
        if (activity == null) return

        val clipboard: ClipboardManager? = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?

        val item = clipboard?.primaryClip?.getItemAt(0) ?: return
        val pasteText = item.text ?: return

        // Only exactly six characters that parse as an Int pass; "012345" passes, "12a456" stops
        // here.
        if (pasteText.length != 6) return
        if (pasteText.toString().toIntOrNull() == null) return

        // Then clears the clipboard
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""))

        // setText fires the text watcher, so a valid paste reaches validate.
        fragment.requireView().findViewById<EditText>(R.id.otpBox).setText(pasteText)
    }
}
