/*
 * Runs a check before connecting to a VPN server. On construction it builds a six-digit code
 * dialog and logs in right away with the stored credentials. Password accounts go through
 * otpLogin, and the reply decides one of three outcomes: a blocking toast, the code dialog, or an
 * immediate onComplete(true). SSO accounts first check the organisation and may push an SSO login
 * fragment, which reports back through onComplete. validate needs userResp from the login step
 * before verify sends the entered code; subclasses receive the outcome in onComplete.
 */
package io.tellerio.vpn.fragments

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.tellerio.vpn.R
import io.tellerio.vpn.models.User
import io.tellerio.vpn.models.VerifyOrgApi
import io.tellerio.vpn.models.VpnServer
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.providers.Preferences

import org.json.JSONObject

abstract class ConnectOtpDialog(val activity: Activity, val server:VpnServer) {
    val TAG = "ConnectOtpDialog"
    val dialog = Dialog(activity)
    /**
     * Set only by a successful otpLogin; validate reads token2f from it, and null means no login
     * reply has arrived yet.
     */
    var userResp: User? = null
    /**
     * Holds exactly six indicator views, one per digit, because setDots indexes 0..5.
     */
    var dots = arrayOf<View>()

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.connect_otp)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Outside taps are ignored, so a tap can only leave through cancel, which reports false,
        // or through a successful verify.
        dialog.setCanceledOnTouchOutside(false)
        dots = arrayOf(dialog.findViewById(R.id.dot1),
                dialog.findViewById(R.id.dot2), dialog.findViewById(R.id.dot3), dialog.findViewById(R.id.dot4),
                dialog.findViewById(R.id.dot5), dialog.findViewById(R.id.dot6))
        dots.forEach {
            it.visibility = View.GONE
        }

        // Tapping the dot row focuses the code box, moves the cursor to its end and shows the
        // keyboard, since the box's text is what drives the dots.
        dialog.findViewById<LinearLayout>(R.id.otpLayout).setOnClickListener {
            dialog.findViewById<EditText>(R.id.otpBox).requestFocus()
            dialog.findViewById<EditText>(R.id.otpBox).setSelection(dialog.findViewById<EditText>(R.id.otpBox).text.length)
            val imm: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(dialog.findViewById(R.id.otpBox), InputMethodManager.SHOW_IMPLICIT)

        }

        dialog.findViewById<EditText>(R.id.otpBox).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // On each change the dots are redrawn from the length and any error is cleared. Going
            // from 5 to 6 characters calls validate with no button press, and text set by
            // pasteClipboard takes the same path.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                val len = dialog.findViewById<EditText>(R.id.otpBox).text.length
                setDots(len)
                dialog.findViewById<TextView>(R.id.errorBox).setText("")
                if (len == 6)
                    validate()
            }
        })

        dialog.findViewById<Button>(R.id.verifyBtn).setOnClickListener{
            validate()
        }

        dialog.findViewById<Button>(R.id.cancelBtn).setOnClickListener {
            dialog.dismiss()
            onComplete(false)
        }

        initialLogin()
    }

    fun setDots(count:Int) {
        // For example, count 3 shows dots 0 to 2 and hides 3 to 5, and count 0 hides all six.
        for (i in 0..5) {
            dots[i].visibility = if (i < count) View.VISIBLE else View.GONE
        }
    }
    abstract fun onComplete(res:Boolean)
    fun initialLogin() {
        // With no stored credentials or no logged-in user this returns quietly: the dialog never
        // shows and onComplete is never called.
        val credentials = Preferences.getCredentials() ?: return
        val user = User.getLoggedInUser() ?: return
        val credObj = JSONObject(credentials)

        val username = credObj.getString("userName")
        val portalName = if (credObj.has("portalName")) credObj.getString("portalName") else "default"

        // SSO accounts skip the password and otpLogin entirely.
        if (Preferences.isSSO()) {
            ssoLogin(portalName, username)
            return
        }

        val password = credObj.getString("password")
        // The request runs on the io scheduler, and results come back on the main thread so the
        // callbacks can touch views and show toasts.
        AppServer.otpLogin(username,password, user.orgId, server.serverId,portalName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    userResp = it
                    // If 2FA is enforced but not enabled, a toast blocks the connection without
                    // calling onComplete. If it is enforced and enabled, the dialog opens. If it
                    // is not enforced, the stored user's flag, not the reply's, chooses between
                    // the dialog and onComplete(true). A failed request logs the user out.
                    if (it.is2fEnforced) {

                        if (!it.is2fEnabled) {
                            Toast.makeText(activity,"You should enable 2 step verification to connect this server",Toast.LENGTH_LONG).show()
                            return@subscribe
                        } else {
                            dialog.show()
                        }
                    } else {
                        if (user.is2fEnabled) {

                            dialog.show()
                        } else {
                            onComplete(true)
                        }
                    }

                }, {
                    // on error logout
                    User.logOut(activity)
                })
    }
    fun validate() {
        Log.e(TAG, "validate")
        // A verify tap with, say, four digits stops here and shows the error without any request.
        if (dialog.findViewById<EditText>(R.id.otpBox).text.toString().length != 6) {
            dialog.findViewById<TextView>(R.id.errorBox).setText("Verification code should be 6 digits")
            return
        }

        userResp?.let { resp ->
            verify(resp.token2f!!)
        }?: kotlin.run {
            // With no login reply yet, the dialog closes with a toast and onComplete is not
            // called.
            dialog.dismiss()
            Toast.makeText(activity, "Unknown error, please retry", Toast.LENGTH_LONG).show()
        }
    }
    fun ssoLogin(portalName: String, userName: String) {
        Log.e("sso", "$portalName,$userName")
        AppServer.verifyOrg(portalName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Log.e("verify resp", "$it")
                    procceedSSO(portalName, userName, it)
                }, {
                    // A failed organisation check is logged and shown, and onComplete is not called.
                    Log.e("error", "${it.localizedMessage}")
                    Toast.makeText(activity,"Failed to authenticate",Toast.LENGTH_LONG).show()

                })
    }

    fun procceedSSO(portalName: String, userName: String, resp: VerifyOrgApi) {
        // SSO runs only when the flag equals 1 and a redirect URL is present; otherwise the
        // connection goes ahead at once.
        if (resp.isSsoEnabled == 1 && resp.redirectUrl.isNotEmpty()) {
            val completion = object : SSOnComplete() {
                override fun onResult(userObj: User?) {
                    userObj?.let {
                        // The authenticated email must match the stored username before the user
                        // is saved and true is reported. A mismatch or a null user only shows a
                        // toast.
                        if (it.userEmail == userName) {
                            it.save()
                            onComplete(true)
                        }else
                            Toast.makeText(activity,"Authenticated user is different",Toast.LENGTH_LONG).show()
                    }?:run{
                        Toast.makeText(activity,"Failed to authenticate",Toast.LENGTH_LONG).show()
                    }

                }

            }
            // The cast requires the host to be an AppCompatActivity and throws a
            // ClassCastException otherwise.
            val activity = activity as AppCompatActivity
            val ft = activity.supportFragmentManager.beginTransaction()
            val ssoFragment = SSOLoginFragment.newInstance(portalName, userName, resp, server.serverId )
            ssoFragment.onComplete = completion
            ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            // Added over R.id.base on the back stack, so the back key pops the SSO screen.
            ft.add(R.id.base, ssoFragment).addToBackStack("ssoLogin")
            ft.commit()
            Log.e("sso","opened")
        } else {
            onComplete(true)
        }
    }

    fun verify(token2f: String) {
        val otp = dialog.findViewById<EditText>(R.id.otpBox).text.toString()
        dialog.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        AppServer.verifyOtp(otp, token2f, server.serverId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // On success the dialog closes and true is reported.
                    dialog.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    Log.e("otpResp", "$it")
                    dialog.dismiss()
                    onComplete(true)
                }, {
                    dialog.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // Clearing the box fires the text watcher, which blanks errorBox, so the error
                    // message must be set after this line or it would be erased. The dialog stays
                    // open for another try.
                    dialog.findViewById<EditText>(R.id.otpBox).setText("")
                    setDots(0)
                    dialog.findViewById<TextView>(R.id.errorBox).setText("Invalid verification code!")
                    Log.e("error", "${it.message}")

                })
    }

    // Picks up a 6-digit code from the clipboard after a short delay, while the dialog shows
    fun onRestart(activity: Activity) {
        Handler().postDelayed({
            // isShowing is checked when the delay runs, because the dialog may have closed during
            // the 500 ms.
            if (dialog.isShowing) pasteClipboard(activity)
        },500)

    }

    fun pasteClipboard(activity: Activity?)  {
        activity?.let {
            val clipboard = it.getSystemService(Context.CLIPBOARD_SERVICE)
            (clipboard as? ClipboardManager)?.let {cli ->
                val clipItem = cli.primaryClip?.getItemAt(0) ?: return@let
                val text = clipItem.text ?: return@let
                // Accepts only six characters that parse as an Int. For example, "123456" passes,
                // while "12345a" and "12 345" do not.
                if (text.length == 6 && text.toString().toIntOrNull() != null) {
                    Log.e("clipboard","code pasted")
                    // The clipboard is emptied first so the same code is not pasted again on the
                    // next restart. Setting the box text then reaches the watcher, which calls
                    // validate.
                    cli.setPrimaryClip(ClipData.newPlainText("",""))
                    dialog.findViewById<EditText>(R.id.otpBox).setText(text)
                }
            }
        }

    }
}
