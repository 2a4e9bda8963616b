/*
 * Copies each outgoing request and adds the token as the Authorization header and the client id as
 * a clientId header, each only when it is non-null, then passes the response back untouched.
 */
package io.tellerio.vpn.providers

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the same headers as AuthInterceptor but always returns a 401 to the caller unchanged.
 */
class NoLogoutAuthInterceptor(val token: String?, val clientId: String?) : Interceptor {
    private val AUTH_HEADER = "Authorization"
    private val CLIENT_ID = "clientId"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        val headers = original.headers().newBuilder()
        // Headers.Builder.add appends, so a request that already carries either header is sent
        // with both values.
        if (token != null) headers.add(AUTH_HEADER, token)
        if (clientId != null) headers.add(CLIENT_ID, clientId)
        val request = original.newBuilder()
                .headers(headers.build())
                .build()

        return chain.proceed(request)
    }

}
