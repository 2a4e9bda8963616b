/*
 * Models the signed-in user and keeps it across launches by storing its token and a JSON copy of
 * it in Preferences. save writes the token, then the JSON, then refreshes the server endpoint.
 * getLoggedInUser reads that JSON back through fromJson. The JSON copy leaves out serverId,
 * accessToken and token2f, so a restored user has serverId 0 and both tokens null. logOut ends the
 * session and returns to the login screen.
 */
package io.tellerio.vpn.models

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.gson.annotations.SerializedName

import io.tellerio.vpn.App
import io.tellerio.vpn.activities.LoginActivity
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.providers.OVpnManager
import io.tellerio.vpn.providers.Preferences

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

data class User(
    val status: Int, val firstName: String, val lastName: String, val message: String = "success",
    val userEmail: String, val is2fEnabled: Boolean = false, val is2fEnforced: Boolean = false,
    val orgName: String?, val orgId: Int, val serverId: Int?,
    var accessToken: String?, @SerializedName("2fToken") val token2f: String?
) : Serializable {

    fun save() {
        // Nothing is stored when accessToken is null, so a user without a token is never
        // persisted.
        accessToken?.let { token ->
            Preferences.saveToken(token)
            val jsonString = toJsonString(this)
            Log.e("user", jsonString)
            Preferences.saveUser(jsonString)
            AppServer.refreshEndpoint()
        }
    }

    companion object {

        fun logOut(activity: Activity?) {
            // With no activity the application context is used, and the FLAG_ACTIVITY_NEW_TASK
            // added below is what lets a non-activity context start LoginActivity.
            val context: Context = activity ?: App.appContext()
            OVpnManager.getInstance().disconnectService()
            Preferences.clearAll()
            App.repo.reset()
            context.startActivity(Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // The caller is finished only when one was passed in, which takes it off the back
            // stack behind the login screen.
            activity?.finish()
        }

        fun toJsonString(user: User): String {
            val obj = JSONObject()
            obj.put("status", user.status)
            obj.put("firstName", user.firstName)
            obj.put("lastName", user.lastName)
            obj.put("message", user.message)
            obj.put("userEmail", user.userEmail)
            obj.put("is2fEnabled", user.is2fEnabled)
            obj.put("is2fEnforced", user.is2fEnforced)
            obj.put("orgName", user.orgName)
            obj.put("orgId", user.orgId)
            return obj.toString()
        }

        /**
         * Every key except orgId, orgName and message is required, and a missing one throws
         * JSONException. A missing orgId becomes 0, a missing message empty, and a missing orgName,
         * which toJsonString leaves out when null, becomes null.
         */
        @Throws(JSONException::class)
        fun fromJson(jsonString: String): User {
            val obj = JSONObject(jsonString)
            return User(
                status = obj.getInt("status"),
                firstName = obj.getString("firstName"),
                lastName = obj.getString("lastName"),
                message = obj.optString("message"),
                userEmail = obj.getString("userEmail"),
                is2fEnabled = obj.getBoolean("is2fEnabled"),
                is2fEnforced = obj.getBoolean("is2fEnforced"),
                orgName = obj.optString("orgName", null),
                orgId = if (obj.has("orgId")) obj.getInt("orgId") else 0,
                serverId = 0, accessToken = null, token2f = null
            )
        }

        @Throws(JSONException::class)
        fun getLoggedInUser(): User? {
            // Returns null when Preferences holds no user; a stored string that fromJson can't
            // parse throws JSONException instead.
            return Preferences.getUser()?.let { fromJson(it) }
        }
    }
}
