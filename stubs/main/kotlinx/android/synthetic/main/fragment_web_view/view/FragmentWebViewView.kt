// Stand-in for the synthetic view properties that Kotlin's Android Extensions plugin made from
// layout/fragment_web_view.xml, view form: the views WebViewFragment uses, found below a view.
package kotlinx.android.synthetic.main.fragment_web_view.view

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import io.tellerio.vpn.R

val View.title: TextView get() = findViewById(R.id.title)
val View.webView: WebView get() = findViewById(R.id.webView)
val View.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val View.backBtn: ImageView get() = findViewById(R.id.backBtn)
