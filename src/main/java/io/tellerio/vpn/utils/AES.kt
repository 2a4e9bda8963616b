package io.tellerio.vpn.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class AES {

    companion object {

        /**
         * AES-128/ECB/PKCS5Padding over Base64 data, with the 16 characters of key as the key.
         * Returns null when the data can't be decrypted.
         */
        fun decrypt(key: String, data: String): String? {
            return try {
                val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"))
                String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), Charsets.UTF_8)
            } catch (e: Exception) {
                null
            }
        }
    }
}
