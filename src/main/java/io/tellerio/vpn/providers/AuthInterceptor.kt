/*
 * Adds an Authorization header and a clientId header to each request when the values given at
 * construction are non-null, then passes the response back. On a 401 it calls User.logOut(null).
 */
package io.tellerio.vpn.providers

import io.tellerio.vpn.models.User

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(val token: String?, val clientId: String?) : Interceptor {
    private val AUTH_HEADER = "Authorization"
    private val CLIENT_ID = "clientId"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        val headers = original.headers().newBuilder()
        if (token != null) headers.add(AUTH_HEADER, token)
        if (clientId != null) headers.add(CLIENT_ID, clientId)
        val request = original.newBuilder()
                .headers(headers.build())
                .build()

        val resp = chain.proceed(request)
        if (resp.code() == 401) {
            // This local token hides the field: the token stored now, not the one sent, decides
            // whether to log out, and with none stored nothing happens.
            val token = Preferences.getToken()
            if (token != null) User.logOut(null)
        }

        return resp
    }

}
