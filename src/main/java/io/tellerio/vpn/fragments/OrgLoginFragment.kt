/*
 * Collects an organisation user's email and password, checks them locally and sends them to the
 * server. On success it either pushes the one-time code screen or opens the main screen.
 * newInstance packs the portal name and the VerifyOrgApi into the arguments, and onCreate reads
 * them back. onViewCreated wires the buttons, and the login button runs validate, which leads to
 * login and then proceed. The in-flight request is kept in `request` and disposed in
 * onDestroyView.
 */
package io.tellerio.vpn.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.textfield.TextInputEditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.tellerio.vpn.R
import io.tellerio.vpn.activities.MainActivity
import io.tellerio.vpn.models.User
import io.tellerio.vpn.models.VerifyOrgApi
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.providers.Preferences
import io.tellerio.vpn.utils.FormValidation
import io.tellerio.vpn.utils.NetworkManager
import org.json.JSONObject

class OrgLoginFragment : Fragment() {

    /**
     * Falls back to an empty string when the argument is missing. It is sent to the server login,
     * passed to the forgot-password screen and stored with the saved credentials.
     */
    var portalNameStr: String = ""
    private var api: VerifyOrgApi? = null

    /**
     * The request in flight, disposed with the view so that its answer never reaches a view that
     * is gone.
     */
    var request: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val bundle = arguments
        bundle?.let {
            portalNameStr = it.getString("portalName") ?: ""
            // The bundle must hold an "api" entry, because the cast is to a non-null type.
            api = it.getSerializable("api") as VerifyOrgApi
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_org_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val titleTv = requireView().findViewById<TextView>(R.id.title)
        titleTv.text = "Login to ${api?.orgName} Account"

        requireView().findViewById<RelativeLayout>(R.id.loginBtn).setOnClickListener {
            validate()
        }
        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<TextView>(R.id.forgotPassword).setOnClickListener {
            openForgot()
        }
    }

    /**
     * Skipped when the fragment has no activity.
     */
    fun openForgot() {
        activity?.supportFragmentManager?.let {
            ForgotPassFragment.open(portalNameStr, it)
        }
    }

    /**
     * Checks run in a fixed order, and the first failure writes its message to errorBox and stops.
     * For example, a valid email with password "abc1234" (7 characters) stops at the length check
     * and never reaches isPasswordValid. A password of only spaces is caught by the trimmed empty
     * check, but the length check counts the untrimmed text.
     */
    fun validate() {

        if (!NetworkManager.isOn(context)) {
            requireView().findViewById<TextView>(R.id.errorBox).text = "No internet connection!"
            return
        }

        val user = requireView().findViewById<AppCompatEditText>(R.id.userNameBox).text.toString()
        val pass = requireView().findViewById<TextInputEditText>(R.id.passwordBox).text.toString()

        if (user.trim().isEmpty()) {
            requireView().findViewById<TextView>(R.id.errorBox).text =
                "Email can't be empty"
            return
        }

        if (!FormValidation.isEmailValid(user)) {
            requireView().findViewById<TextView>(R.id.errorBox).text =
                "Please enter a valid email"
            return
        }

        if (pass.trim().isEmpty()) {
            requireView().findViewById<TextView>(R.id.errorBox).text =
                "Password can't be empty"
            return
        }

        if (pass.length < 8) {
            requireView().findViewById<TextView>(R.id.errorBox).text =
                "Password should contain minimum 8 characters"
            return
        }

        if (!FormValidation.isPasswordValid(pass)) {
            requireView().findViewById<TextView>(R.id.errorBox).text =
                "Incorrect password!"
            return
        }

        // Clears any earlier message before sending.
        requireView().findViewById<TextView>(R.id.errorBox).text = ""

        login(portalNameStr, user, pass)
    }

    fun login(portalName: String, userName: String, pass: String) {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // subscribeOn runs the call on an io thread. observeOn delivers both callbacks on the main
        // thread, which they need because they touch views. Any error, whatever its cause, shows
        // the same combined message.
        request = AppServer.login(userName, pass, portalName).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe(
                { data ->
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                    proceed(data)
                },
                {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.errorBox).text =
                        "Incorrect organisation name, email or password"
                    Log.e("error", "" + it.localizedMessage)
                }
            )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here stops a late answer from calling requireView after the view is gone.
        request?.dispose()
    }

    /**
     * The user name and password are read again from the boxes when the answer arrives, then saved
     * as one JSON string under the keys userName, password and portalName. The save happens before
     * the two-factor branch, so it occurs in both cases.
     */
    fun proceed(user: User) {

        val cred = JSONObject()
        cred.put(
            "userName",
            requireView().findViewById<AppCompatEditText>(R.id.userNameBox).text.toString()
        )
        cred.put(
            "password",
            requireView().findViewById<TextInputEditText>(R.id.passwordBox).text.toString()
        )
        cred.put("portalName", portalNameStr)

        Preferences.saveCredentials(cred.toString())

        if (user.is2fEnabled) {
            val ft: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
            ft?.setCustomAnimations(
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
            val fragment = OtpFragment.newInstance(user)
            // add, not replace, keeps this fragment under the code screen. The "otp" back-stack
            // entry lets back return to it.
            ft?.add(R.id.base, fragment)?.addToBackStack("otp")
            ft?.commit()
        } else {
            // Without two-factor, the user is saved at once and the host activity is finished, so
            // back does not return to login.
            user.save()
            startActivity(Intent(context, MainActivity::class.java))
            activity?.finish()
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(portalName: String, api: VerifyOrgApi): OrgLoginFragment {
            val frag = OrgLoginFragment()
            val bundle = Bundle()
            bundle.putString("portalName", portalName)
            bundle.putSerializable("api", api)
            frag.arguments = bundle
            return frag
        }
    }
}
