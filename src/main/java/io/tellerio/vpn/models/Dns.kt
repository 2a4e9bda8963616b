/*
 * Holds two DNS server strings and converts them to and from a JSON object with keys dns1 and
 * dns2.
 */
package io.tellerio.vpn.models

import org.json.JSONObject

data class Dns(
    val dns1: String,
    val dns2: String
) {
    companion object {
        fun toJsonString(dns: Dns): String {
            val jsonObject = JSONObject()
            jsonObject.put("dns1", dns.dns1)
            jsonObject.put("dns2", dns.dns2)
            return jsonObject.toString()
        }

        /**
         * getString throws JSONException if either key is missing. toJsonString writes both keys,
         * so its output reads back.
         */
        fun fromJson(str: String): Dns {
            val jsonObject = JSONObject(str)
            val dns1 = jsonObject.getString("dns1")
            val dns2 = jsonObject.getString("dns2")
            return Dns(dns1, dns2)
        }


    }
}
