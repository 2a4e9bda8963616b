// Stand-in for the synthetic view properties that Kotlin's Android Extensions plugin made from
// layout/fragment_verify_org.xml, view form: the views VerifyOrgFragment uses, found below a view.
package kotlinx.android.synthetic.main.fragment_verify_org.view

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import io.tellerio.vpn.R

val View.portalName: EditText get() = findViewById(R.id.portalName)
val View.suffix: TextView get() = findViewById(R.id.suffix)
val View.backBtn: ImageView get() = findViewById(R.id.backBtn)
val View.loginBtn: RelativeLayout get() = findViewById(R.id.loginBtn)
val View.errorBox: TextView get() = findViewById(R.id.errorBox)
val View.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
