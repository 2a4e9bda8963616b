/*
 * Signs a user in with email and password. The login button runs validate, which checks the
 * network and then each field in a fixed order, and calls login only when every check passes.
 * login runs AppServer.login in the background, keeps the Disposable in request, and hands the
 * User to proceed. proceed stores the typed credentials in Preferences. It then either opens the
 * OTP step for two-factor users, or saves the user and moves on to MainActivity. Separate links
 * open the organisation login and forgot-password screens.
 */
package io.tellerio.vpn.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.tellerio.vpn.R
import io.tellerio.vpn.activities.MainActivity
import io.tellerio.vpn.models.User
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.providers.Preferences
import io.tellerio.vpn.utils.FormValidation
import io.tellerio.vpn.utils.NetworkManager

import kotlinx.android.synthetic.main.fragment_personal_login.*

import org.json.JSONObject

class PersonalLoginFragment : Fragment() {

    /**
     * The request in flight, disposed with the view so that its answer never reaches a view that
     * is gone.
     */
    var request: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,

        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {
        return inflater.inflate(R.layout.fragment_personal_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loginBtn.setOnClickListener {
            validate()
        }

        // VerifyOrgFragment is added on top of R.id.base, not swapped in, so this fragment stays
        // underneath and the "verifyOrgLogin" back-stack entry returns to it; the enter and pop
        // animations are the same pair.
        orgLogin.setOnClickListener {
            activity?.supportFragmentManager?.beginTransaction()
                ?.apply {
                    setCustomAnimations(
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right
                    )
                }
                ?.add(R.id.base, VerifyOrgFragment.newInstance())
                ?.addToBackStack("verifyOrgLogin")
                ?.commit()
        }

        forgotPassword.setOnClickListener {
            openForgot()
        }
    }

    fun openForgot() {
        // This does nothing when the fragment has no activity.
        activity?.supportFragmentManager?.let { ForgotPassFragment.open(null, it) }
    }

    fun validate() {

        if (!NetworkManager.isOn(context)) {

            errorBox.text = "No internet connection!"
        } else {

            val userName = userNameBox.text.toString()
            val pass = passwordBox.text.toString()
            if (userName.trim().isEmpty())
                errorBox.text = "Email can't be empty"
            else if (!FormValidation.isEmailValid(userName))
                errorBox.text = "Please enter a valid email"
            else if (pass.trim().isEmpty())
                errorBox.text = "Password can't be empty"
            else if (pass.length < 8) {
                errorBox.text = "Password should contain minimum 8 characters"
            } else if (!FormValidation.isPasswordValid(pass))
                errorBox.text = "Incorrect password!"
            else {
                // The old message is cleared before the request so it does not stay on screen
                // while the login runs.
                errorBox.text = ""

                login(userName, pass)
            }
        }
    }

    fun login(userName: String, pass: String) {

        // The progress bar is hidden again in both the success callback and the error callback.
        progressBar.visibility = View.VISIBLE

        // subscribeOn(io) runs the server call off the main thread, and observeOn(mainThread) lets
        // both callbacks touch the views.
        request = AppServer.login(userName, pass).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ user ->

                progressBar.visibility = View.GONE

                Log.e("user", user.toString())
                proceed(user)

            }, { e ->

                progressBar.visibility = View.GONE

                Log.e("login", e.localizedMessage.toString())
                // Every failure, from the network or the server, shows this one message; the real
                // cause only goes to the log.
                errorBox.text = "Incorrect email or password"
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing stops a late callback from touching views that have already been destroyed.
        request?.dispose()
    }

    fun proceed(user: User) {
        // This JSON holds only userName and password. ProfileFragment looks for a "portalName"
        // key, so credentials saved here show as a Personal Account.
        val data = JSONObject()
        data.put("userName", userNameBox.text.toString())
        data.put("password", passwordBox.text.toString())
        Preferences.saveCredentials(data.toString())

        // Users with two-factor auth must confirm an OTP before the session is saved
        if (user.is2fEnabled) {
            activity?.supportFragmentManager?.beginTransaction()
                ?.apply {
                    setCustomAnimations(
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right
                    )
                }
                ?.add(R.id.base, OtpFragment.newInstance(user))
                ?.addToBackStack("otp")
                ?.commit()

        } else {
            // The host activity is finished after MainActivity starts, so pressing back does not
            // return to the login screen.
            user.save()
            startActivity(Intent(context, MainActivity::class.java))
            activity?.finish()
        }

    }
}
