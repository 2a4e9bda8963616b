/*
 * Shows a screen where the user types an organisation name and checks that name with AppServer
 * before moving on to a login screen. The login button first checks connectivity and a non-empty
 * name, then runs the request on the io scheduler and handles the answer on the main thread. If
 * the answer carries a non-empty redirectUrl, SSOLoginFragment opens; otherwise OrgLoginFragment
 * opens, and both are added over R.id.base on the back stack. A finished SSO login comes back
 * through onComplete, which saves the credentials and the user, then starts MainActivity. The
 * pending request is kept in request and disposed in onDestroyView.
 */
package io.tellerio.vpn.fragments

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.tellerio.vpn.R
import io.tellerio.vpn.activities.MainActivity
import io.tellerio.vpn.models.User
import io.tellerio.vpn.models.VerifyOrgApi
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.providers.Preferences
import io.tellerio.vpn.utils.NetworkManager
import kotlinx.android.synthetic.main.fragment_verify_org.view.*
import org.json.JSONObject

class VerifyOrgFragment : Fragment() {

    /**
     * The request in flight, disposed with the view so that its answer never reaches a view that
     * is gone.
     */
    var request: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_verify_org, container, false)
    }

    /**
     * The width is 0, so LinearLayout hands out the row's space only by weight.
     */
    fun getParams(weight: Float): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight)
    }


    /**
     * Each weight is 1 plus that field's share of the total length, so the two weights always add
     * up to 3 and each field gets between a third and two thirds of the row; for example, a
     * 4-character name beside a 12-character suffix gives weights 1.25 and 1.75.
     */
    fun recalculateWidth() {
        // An empty field is measured by its hint, so the hint still has room before anything is
        // typed.
        val len1 = if (requireView().portalName.text.length > 0) requireView().portalName.text.length
                else requireView().portalName.hint.length

        val len2 = requireView().suffix.text.length

        val total = (len1 + len2).toFloat()
        requireView().portalName.layoutParams = getParams(1 + len1 / total)
        requireView().suffix.layoutParams = getParams(1 + len2 / total)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only afterTextChanged is used, so the widths are rebalanced after every edit.
        requireView().portalName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                recalculateWidth()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        requireView().backBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.onBackPressed()
            }
        })

        requireView().loginBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                validate()
            }
        })
    }

    /**
     * The SSO On Complete Listener
     */
    val onComplete = object : SSOnComplete() {
        // A null user means the SSO login did not produce an account.
        override fun onResult(user: User?) {
            if (user != null) {

                proceedSSO(user)
            } else {
                requireView().errorBox.text = "Failed to login"
            }
        }
    }

    fun pName() : String {
        return  requireView().portalName.text.toString()
    }

    /**
     * The connectivity check comes before the name check, and the error box is cleared before a
     * new request so an old message does not stay on screen.
     */
    fun validate() {
        if(!NetworkManager.isOn(context)) {
            requireView().errorBox.text = "No internet connection!"
            return
        }

        Log.e("portal", pName())

        if(pName().isEmpty()) {
            requireView().errorBox.text = "Organisation name can't be empty"
        } else {
            requireView().errorBox.text = ""
            verify(pName())
        }
    }

    /**
     * The progress bar stays visible until one of the two consumers hides it, and the returned
     * Disposable is kept so that onDestroyView can cancel it.
     */
    fun verify(portalName: String) {
        requireView().progressBar.visibility = View.VISIBLE

        request = AppServer
            .verifyOrg(portalName)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Consumer<VerifyOrgApi> {
                override fun accept(api: VerifyOrgApi?) {
                    requireView().progressBar.visibility = View.GONE
                    Log.e("verify resp", api.toString())
                    proceed(portalName, api!!)
                }
            }, object : Consumer<Throwable> {
                // Every failure, network errors included, is shown to the user as an invalid
                // organisation name.
                override fun accept(e: Throwable?) {
                    requireView().progressBar.visibility = View.GONE

                    requireView().errorBox.text = "Invalid organisation name"
                    Log.e("error", e?.localizedMessage + "")
                }

            })
    }

    /**
     * Disposing here stops the consumers from running without a view, where requireView would
     * throw.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        request?.dispose()
    }

    /**
     * If the fragment has no activity, the transaction chain is null and nothing happens; both
     * branches add the new fragment rather than replace this one, so back returns here.
     */
    fun proceed(portalName : String, resp: VerifyOrgApi) {
        val sso = resp.redirectUrl.isNotEmpty()

        activity?.supportFragmentManager?.beginTransaction()?.apply {
            setCustomAnimations(
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right)
        }?.also {
            when (sso) {
                true -> {
                    val login = SSOLoginFragment.newInstance(portalName, null, resp, 0)
                    // Only the SSO screen reports back to this fragment; the other login path does
                    // not use onComplete.
                    login.setComplete(onComplete)

                    it.add(R.id.base, login).addToBackStack("orgLogin")
                    it.commit()
                }
                false -> {
                    val login = OrgLoginFragment.newInstance(portalName, resp)

                    it.add(R.id.base, login).addToBackStack("orgLogin")
                    it.commit()

                }
            }


        }

    }

    /**
     * The portal name is read from the field at completion time, and the host activity is finished
     * so that back does not return to the login screens.
     */
    fun proceedSSO(user: User) {
        val pref = JSONObject()
        pref.put("userName", user.userEmail)
        pref.put("portalName", pName())

        Preferences.saveCredentials(pref.toString())
        user.save()

        startActivity(Intent(context, MainActivity::class.java))

        activity?.finish()
    }


    companion object {

        @JvmStatic
        fun newInstance() =
            VerifyOrgFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
