/*
 * Login screen that only inflates its layout on the shared base activity.
 */
package io.tellerio.vpn.activities

import android.os.Bundle
import io.tellerio.vpn.R

class LoginActivity : ExtendedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

    }
}
