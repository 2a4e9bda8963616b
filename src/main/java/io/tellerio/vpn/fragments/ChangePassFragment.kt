/*
 * Fragment for changing the account password. The submit button runs validate(), which checks the
 * three fields in a fixed order and shows only the first failing message. When every check passes
 * it shows a progress bar and sends the change through AppServer on the IO scheduler, with results
 * delivered on the main thread. On success the user is logged out; any error is reported as a
 * wrong old password. A layout listener hides the top view whenever the window shrinks below its
 * first measured size.
 */
package io.tellerio.vpn.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.tellerio.vpn.R
import io.tellerio.vpn.models.User
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.utils.FormValidation

class ChangePassFragment : Fragment() {
    /**
     * Baseline gap between the root view's height and mainLayout's height, taken on the first
     * layout pass. A value of 0 means it has not been measured yet, so a first gap of 0 is
     * measured again on the next pass.
     */
    var initDiff = 0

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
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_change_pass, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<RelativeLayout>(R.id.submitBtn).setOnClickListener {
            validate()
        }
        (requireView().findViewById<RelativeLayout>(R.id.mainLayout)).viewTreeObserver.addOnGlobalLayoutListener {
            if (this.view?.findViewById<RelativeLayout>(R.id.mainLayout) != null) {
                val heightDiff =
                    requireView().findViewById<RelativeLayout>(R.id.mainLayout).rootView.height -
                            requireView().findViewById<RelativeLayout>(R.id.mainLayout).height
                if (initDiff == 0)
                    initDiff = heightDiff
                requireView().findViewById<RelativeLayout>(R.id.topView).visibility =
                    if (heightDiff > initDiff) View.GONE else View.VISIBLE
            }
        }

    }

    /**
     * The checks stop at the first failure. Each field must be non-blank and pass isPasswordValid,
     * the new and confirm values must match, and the old and new passwords need at least 8
     * characters. Blankness is tested on trimmed text, but the untrimmed values are validated and
     * sent.
     */
    fun validate() {
        val oldP = requireView().findViewById<AppCompatEditText>(R.id.oldPassword).text.toString()
        val newP = requireView().findViewById<EditText>(R.id.newPassword).text.toString()
        val confrimP = requireView().findViewById<EditText>(R.id.confirmPassword).text.toString()
        if (oldP.trim().isEmpty()) {
            requireView().findViewById<TextView>(R.id.errorBox).text =
                "Old password can't be empty"
            return
        } else if (!FormValidation.isPasswordValid(oldP)) {
            requireView().findViewById<TextView>(R.id.errorBox).text =
                "Incorrect old password!"
            return
        } else if (newP.trim().isEmpty()) {
            requireView().findViewById<TextView>(R.id.errorBox).text =
                "New password can't be empty"
            return
        } else if (!FormValidation.isPasswordValid(newP)) {
            requireView().findViewById<TextView>(R.id.errorBox).text =
                "Incorrect new password!"
            return
        } else if (confrimP.trim().isEmpty()) {
            requireView().findViewById<TextView>(R.id.errorBox).text =
                "Confirm password can't be empty"
            return
        } else if (!FormValidation.isPasswordValid(confrimP)) {
            requireView().findViewById<TextView>(R.id.errorBox).text =
                "Incorrect confirm password!"
            return
        } else if (newP != confrimP) {
            requireView().findViewById<TextView>(R.id.errorBox).text =
                "New and confirm password doesn't match"
            return
        } else if (oldP.length < 8 || newP.length < 8) {
            requireView().findViewById<TextView>(R.id.errorBox).text =
                "Password should contain minimum 8 characters"
            return
        }

        requireView().findViewById<TextView>(R.id.errorBox).text =
            ""
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
            View.VISIBLE

        // subscribeOn runs the call on the IO scheduler, and observeOn delivers both callbacks on
        // the main thread, so they can touch views.
        request = AppServer.changePassword(oldP, newP)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.GONE
                Log.e("change pass", it.toString())
                User.logOut(requireActivity())
            }, {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.errorBox).text =
                    "Incorrect old password"
            })

    }

    override fun onDestroyView() {
        super.onDestroyView()
        request?.dispose()
    }


    companion object {
        /**
         * Builds the fragment with the flag stored in its arguments under the key "tt".
         */
        @JvmStatic
        fun newInstance(tt: Boolean) =
            ChangePassFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("tt", tt)
                }
            }

        /**
         * Adds the fragment on top of the R.id.base container instead of replacing what is there,
         * with slide animations for entering and leaving. The "changepass" back-stack entry lets
         * back navigation, including backBtn, pop it.
         */
        fun open(fm: FragmentManager) {
            fm.beginTransaction().let { transaction ->
                transaction.setCustomAnimations(
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right,
                )
                transaction.add(
                    R.id.base,
                    newInstance(true)
                )
                    .addToBackStack("changepass")
                transaction.commit()
            }

        }
    }
}
