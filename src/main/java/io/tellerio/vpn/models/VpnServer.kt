/*
 * VpnServer holds one server's details and builds a connection config text from them by filling
 * Constants.CONFIGURATION_STRING_TEMPLATE. listProtocols filters the connection types and tags
 * each with this server's id, and getConfig picks its type from that filtered list.
 * isCurrentServer and isServerConnected match this server by serverId alone, one against the
 * repository's current server and the other against the OVpnManager singleton. The companion
 * writes the server to a flat JSON string, holding dnses and connectionTypes as nested JSON
 * strings, and fromJson reads that shape back.
 */
package io.tellerio.vpn.models

import com.google.gson.annotations.SerializedName

import io.tellerio.vpn.App
import io.tellerio.vpn.Constants
import io.tellerio.vpn.providers.OVpnManager

import org.json.JSONObject

import java.util.Locale

/**
 * All these properties are in the primary constructor, so equals and hashCode cover every one of
 * them. Since defaultServer is a var, changing it after construction changes equality and the
 * hash.
 */
data class VpnServer(
    val serverId: Int,
    val serverName: String,
    val ipAddress: String,
    val serverCn: String,
    val caCn: String,
    val userCn: String,
    val locationName: String?,
    val providerName: String,
    val ipsecExpiryDate: String,
    val ipsecSerialNumber: String,
    var defaultServer: Boolean,
    val pfxLink: String,
    val derLink: String,
    val caCert: String,
    val userCert: String,
    val userKey: String,
    val tlsauthKey: String,
    val expiryDate: String,
    val status: Int,
    val obfuscateKey: String,
    val authenticatedSession: Boolean,
    @SerializedName("dns") val dnses: Dns,
    val connectionTypes: ArrayList<ConnectionType>,
) {

    /**
     * Returns a new list, but its elements are the same ConnectionType objects held in
     * connectionTypes. For example, [UDP, IKEV2, TCP] gives [UDP, TCP].
     */
    fun listProtocols(): ArrayList<ConnectionType> {
        var results = ArrayList<ConnectionType>()

        for (connectionType in connectionTypes) {
            // The serverId is set before the filter, so IKEV2 entries are also tagged with this
            // server's id. Each call repeats this mutation.
            connectionType.serverId = serverId

            // This match is case-sensitive, so a type named "ikev2" would be kept.
            if (connectionType.connectionType != "IKEV2") {
                results.add(connectionType)
            }
        }
        return results
    }

    fun locProviderName(): String {
        // Guards against both a real null and the literal text "null". A provider "P" with
        // location "L" gives "P | L", and a provider "P" with no location gives "P".
        return if (locationName != null && locationName != "null") {
            "$providerName | $locationName"
        } else {
            providerName
        }
    }

    /**
     * Two servers with the same serverId count as current even when their other fields differ.
     */
    fun isCurrentServer(): Boolean {
        val server = App.repo.getCurrentServer()
        if (server != null && server.serverId == serverId) {
            return true
        }
        return false
    }

    /**
     * Returns false whenever another server is active, even if that server is connected.
     */
    fun isServerConnected(): Boolean {
        val server = OVpnManager.getInstance().server

        if (server != null && server.serverId == serverId) {
            return OVpnManager.getInstance().isConnected()
        }
        return false
    }

    fun getConfig(): String {
        val dns1 = dnses.dns1

        // Throws if no default can be chosen from the non-IKEV2 types, for example when every type
        // is IKEV2. Using its protocol below throws if that type has none.
        val connectionType = ConnectionType.getDefault(listProtocols())

        val vpnProtocol = connectionType.vpnProtocol
        val vpnPort = connectionType.vpnPort
        // The protocol is compared case-insensitively. For "UDP" or "udp", the
        // explicit-exit-notify line plus its newline fills that slot, while any other protocol
        // leaves it empty.
        val nobind = if (vpnProtocol.lowercase(Locale.getDefault()) == "udp") "explicit-exit-notify\n" else ""
        val obfuscate = if (connectionType.isObfuscate()) "scramble obfuscate $obfuscateKey" else ""

        return String.format(
            Constants.CONFIGURATION_STRING_TEMPLATE,
            ipAddress,
            vpnPort,
            vpnProtocol.lowercase(Locale.getDefault()),
            caCert,
            userCert,
            userKey,
            nobind,
            tlsauthKey,
            obfuscate, dns1
        )
    }

    companion object {
        fun toJsonString(server: VpnServer): String {
            val jsonObject = JSONObject()
            jsonObject.apply {
                put("serverId", server.serverId)
                put("serverName", server.serverName)
                put("ipAddress", server.ipAddress)
                put("serverCn", server.serverCn)
                put("caCn", server.caCn)
                put("userCn", server.userCn)
                put("locationName", server.locationName)
                put("providerName", server.providerName)

                put("ipsecExpiryDate", server.ipsecExpiryDate)
                put("ipsecSerialNumber", server.ipsecSerialNumber)
                put("defaultServer", server.defaultServer)
                put("pfxLink", server.pfxLink)
                put("derLink", server.derLink)
                put("caCert", server.caCert)
                put("userCert", server.userCert)
                put("userKey", server.userKey)
                put("tlsauthKey", server.tlsauthKey)

                put("expiryDate", server.expiryDate)
                put("status", server.status)
                put("obfuscateKey", server.obfuscateKey)
                put("authenticatedSession", server.authenticatedSession)

                // Dns.toJsonString returns a string, so the DNS data is stored as an escaped JSON
                // string rather than a nested object. fromJson relies on this and reads it back
                // with getString.
                put("dnses", Dns.toJsonString(server.dnses))

                put("connectionTypes", ConnectionType.toJsonString(server.connectionTypes))
            }

            return jsonObject.toString()
        }

        /**
         * Every key but locationName is required, and a missing key or a wrong type throws
         * JSONException. toJsonString leaves out a null locationName, which reads back as null.
         * This is the inverse of toJsonString, so key names must match exactly.
         */
        fun fromJson(str: String): VpnServer {
            val jsonObject = JSONObject(str)
            val serverId = jsonObject.getInt("serverId")
            val serverName = jsonObject.getString("serverName")
            val ipAddress = jsonObject.getString("ipAddress")
            val serverCn = jsonObject.getString("serverCn")
            val caCn = jsonObject.getString("caCn")
            val userCn = jsonObject.getString("userCn")
            val locationName = jsonObject.optString("locationName", null)
            val providerName = jsonObject.getString("providerName")

            val ipsecExpiryDate = jsonObject.getString("ipsecExpiryDate")
            val ipsecSerialNumber = jsonObject.getString("ipsecSerialNumber")
            val defaultServer = jsonObject.getBoolean("defaultServer")
            val pfxLink = jsonObject.getString("pfxLink")
            val derLink = jsonObject.getString("derLink")
            val caCert = jsonObject.getString("caCert")
            val userCert = jsonObject.getString("userCert")
            val userKey = jsonObject.getString("userKey")
            val tlsauthKey = jsonObject.getString("tlsauthKey")

            val expiryDate = jsonObject.getString("expiryDate")
            val status = jsonObject.getInt("status")
            val obfuscateKey = jsonObject.getString("obfuscateKey")
            val authenticatedSession = jsonObject.getBoolean("authenticatedSession")
            val dnses = Dns.fromJson(jsonObject.getString("dnses"))

            // The connection types are read as a string for the same reason, since toJsonString
            // stores them as serialized text. ConnectionType.fromJsonArr parses that text.
            val jsonArr = jsonObject.getString("connectionTypes")
            val connectionsTypes = ConnectionType.fromJsonArr(jsonArr)

            // The arguments are positional and follow the constructor order exactly. Note that
            // several of them are Strings that a swap would not catch at compile time.
            return VpnServer(
                serverId,
                serverName,
                ipAddress,
                serverCn,
                caCn,
                userCn,
                locationName,
                providerName,
                ipsecExpiryDate,
                ipsecSerialNumber,
                defaultServer,
                pfxLink,
                derLink,
                caCert,
                userCert,
                userKey,
                tlsauthKey,
                expiryDate,
                status,
                obfuscateKey,
                authenticatedSession,
                dnses,
                connectionsTypes
            )
        }
    }

}
