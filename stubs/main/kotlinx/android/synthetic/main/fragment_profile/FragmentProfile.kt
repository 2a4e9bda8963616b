// Stand-in for the synthetic view properties that Kotlin's Android Extensions plugin made from
// layout/fragment_profile.xml: the views ProfileFragment uses, found in its view.
package kotlinx.android.synthetic.main.fragment_profile

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import io.tellerio.vpn.R

val Fragment.fingerLayout: LinearLayout get() = requireView().findViewById(R.id.fingerLayout)
val Fragment.fingerSwitch: SwitchCompat get() = requireView().findViewById(R.id.fingerSwitch)
val Fragment.alwaysSwitch: SwitchCompat get() = requireView().findViewById(R.id.alwaysSwitch)
val Fragment.changePass: TextView get() = requireView().findViewById(R.id.changePass)
val Fragment.logout: TextView get() = requireView().findViewById(R.id.logout)
val Fragment.userName: TextView get() = requireView().findViewById(R.id.userName)
val Fragment.userEmail: TextView get() = requireView().findViewById(R.id.userEmail)
val Fragment.accountType: TextView get() = requireView().findViewById(R.id.accountType)
