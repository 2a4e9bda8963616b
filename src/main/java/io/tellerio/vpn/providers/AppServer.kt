/*
 * A static facade for the VPN backend that turns plain arguments into request bodies and sends
 * each one through an Endpoints client. Most calls share one client that is built once and keeps
 * the token that was stored when it was built, so refreshEndpoint must run after the stored token
 * changes or later calls will send the old one. The OTP and SSO calls build a short-lived client
 * from a token passed by the caller. Each call returns a Retrofit Observable, and the request goes
 * out only when something subscribes to it.
 */
package io.tellerio.vpn.providers

import android.content.Context
import android.os.Build
import android.util.Log

import io.reactivex.Observable
import io.tellerio.vpn.models.AlwaysConnectBody
import io.tellerio.vpn.models.ChangePassBody
import io.tellerio.vpn.models.DisconnectVpnBody
import io.tellerio.vpn.models.EmptyResponse
import io.tellerio.vpn.models.ForgotPassBody
import io.tellerio.vpn.models.LoginBody
import io.tellerio.vpn.models.OtpBody
import io.tellerio.vpn.models.OtpLoginBody
import io.tellerio.vpn.models.OtpResp
import io.tellerio.vpn.models.User
import io.tellerio.vpn.models.VerifyOrgApi
import io.tellerio.vpn.models.VerifyOrgBody
import io.tellerio.vpn.models.VpnServerApi
import io.tellerio.vpn.utils.NetworkManager

class AppServer(val context: Context) {
    companion object {
        /**
         * Built when the companion is first used, so it holds whatever token Preferences had at
         * that moment.
         */
        private var endpoint = Endpoints.create()

        /**
         * Replaces the shared client so that its interceptor reads the currently stored token;
         * clients already handed out are not changed.
         */
        fun refreshEndpoint() {
            endpoint = Endpoints.create()
        }

        fun verifyOrg(portalName: String): Observable<VerifyOrgApi> {
            val body = VerifyOrgBody(portalName)
            return endpoint.verifyOrg(body)
        }

        fun authSSO(token: String): Observable<User> {
            // Uses a fresh client carrying this token and clientId, through
            // NoLogoutAuthInterceptor, so a 401 here is handed back without logging the user out.
            return Endpoints.createWithToken(token, clientId).authSSO()
        }

        /**
         * Sends the literal 0 where otpLogin sends 1, and carries no org or server id. Both calls
         * post to the same path, and Kotlin picks the Endpoints overload from the body's type.
         */
        fun login(userName: String, pass: String, portalName: String = "default"): Observable<User> {
            val body = LoginBody(userName, pass, "android", clientId, "2.1.0", 0, deviceName, portalName)

            return endpoint.login(body)
        }

        fun otpLogin(userName: String, pass: String, orgId: Int, serverId: Int, portalName: String = "default"): Observable<User> {
            val body = OtpLoginBody(userName, pass, "android", clientId, "2.1.0", 1, deviceName, portalName, orgId, serverId)

            return endpoint.login(body)
        }

        /**
         * Integer.parseInt runs before any request is made, so a non-numeric code throws
         * NumberFormatException straight to the caller rather than as an Observable error. Leading
         * zeros are dropped, so "012345" is sent as 12345.
         */
        fun verifyOtp(otp: String, token: String): Observable<OtpResp> {
            val endpoints = Endpoints.createWithToken(token, clientId)
            val body = OtpBody(Integer.parseInt(otp), 0, null)

            return endpoints.verifyOtp(body)
        }

        /**
         * Same as the overload above, but with the literal 1 and the chosen serverId in the body.
         */
        fun verifyOtp(otp: String, token: String, serverId: Int): Observable<OtpResp> {
            val endpoints = Endpoints.createWithToken(token, clientId)
            val body = OtpBody(Integer.parseInt(otp), 1, serverId)

            return endpoints.verifyOtp(body)
        }

        /**
         * The shared client is built with a null clientId, so the clientId header on this request
         * comes only from this argument.
         */
        fun serverlist(): Observable<VpnServerApi> {
            return endpoint.serverlist(clientId)
        }

        fun changePassword(oldPass: String, newPass: String): Observable<EmptyResponse> {
            // newPass fills both the second and the third field of the body.
            val body = ChangePassBody(oldPass, newPass, newPass, clientId)

            return endpoint.changePassword(body)
        }

        fun forgotPassword(userName: String, portal: String): Observable<EmptyResponse> {
            val body = ForgotPassBody(userName, portal)

            Log.e("forgotPassword", body.toString())

            return endpoint.forgotPassword(body)
        }

        fun disconnectVpn(serverId: Int): Observable<EmptyResponse> {
            val body = DisconnectVpnBody(serverId)

            return endpoint.disconnectVpn(body)
        }

        fun alwaysConnect(always: Boolean): Observable<EmptyResponse> {
            // The flag goes into the body as an integer: true becomes 1 and false becomes 0.
            val body = AlwaysConnectBody(clientId, if (always) 1 else 0)

            Log.e("alwaysConnect", body.toString())

            return endpoint.alwaysConnect(body)
        }

        /**
         * Read once when the companion is first used; with no MAC address it is the id that
         * NetworkManager derives and stores.
         */
        val clientId = NetworkManager.getMacAddress()

        /**
         * Read fresh on each access and joined with one space, so a manufacturer "M" and a model
         * "X" give "M X".
         */
        val deviceName: String
            get() {
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                return "$manufacturer $model"
            }
    }

}
