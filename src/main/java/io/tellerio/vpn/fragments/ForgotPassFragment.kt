/*
 * Collects an email address, checks it and asks the server to start a password reset for the
 * organization passed in the arguments, then shows the server's message under the form. `open`
 * adds the fragment over `R.id.base` on the back stack, and `onCreate` reads the organization
 * before the view exists so that `onViewCreated` can show it. The submit button runs `validate`,
 * which calls `send` only when every check passes. `send` keeps its subscription in `request`,
 * which `onDestroyView` disposes. A layout listener compares heights to hide the top view while
 * the soft keyboard is open.
 */
package io.tellerio.vpn.fragments

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.tellerio.vpn.R
import io.tellerio.vpn.models.EmptyResponse
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.utils.FormValidation
import io.tellerio.vpn.utils.NetworkManager

class ForgotPassFragment : Fragment() {

    /**
     * Organization from the arguments; when null the label is hidden and the reset is sent with
     * the portal name "default".
     */
    var org: String? = null;
    /**
     * Baseline gap between root height and main layout height, where 0 means not yet measured;
     * e.g. a first gap of 150 that grows to 900 when the keyboard opens hides the top view.
     */
    var initDiff = 0;

    /**
     * The request in flight, disposed with the view so that its answer never reaches a view that
     * is gone.
     */
    var request: Disposable? = null;

    companion object {
        @JvmStatic
        fun newInstance(org: String?) = ForgotPassFragment()
            .apply {
                arguments = Bundle().apply {
                    putString("org", org)
                }
            }

        /**
         * Adds rather than replaces, so the screen below stays in place, with slide animations for
         * both entering and popping.
         */
        fun open(org: String?, fm: FragmentManager) {
            val tr = fm.beginTransaction()
            tr.setCustomAnimations(
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            );
            var fragment = newInstance(org);
            // Stored on the back stack so Back pops this screen and shows the previous one again.
            tr.add(R.id.base, fragment).addToBackStack("changepass")
            tr.commit();
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before the view is built, since `onViewCreated` needs `org` to set up the label.
        arguments?.let {
            org = it.getString("org")
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_forgot_pass, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (org != null) {
            // Shows the organization followed by a fixed domain suffix.
            requireView().findViewById<TextView>(R.id.orgName).text = "$org.vpnvendor.example";
            requireView().findViewById<TextView>(R.id.orgName).visibility = View.VISIBLE;
        } else {
            requireView().findViewById<TextView>(R.id.orgName).visibility = View.GONE;
        }

        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<RelativeLayout>(R.id.submitBtn).setOnClickListener {
            validate();
        }

        val mainLayout = requireView().findViewById<RelativeLayout>(R.id.mainLayout)

        // Hide the top view while the soft keyboard takes up screen space
        val viewTreeObserver: ViewTreeObserver = mainLayout.viewTreeObserver!!;
        // Runs on every layout pass; the null check keeps `requireView` from throwing when a pass
        // arrives with no view.
        viewTreeObserver.addOnGlobalLayoutListener {
            if (this.view?.findViewById<RelativeLayout?>(R.id.mainLayout) != null) {
                val diff: Int =
                    requireView().findViewById<RelativeLayout>(R.id.mainLayout).rootView.height - requireView().findViewById<RelativeLayout>(
                        R.id.mainLayout
                    ).height
                // Only the first measured gap becomes the baseline; later, larger gaps mean the
                // keyboard has taken space.
                if (initDiff == 0) {
                    initDiff = diff;
                }
                requireView().findViewById<RelativeLayout>(R.id.topView).visibility =
                    if (diff > initDiff) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Checks run in order (network, blank after trimming, email format), and each failure writes
     * its message and returns, so only the first problem is shown. The untrimmed text is what is
     * checked and sent.
     */
    fun validate() {
        if (!NetworkManager.isOn(context)) {
            requireView().findViewById<TextView>(R.id.errorBox)
                .setTextColor(context?.resources?.getColor(R.color.errorColor) ?: Color.RED);
            requireView().findViewById<TextView>(R.id.errorBox).text = "No internet connection!";
            return;
        }

        val userEmail = requireView().findViewById<AppCompatEditText>(R.id.userNameBox).text.toString();
        val errorBox = requireView().findViewById<TextView>(R.id.errorBox);
        errorBox.setTextColor(context?.resources?.getColor(R.color.errorColor) ?: Color.RED);
        if (userEmail.trim().isEmpty()) {
            errorBox.text = "Email can't be empty";
            return;
        }

        if (!FormValidation.isEmailValid(userEmail)) {
            errorBox.text = "Please enter a valid email";
            return;
        }

        send(userEmail, org ?: "default")
    }

    /**
     * Shows the progress bar, runs the request on the IO scheduler and delivers the result on the
     * main thread, where both callbacks hide the bar again.
     */
    fun send(userName: String, portalName: String) {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE;

        request = AppServer.forgotPassword(userName, portalName)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe(Consumer<EmptyResponse>() {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                Log.e("resp", it.message + " " + it.status)
                // Only status 200 gets the success color; any other status still shows the
                // server's message, in the error color.
                val color =
                    if (it.status == 200) (context?.resources?.getColor(R.color.successColor)
                        ?: Color.GREEN) else (context?.resources?.getColor(R.color.errorColor)
                        ?: Color.RED)
                requireView().findViewById<TextView>(R.id.errorBox).setTextColor(color)
                requireView().findViewById<TextView>(R.id.errorBox).text = it.message;
            }, Consumer<Throwable>() {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.errorBox)
                    .setTextColor((context?.resources?.getColor(R.color.errorColor) ?: Color.RED))
                requireView().findViewById<TextView>(R.id.errorBox).text =
                    "Request failed for reset password";
                Log.e("error", "" + it.message);
            })
    }

    override fun onDestroyView() {
        super.onDestroyView();
        // Disposing stops late callbacks from calling `requireView` after the view is gone, where
        // it would throw.
        request?.dispose();
    }

}
