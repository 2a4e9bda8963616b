package io.tellerio.vpn.activities

import android.os.Bundle
import io.tellerio.vpn.R

/**
 * The signed-in screen. Its layout's container base shows TabFragment, and other screens are added
 * over it.
 */
class MainActivity : ExtendedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
