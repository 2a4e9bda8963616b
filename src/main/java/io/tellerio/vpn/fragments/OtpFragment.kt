/*
 * Asks for a six-character verification code after a two-factor login and sends it with the user's
 * two-factor token. On success it stores the returned access token on the user, saves it and opens
 * the main screen. The user arrives through newInstance under the USER key and is read in
 * onCreate. onViewCreated builds an OtpField and forwards the host activity's restarts to it. The
 * verify button leads through validate and verify to proceed.
 */
package io.tellerio.vpn.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.tellerio.vpn.R
import io.tellerio.vpn.activities.ExtendedActivity
import io.tellerio.vpn.activities.MainActivity
import io.tellerio.vpn.models.User
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.views.OtpField

class OtpFragment : Fragment() {

    var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val bundle = arguments
        bundle?.let {
            // The arguments must hold a User under USER, because the cast is non-null.
            user = it.getSerializable(USER) as User
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_otp, container, false)
    }

    var otpField: OtpField? = null

    /**
     * The request in flight, disposed with the view so that its answer never reaches a view that
     * is gone.
     */
    var request: Disposable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        otpField = OtpField(this)
        (activity as ExtendedActivity).listenRestart(object : ExtendedActivity.RestartListener {
            override fun onRestart() {
                otpField?.onRestart(activity)
            }
        })

        requireView().findViewById<RelativeLayout>(R.id.verifyBtn).setOnClickListener {
            validate()
        }

    }

    fun validate() {

        val otp = requireView().findViewById<EditText>(R.id.otpBox).text.toString()

        // Only the length is checked here, so "12345" is rejected while any six characters pass.
        if (otp.length != 6) {
            requireView().findViewById<TextView>(R.id.errorBox).text =
                "Verification code should be 6 digits"
            return
        }

        verify(otp)
    }

    /**
     * The button is disabled while the request runs, so repeated taps cannot send a second code.
     * token2f must be set on the user, because `!!` fails on null.
     */
    fun verify(otp: String) {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.verifyBtn)?.isEnabled = false
        request = AppServer.verifyOtp(otp, user?.token2f!!).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe(
                { data ->
                    requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                        View.GONE
                    proceed(data.accessToken)
                    // Runs after proceed has already started MainActivity and finished the host.
                    requireView().findViewById<RelativeLayout>(R.id.verifyBtn)?.isEnabled = true
                },
                {
                    requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                        View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.verifyBtn)?.isEnabled = true
                    // On failure the entry is cleared and setDots gets 0 along with it, so the
                    // next attempt starts empty.
                    requireView().findViewById<EditText>(R.id.otpBox)?.setText("")
                    otpField?.setDots(0)
                    requireView().findViewById<TextView>(R.id.errorBox)?.text =
                        "Invalid verification code!"
                    Log.e("error", "" + it.message)
                }
            )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing with the view keeps a late answer from reaching requireView after the view is
        // gone.
        request?.dispose()
    }

    /**
     * The token may be null. It is stored as given before save.
     */
    fun proceed(token: String?) {
        user?.accessToken = token
        user?.save()
        startActivity(Intent(context, MainActivity::class.java))
        activity?.finish()
    }

    companion object {

        /**
         * One key shared by newInstance and onCreate.
         */
        val USER = "user"

        @JvmStatic
        fun newInstance(user: User): OtpFragment {
            val frag = OtpFragment()
            val bundle = Bundle()
            bundle.putSerializable(USER, user)
            frag.arguments = bundle
            return frag
        }
    }


}
