// Stand-in for the synthetic view properties that Kotlin's Android Extensions plugin made from
// layout/fragment_personal_login.xml: the views PersonalLoginFragment uses, found in its view.
package kotlinx.android.synthetic.main.fragment_personal_login

import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import io.tellerio.vpn.R

val Fragment.loginBtn: RelativeLayout get() = requireView().findViewById(R.id.loginBtn)
val Fragment.orgLogin: TextView get() = requireView().findViewById(R.id.orgLogin)
val Fragment.forgotPassword: TextView get() = requireView().findViewById(R.id.forgotPassword)
val Fragment.errorBox: TextView get() = requireView().findViewById(R.id.errorBox)
val Fragment.userNameBox: AppCompatEditText get() = requireView().findViewById(R.id.userNameBox)
val Fragment.passwordBox: TextInputEditText get() = requireView().findViewById(R.id.passwordBox)
val Fragment.progressBar: ProgressBar get() = requireView().findViewById(R.id.progressBar)
