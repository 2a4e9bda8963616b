/*
 * Shows the app's version and a set of help links. The privacy policy, terms and knowledge base
 * entries each open a `WebViewFragment` with a URL and title on the activity's fragment manager,
 * and the support card starts an email chooser addressed to support.
 */
package io.tellerio.vpn.fragments

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.tellerio.vpn.R
import io.tellerio.vpn.views.SquareCardView

class InfoFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(tt: Boolean) = InfoFragment().apply {
            arguments = Bundle().apply {
                putBoolean("tt", tt);
            }
        }

        /**
         * Builds a string from the prefix, `versionName`, a dot, `versionCode` and ".R"; e.g.
         * version name 2.1 with code 40 gives the prefix followed by "2.1.40.R". If the package
         * lookup throws `NameNotFoundException`, the stack trace is printed and the fixed string
         * "00" is returned.
         */
        fun getDetailedVersion(context: Context?): String {
            try {
                val pInfo = context?.packageManager?.getPackageInfo(context.packageName, 0)
                val version = pInfo?.versionName
                val code = pInfo?.versionCode
                return "Vpnvendor $version.$code.R"
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return "00";
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.appVersion).text = getDetailedVersion(context);

        requireView().findViewById<TextView>(R.id.privacyPolicy).setOnClickListener {
            WebViewFragment.open(
                activity?.supportFragmentManager!!,
                "https://www.vpnvendor.example/mobile-privacy-policy.html",
                "Privacy policy"
            )
        }

        requireView().findViewById<TextView>(R.id.terms).setOnClickListener {
            WebViewFragment.open(
                activity?.supportFragmentManager!!,
                "https://www.vpnvendor.example/mobile-terms-and-conditions.html",
                "Terms & conditions"
            )
        }

        requireView().findViewById<SquareCardView>(R.id.knowledge).setOnClickListener {
            WebViewFragment.open(
                activity?.supportFragmentManager!!,
                "https://help.vpnvendor.example/",
                "Knowledge Base"
            )
        }

        requireView().findViewById<SquareCardView>(R.id.support).setOnClickListener {
            openMail();
        }
    }

    fun openMail() {
        // `ACTION_SENDTO` with a bare "mailto:" URI limits the chooser to email apps, while the
        // recipient comes from `EXTRA_EMAIL`; the intent is started in a new task.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vpnvendor.example"))
        startActivity(Intent.createChooser(intent, "Send mail using..."))
    }

}
