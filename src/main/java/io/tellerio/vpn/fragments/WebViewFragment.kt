/*
 * Shows a web page under a title bar with a back button. The URL and title travel as fragment
 * arguments built by newInstance and are read back in onCreate. open() adds the fragment over
 * R.id.base with slide animations and puts it on the back stack, so pressing back removes it.
 * JavaScript is enabled, and the progress bar is hidden once a page finishes loading.
 */
package io.tellerio.vpn.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.tellerio.vpn.R
import kotlinx.android.synthetic.main.fragment_web_view.view.*

// Fragment argument keys
private const val URL = "url"
private const val TITLE = "title"

class WebViewFragment : Fragment() {
    private var url: String? = null
    private var titleStr: String? = null

    /**
     * The arguments are read here, before onViewCreated uses them; with no arguments, both fields
     * stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString(URL)
            titleStr = it.getString(TITLE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().title.text = titleStr
        requireView().webView.settings.javaScriptEnabled = true

        requireView().webView.webViewClient = object: WebViewClient() {
            // The progress bar is hidden once loading has finished; it is not shown again for
            // later navigations inside the page.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                 requireView().progressBar?.visibility = View.GONE
            }
        }

        requireView().webView.loadUrl(url + "")

        requireView().backBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.onBackPressed()
            }

        })
    }


    companion object {

        @JvmStatic
        fun newInstance(url: String, title: String) =
            WebViewFragment().apply {
                arguments = Bundle().apply {
                    putString(URL, url)
                    putString(TITLE, title)
                }
            }


        /**
         * The animations are set before add, because a transaction applies them only to operations
         * added after them.
         */
        fun open(fm: FragmentManager, url: String, title: String) {
            fm
                .beginTransaction()
                .apply {
                    setCustomAnimations(
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right)
                }
                .also {
                    val webView = newInstance(url, title)
                    it.add(R.id.base, webView)
                    // The back-stack entry is named after the page title.
                    it.addToBackStack(title)
                    it.commit()
                }
        }
    }
}
