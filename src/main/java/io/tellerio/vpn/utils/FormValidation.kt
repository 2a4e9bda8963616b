package io.tellerio.vpn.utils

import android.util.Patterns

class FormValidation {

    companion object {

        fun isEmailValid(email: String): Boolean {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        /**
         * Checks the characters only, not the length: no whitespace, at least one letter and one
         * digit.
         */
        fun isPasswordValid(password: String): Boolean {
            return password.none { it.isWhitespace() } && password.any { it.isLetter() }
                    && password.any { it.isDigit() }
        }
    }
}
