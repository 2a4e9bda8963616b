package io.tellerio.vpn.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.tellerio.vpn.R
import io.tellerio.vpn.models.User
import io.tellerio.vpn.models.VerifyOrgApi
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.utils.AES
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class SSOLoginFragment : Fragment() {
    /**
     * Its redirectUrl is the base of the login URL built in createUrl.
     */
    private var api: VerifyOrgApi? = null
    var portalNameStr: String? = null
    var userName: String? = null
    /**
     * Zero when no server was chosen. createUrl then writes 0 as its first field, and any positive
     * id writes 1.
     */
    var serverId: Int = 0
    /**
     * Kept only in memory, not in the arguments bundle. Each onResult call uses ?. and does
     * nothing while this is null.
     */
    var onComplete: SSOnComplete? = null

    /**
     * The validation request in flight and the network callback, both released with the view, so
     * that neither reaches a view that is gone.
     */
    var authRequest: Disposable? = null
    var networkCallback: ConnectivityManager.NetworkCallback? = null

    companion object {
        @JvmStatic
        fun newInstance(
                portalName: String,
                userName: String?,
                api: VerifyOrgApi,
                serverId: Int
        ): SSOLoginFragment {
            // The bundle keys here must match the ones onCreate reads.
            val fragment = SSOLoginFragment()
            val args = Bundle()
            args.putSerializable("api", api)
            args.putString("portalName", portalName)
            args.putString("userName", userName)
            args.putInt("serverId", serverId)
            fragment.arguments = args
            return fragment
        }
    }

    fun setComplete(onComplete: SSOnComplete) {
        this.onComplete = onComplete
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the fields keep their defaults: api null, names null, serverId 0.
        arguments?.let {
            // The cast is to a non-null type, so arguments that lack "api" make this throw.
            api = it.getSerializable("api") as VerifyOrgApi
            portalNameStr = it.getString("portalName")
            userName = it.getString("userName")
            serverId = it.getInt("serverId")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sso_login, container, false)
    }

    fun clearCookies(context: Context?) {
        // From API 22 the removal runs asynchronously and flush persists it. Older versions need a
        // Context for CookieSyncManager, so a null context there leaves the cookies in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else if (context != null) {
            val cookieSyncManager = CookieSyncManager.createInstance(context)
            cookieSyncManager.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncManager.stopSync()
            cookieSyncManager.sync()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Called here rather than in onCreateView because it uses requireView.
        setWebView()

        // Both exits pop the fragment and then report null, which the callback receives as a
        // cancelled login.
        requireView().findViewById<Button>(R.id.backBtn).setOnClickListener {
            activity?.onBackPressed()
            onComplete?.onResult(null)
        }

        requireView().findViewById<TextView>(R.id.goBack).setOnClickListener {
            activity?.onBackPressed()
            onComplete?.onResult(null)
        }

        val request = NetworkRequest.Builder().addCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
        )

        val connectivityManager =
                context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Network callbacks arrive off the main thread, hence runOnUiThread. The callback is
        // stored so onDestroyView can unregister this same instance.
        connectivityManager.registerNetworkCallback(request.build(), object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Guards requireActivity, which throws once the fragment is detached.
                if (activity == null) return
                requireActivity().runOnUiThread {
                    // Stuff that updates the UI
                    val no_internet = requireView().findViewById<RelativeLayout>(R.id.no_internet)
                    no_internet.visibility = View.GONE
                    val webView = requireView().findViewById<WebView>(R.id.webView)
                    // Reloads only if the page was hidden, by onLost or onFailed. The first
                    // onAvailable, fired for an already connected network, then does not reload
                    // the page that was just loaded.
                    if (webView.visibility == View.GONE) {
                        requireView().findViewById<WebView>(R.id.webView).visibility =
                                View.VISIBLE
                        setWebView()
                    }
                }
            }

            override fun onLost(network: Network) {
                if (activity == null) return
                requireActivity().runOnUiThread {
                    // Stuff that updates the UI
                    val no_internet = requireView().findViewById<RelativeLayout>(R.id.no_internet)
                    no_internet.visibility = View.VISIBLE
                    requireView().findViewById<WebView>(R.id.webView).visibility = View.GONE
                }
            }
        }.also { networkCallback = it })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        authRequest?.dispose()
        networkCallback?.let {
            (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setWebView() {
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        // Every URL returns true, so the WebView never navigates by itself. Ordinary links are
        // loaded explicitly, and the app redirect is handled here.
        requireView().findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.e("urls", url)
                // Uses contains, so the scheme string matches anywhere in the URL, not only as a
                // prefix.
                if (url.contains("tellerio://")) {
                    val uri = Uri.parse(url)
                    try {
                        var token = uri.getQueryParameter("token") ?: ""
                        // getQueryParameter decodes '+' as a space, so this puts back the '+'
                        // characters of the encoded token, for example "ab cd" becomes "ab+cd".
                        token = token.replace(" ", "+")
                        // A missing status defaults to 2, which takes the failure branch.
                        val status = uri.getQueryParameter("status") ?: "2"
                        if (status.toInt() == 1) {
                            // The key is the first 16 characters of AppServer.clientId (see
                            // clientId). A null result counts as a decryption failure.
                            val dec = AES.decrypt(clientId(), token)
                            if (dec != null) {
                                procceed(dec)
                            } else onFailed("Failed to decrypt token")
                        }
                        else {
                            onFailed("Failed to login")
                        }
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                        onFailed(e.message ?: "Failed to login")
                    }
                } else {
                    view.loadUrl(url)
                }
                return true
            }

        }

        // Cache, history and cookies are cleared before each load, so the login page starts
        // without state from an earlier session.
        requireView().findViewById<WebView>(R.id.webView).clearCache(true)
        requireView().findViewById<WebView>(R.id.webView).clearHistory()
        clearCookies(activity)
        requireView().findViewById<WebView>(R.id.webView).loadUrl(createUrl())
    }

    /**
     * Swaps the WebView for the error layout and shows the given message.
     */
    fun onFailed(err: String){
        requireView().findViewById<WebView>(R.id.webView).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.errorLayout).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.errorBox).text = err
    }

    /**
     * Hides the page behind a progress bar while the decrypted token is checked. The request runs
     * on the io scheduler and its results return on the main thread. On success the fragment pops
     * itself and reports the User. On error it shows the error layout without a new message. The
     * Disposable is kept so onDestroyView can cancel the request.
     */
    fun procceed(token: String) {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        requireView().findViewById<WebView>(R.id.webView).visibility = View.GONE
        authRequest = AppServer.authSSO(token).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ user: User ->
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    Log.e("user", user.toString())
                    activity?.onBackPressed()
                    onComplete?.onResult(user)
                }) { e ->
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.errorLayout).visibility = View.VISIBLE
                    Log.e("error", "" + e.localizedMessage)
                }
    }

    fun clientId(): String {
        // Same 16-character prefix that AES.decrypt receives as its key in
        // shouldOverrideUrlLoading.
        return AppServer.clientId.substring(0, 16)
    }

    /**
     * Builds a comma-separated string, for example serverId 5 and userName "bob" give
     * "1,5,<clientId>,android,realme,<sdk>,bob". It encodes that as UTF-8 and then Base64, and
     * appends it to the API's redirectUrl as the id parameter. A null userName is written as the
     * text "null".
     */
    fun createUrl(): String {
        val clientId = AppServer.clientId
        Log.e("clientID", "$clientId  : ${clientId.length}")
        val params = ((if (serverId > 0) 1 else 0).toString() + "," +
                serverId + "," + clientId + "," + "android" +
                "," + "realme" + "," + Build.VERSION.SDK_INT + "," + userName)
        Log.e("url params", params)
        val data = params.toByteArray(Charset.forName("UTF-8"))
        val base64 = Base64.encodeToString(data, Base64.DEFAULT)
        val url = "${api?.redirectUrl}?id=$base64"
        Log.e("url", url)
        return url
    }
}
