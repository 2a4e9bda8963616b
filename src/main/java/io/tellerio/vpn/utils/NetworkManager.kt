/*
 * Checks whether the active network runs over Wi-Fi, cellular or Ethernet, and derives a device
 * identifier. getMacAddress hashes the wlan0 hardware address with md5 and saves the result
 * through Preferences.saveUUID. When no address is usable, getUUID returns the stored value or
 * builds and saves a new one from Build fields. Both methods write the same Preferences slot, so
 * whichever writes last decides what later getUUID calls return.
 */
package io.tellerio.vpn.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import io.tellerio.vpn.providers.Preferences
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.UUID

class NetworkManager {

    companion object {

        val TAG = "NetworkManager"


        /**
         * True only for a Wi-Fi, cellular or Ethernet transport; this says nothing about whether
         * the internet is reachable, and a VPN-only network or no active network gives false.
         */
        fun isOn(context: Context?): Boolean {
            val connectivityManager = context?.getSystemService(
                    Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = connectivityManager.activeNetwork ?: return false
                val activeNetwork =
                        connectivityManager.getNetworkCapabilities(network) ?: return false
                return when {
                    activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    else -> false
                }
            }
            else {

                val nwInfo = connectivityManager.activeNetworkInfo ?: return false
                return nwInfo.type == ConnectivityManager.TYPE_WIFI ||
                        nwInfo.type == ConnectivityManager.TYPE_MOBILE ||
                        nwInfo.type == ConnectivityManager.TYPE_ETHERNET
            }

        }



        /**
         * The hash is recomputed on every call and overwrites the stored id. A device with no
         * interface named wlan0 (in any case), or any exception, falls back to getUUID.
         */
        fun getMacAddress(): String {
            try {
                val all: List<NetworkInterface> =
                        Collections.list(NetworkInterface.getNetworkInterfaces())
                for (nif in all) {
                    if (!nif.name.equals("wlan0", ignoreCase = true)) continue
                    // a missing hardware address ends up in the catch below
                    val macBytes = nif.hardwareAddress
                    // Builds upper-case hex pairs joined by colons, so six bytes give 17
                    // characters once the trailing colon is dropped.
                    val res1 = StringBuilder()
                    for (b in macBytes) {
                        res1.append(String.format("%02X:", b))
                    }
                    if (res1.isNotEmpty()) {
                        res1.deleteCharAt(res1.length - 1)
                    }
                    var mac = res1.toString()

                    mac = md5(mac)


                    // md5 is empty only if the MD5 algorithm is unavailable.
                    if(mac.isNotEmpty()) Preferences.saveUUID(mac)
                    else mac = getUUID()

                    return mac
                }
                Log.e("getMacAddress: ", "no network interface $all")
                return getUUID()
            } catch (ex: Exception) {
                Log.e("getMacAddress: ", ex.localizedMessage + " ")


                return getUUID()
            }
        }


        private fun getUUID() : String{

            val uid = Preferences.getUUID()
            if(uid ==null || uid.isEmpty() ){

                val devideInfo = Build.DISPLAY + Build.MODEL + Build.HARDWARE + Build.MANUFACTURER

                Log.e("build-id: ", "$devideInfo ")

                // The high half is the hash of the Build string with spaces removed, and the low
                // half is a fixed constant, so identical device fields always give the same id.
                val deviceuuid = UUID(devideInfo.replace(" ".toRegex(), "").hashCode().toLong(), -103832291L)
                // The 36-character UUID string minus its four dashes leaves 32 hex digits, and
                // substring(6) keeps the last 26.
                val uniqueId = deviceuuid.toString().replace("-", "").substring(6)
                Preferences.saveUUID(uniqueId)
                return uniqueId
            }
            else return uid
        }



         fun md5(s:String): String {
            try {
                val md = MessageDigest.getInstance("MD5")
                md.update(s.toByteArray())
                val messageDigest = md.digest()

                val hashtext = StringBuilder()

                for (b in messageDigest) {
                    // Masking maps negative bytes to 0..255 and the padding keeps two digits per
                    // byte, so 0x0A gives "0a" and the whole result is 32 lowercase hex digits.
                    var hex = Integer.toHexString(b.toInt() and 0xff)
                    while (hex.length < 2) {
                        hex = "0$hex"
                    }
                    hashtext.append(hex)
                }
                Log.e("md5:", hashtext.toString())

                return hashtext.toString()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                Log.e("md5:", e.localizedMessage.toString())
                return ""
            }
        }
    }
}
