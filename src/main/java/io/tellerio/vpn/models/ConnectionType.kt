package io.tellerio.vpn.models

import io.tellerio.vpn.providers.Preferences

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

data class ConnectionType(
    val connectionType: String,
    val vpnProtocol: String,
    val vpnPort: String,
    val vpnObfuscate: String,
    val vpnCustom: String?,
    val defaultType: String
) {
    /**
     * Declared outside the constructor, so it is left out of equals, hashCode, toString and copy.
     * It stays -1 until a caller assigns it.
     */
    var serverId: Int = -1

    companion object {
        /**
         * Looks up the saved label using only the first entry's serverId and returns the entry
         * whose name() equals it. With no saved label or no match it returns the first entry. An
         * empty list throws IndexOutOfBoundsException.
         */
        fun getDefault(protocols: ArrayList<ConnectionType>): ConnectionType {
            val defaultType = Preferences.getDefaultProtocol(protocols[0].serverId)
            if (defaultType != null) {
                for (i in protocols) {
                    if (defaultType.equals(i.name()))
                        return i
                }
                return protocols[0]
            } else {
                return protocols[0]
            }
        }

        /**
         * serverId is not written, so entries rebuilt by fromJsonArr have -1 until it is set
         * again.
         */
        fun toJsonString(types: ArrayList<ConnectionType>): String {
            val jsonArray = JSONArray()

            for (i in types) {
                val jsonObject = JSONObject()
                jsonObject.put("connectionType", i.connectionType)
                jsonObject.put("vpnProtocol", i.vpnProtocol)
                jsonObject.put("vpnPort", i.vpnPort)
                jsonObject.put("vpnObfuscate", i.vpnObfuscate)
                jsonObject.put("vpnCustom", i.vpnCustom)
                jsonObject.put("defaultType", i.defaultType)

                jsonArray.put(jsonObject)
            }

            return jsonArray.toString()
        }

        /**
         * Every key but vpnCustom must be present, or getString throws JSONException. toJsonString
         * leaves out a null vpnCustom, which reads back as null.
         */
        fun fromJsonArr(str: String): ArrayList<ConnectionType> {
            val jsonArray = JSONArray(str)
            val array = ArrayList<ConnectionType>()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val connectionType = jsonObject.getString("connectionType")
                val vpnProtocol = jsonObject.getString("vpnProtocol")
                val vpnPort = jsonObject.getString("vpnPort")
                val vpnObfuscate = jsonObject.getString("vpnObfuscate")
                val vpnCustom = jsonObject.optString("vpnCustom", null)
                val defaultType = jsonObject.getString("defaultType")
                array.add(
                    ConnectionType(
                        connectionType,
                        vpnProtocol,
                        vpnPort,
                        vpnObfuscate,
                        vpnCustom,
                        defaultType
                    )
                )
            }
            return array
        }
    }

    fun name(): String {
        var name = connectionType
        if (!vpnProtocol.equals("null"))
            name = "$name $vpnProtocol"
        if (!vpnPort.equals("null"))
            name = "$name $vpnPort"
        if (!vpnCustom.equals("null"))
            name = "$name (Custom) "
        if (!vpnObfuscate.equals("null"))
            name = "$name (Obfuscate) "
        return name
    }

    /**
     * Applies the same checks as name() but leaves out the type. The result starts with a space,
     * e.g. " UDP 1194".
     */
    fun portProtocol(): String {
        var name = ""
        if (!vpnProtocol.equals("null"))
            name = "$name $vpnProtocol"
        if (!vpnPort.equals("null"))
            name = "$name $vpnPort"
        return name
    }

    /**
     * Empty when both fields are "null". Custom alone gives " (Custom) ".
     */
    fun custom(): String {
        var name = ""
        if (!vpnCustom.equals("null"))
            name = "$name (Custom) "
        if (!vpnObfuscate.equals("null"))
            name = "$name (Obfuscate) "
        return name
    }

    fun isObfuscate(): Boolean {
        return !vpnObfuscate.equals("null")
    }


    /**
     * With no saved label, the first entry's name() counts as the default, which matches
     * getDefault's fallback.
     */
    fun isDefault(protocols: ArrayList<ConnectionType>): Boolean {
        val dp = Preferences.getDefaultProtocol(serverId) ?: protocols[0].name()

        return dp.equals(name())
    }

    /**
     * Overwrites the saved default for this serverId. Call it after serverId is set, or the label
     * is stored under -1.
     */
    fun setAsDefault() {
        Preferences.saveProtocolDefault(serverId, name())
    }
}
