/*
 * Static getters and setters over one private SharedPreferences file. Each call gets that file
 * again through App.appContext(), so App must be set up before any call. Writes use apply(), so
 * the new value can be read back at once while the disk write happens later. Readers return null,
 * -1 or false when a key was never written.
 */
package io.tellerio.vpn.providers

import android.content.Context
import io.tellerio.vpn.App
import org.json.JSONObject

class Preferences {

    companion object {
        /**
         * Name of the single preferences file that every accessor and clearAll use.
         */
        private const val PREF = "Tellerio_Pref"
        private const val FINGER = "finger"
        private const val ALWAYS = "alwaysConnected"
        private const val USER = "user"
        private const val TOKEN = "token"
        private const val UUID = "uuid"
        /**
         * Prefix for per-server protocol keys; for example, serverId 12 is stored under
         * "server_12".
         */
        private const val SERVER = "server_"
        private const val CUR_SERVER = "cur_server"
        private const val CONNECTED_SERVER = "connected_server"
        private const val CREDENTIALS = "credentials"

        /**
         * Removes every key in the file: credentials, token, user, UUID, server choices and both
         * switches.
         */
        fun clearAll() {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            sharedPref.clear()
            sharedPref.apply()
        }

        fun saveCredentials(cred: String) {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            sharedPref.putString(CREDENTIALS, cred)
            sharedPref.apply()
        }

        fun getCredentials(): String? {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            return sharedPref.getString(CREDENTIALS, null)
        }

        /**
         * Parses the stored credentials as JSON and returns true when they have no "password"
         * member. With no credentials saved, "{}" is parsed, so the result is true. A stored value
         * that is not valid JSON makes JSONObject throw. For example, {"user":"a","password":"b"}
         * gives false.
         */
        fun isSSO(): Boolean {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            val cred = sharedPref.getString(CREDENTIALS, null)
            val jsonObjectAll = JSONObject(cred ?: "{}")
            return !jsonObjectAll.has("password")
        }

        fun saveToken(token: String) {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            sharedPref.putString(TOKEN, token)
            sharedPref.apply()
        }

        fun getToken(): String? {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            return sharedPref.getString(TOKEN, null)
        }

        fun clearToken() {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            // SharedPreferences treats a null string as a removal, so getToken returns null
            // afterwards.
            sharedPref.putString(TOKEN, null)
            sharedPref.apply()
        }

        fun saveUser(user: String) {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            sharedPref.putString(USER, user)
            sharedPref.apply()
        }

        fun getUser(): String? {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            return sharedPref.getString(USER, null)
        }

        fun saveUUID(uuid: String) {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            sharedPref.putString(UUID, uuid)
            sharedPref.apply()
        }

        fun getUUID(): String? {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            return sharedPref.getString(UUID, null)
        }

        fun clearUser() {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            // Null removes the user key, the same way as clearToken.
            sharedPref.putString(USER, null)
            sharedPref.apply()
        }

        fun saveProtocolDefault(serverId: Int, protocol: String) {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            sharedPref.putString(SERVER + serverId, protocol)
            sharedPref.apply()
        }

        fun getDefaultProtocol(serverId: Int): String? {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            return sharedPref.getString(SERVER + serverId, null)
        }

        fun saveCurrentServer(serverId: Int) {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            sharedPref.putInt(CUR_SERVER, serverId)
            sharedPref.apply()
        }

        fun getCurrentServer(): Int {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            // -1 means no server id was saved; Repository.getCurrentServer then finds no match and
            // falls back to the first listed server.
            return sharedPref.getInt(CUR_SERVER, -1)
        }

        fun saveFingerSettings(value: Boolean) {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            sharedPref.putBoolean(FINGER, value)
            sharedPref.apply()
        }

        fun isBiometricEnabled(): Boolean {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            return sharedPref.getBoolean(FINGER, false)
        }

        fun saveAlwaysConnected(value: Boolean) {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            sharedPref.putBoolean(ALWAYS, value)
            sharedPref.apply()
        }

        /**
         * OnReboot reads this when a broadcast arrives, to decide whether to queue BootService.
         */
        fun isAlwaysConnected(): Boolean {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            return sharedPref.getBoolean(ALWAYS, false)
        }

        fun saveConnectedServer(server: String?) {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            // Repository passes JSON from VpnServer.toJsonString here, or null, which removes the
            // key.
            sharedPref.putString(CONNECTED_SERVER, server)
            sharedPref.apply()
        }

        fun getConnectedServer(): String? {
            val context = App.appContext()
            val sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            return sharedPref.getString(CONNECTED_SERVER, null)
        }
    }
}
