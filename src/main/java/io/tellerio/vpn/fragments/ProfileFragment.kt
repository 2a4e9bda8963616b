/*
 * Shows the logged-in user's name, email and account type. It also offers switches for biometric
 * unlock and always-connected mode, plus change-password and logout actions. Both switches are set
 * from Preferences before their listeners are attached, so those starting values do not fire the
 * listeners. A biometric switch change goes through a Biometric prompt, and only a successful
 * prompt stores the new value. The always-connected switch saves locally first and then tells the
 * server in the background.
 */
package io.tellerio.vpn.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import io.reactivex.schedulers.Schedulers
import io.tellerio.vpn.R
import io.tellerio.vpn.models.User
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.providers.Biometric
import io.tellerio.vpn.providers.Preferences
import io.tellerio.vpn.views.CustomDialogs

import kotlinx.android.synthetic.main.fragment_profile.*

import org.json.JSONObject

class ProfileFragment : Fragment() {
    companion object {
        @JvmStatic
        fun newInstance(tt: Boolean): ProfileFragment {
            val fragment = ProfileFragment()
            fragment.arguments = Bundle().apply {
                putBoolean("tt", tt)
            }
            return fragment
        }
    }

    var biometric: Biometric? = null

    override fun onCreateView(
        inflater: LayoutInflater,

        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Devices without biometric support never see the fingerprint row.
        fingerLayout.visibility = if (Biometric.isSupported(context)) View.VISIBLE else View.GONE
        fingerSwitch.isChecked = Preferences.isBiometricEnabled()
        alwaysSwitch.isChecked = Preferences.isAlwaysConnected()

        biometric = Biometric(activity, object : Biometric.Callback {
            override fun onSuccess() {
                // The switch is read at the moment of success, so the stored value matches the
                // state the user toggled to.
                Preferences.saveFingerSettings(fingerSwitch.isChecked)
            }

            // Revert the switch to the stored setting when authentication does not succeed
            override fun onFailed() {
                // Resetting from Preferences undoes the user's toggle, because the stored value
                // changes only in onSuccess.
                fingerSwitch.isChecked = Preferences.isBiometricEnabled()
            }

            override fun onCancelled() {
                fingerSwitch.isChecked = Preferences.isBiometricEnabled()
            }

        })

        fingerSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            biometric?.let { if (!it.isAuthed) it.show() }
        }

        changePass.setOnClickListener {
            ChangePassFragment.open(activity?.supportFragmentManager!!)
        }

        // SSO accounts have no change-password option.
        changePass.visibility =
            if (Preferences.isSSO()) View.GONE else View.VISIBLE

        logout.setOnClickListener {
            CustomDialogs.yesNo(context, "Are you sure want to Logout?", "YES", "NO", object : CustomDialogs.Positive {
                override fun onPositive() {
                    // Logout runs only after the user confirms with YES.
                    User.logOut(activity)
                }

            })
        }

        alwaysSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            Preferences.saveAlwaysConnected(isChecked)
            // A server error is only logged, and the preference saved just above is not rolled
            // back.
            AppServer.alwaysConnect(isChecked).subscribeOn(Schedulers.io())
                .subscribe({}, { Log.e("error", "" + it.localizedMessage) })
        }

        setUser()
    }

    fun setUser() {
        // When there is no logged-in user, the name, email and account-type views keep their
        // layout defaults.
        val user = User.getLoggedInUser()
        user?.let {
            userName.text =
                user.firstName.capitalize() + " " + user.lastName.capitalize()
            userEmail.text = user.userEmail

            val cred = Preferences.getCredentials()

            cred?.let {
                val data = JSONObject(cred)
                // Any stored credentials with a "portalName" key are labelled as an organisation
                // account. With no stored credentials, accountType is left unchanged.
                accountType.text = if (data.has("portalName")) "Organisation Account" else "Personal Account"
            }
        }
    }
}
