/*
 * A Retrofit interface that declares the backend's REST calls, with a factory that builds working
 * clients from it. Gson turns each body into JSON and the reply into the model class, and the
 * RxJava2 adapter returns each call as an Observable. create attaches the stored token through
 * AuthInterceptor. createWithToken attaches a token and clientId given by the caller through
 * NoLogoutAuthInterceptor. Each factory call builds a new OkHttpClient and Retrofit instance that
 * share no state.
 */
package io.tellerio.vpn.providers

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

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface Endpoints {

    /**
     * Sends only the portal name. The token header is added only if the client that makes the call
     * has one.
     */
    @Headers("Content-Type: application/json")
    @POST("api/user/v2/user/verifyorg/")
    fun verifyOrg(@Body body: VerifyOrgBody): Observable<VerifyOrgApi>

    /**
     * Takes no arguments, so the token it checks comes only from the client's interceptor.
     * AppServer calls it on a createWithToken client.
     */
    @GET("api/user/v2/user/sso/saml/auth/validate/")
    @Headers("Content-Type: application/json")
    fun authSSO(): Observable<User>

    /**
     * This overload and the one below share one path. Which one runs depends on the body type, and
     * Gson sends that type's fields.
     */
    @Headers("Content-Type: application/json")
    @POST("api/user/v2/user/login/")
    fun login(@Body body: LoginBody): Observable<User>

    @Headers("Content-Type: application/json")
    @POST("api/user/v2/user/login/")
    fun login(@Body body: OtpLoginBody): Observable<User>

    @Headers("Content-Type: application/json")
    @POST("api/user/v2/user/verify2ftoken/")
    fun verifyOtp(@Body body: OtpBody): Observable<OtpResp>

    /**
     * The clientId header comes from the argument on each call, so it does not depend on how the
     * client was built.
     */
    @GET("api/user/v2/user/serverlist")
    fun serverlist(@Header("clientId") clientId: String): Observable<VpnServerApi>

    @Headers("Content-Type: application/json")
    @POST("api/user/v2/user/changepassword/")
    fun changePassword(@Body body: ChangePassBody): Observable<EmptyResponse>

    @Headers("Content-Type: application/json")
    @POST("api/user/v2/user/forgotpassword/")
    fun forgotPassword(@Body body: ForgotPassBody): Observable<EmptyResponse>

    @Headers("Content-Type: application/json")
    @POST("api/user/v2/user/vpn/disconnect/")
    fun disconnectVpn(@Body body: DisconnectVpnBody): Observable<EmptyResponse>

    @Headers("Content-Type: application/json")
    @POST("api/user/v2/user/always/connect")
    fun alwaysConnect(@Body body: AlwaysConnectBody): Observable<EmptyResponse>

    companion object Factory {
        // Retrofit rejects a base URL that does not end in "/", and the paths above are resolved
        // against it. The system property tellerio.api.url points it at another server.
        val URL: String = System.getProperty("tellerio.api.url", "https://api.service.example/")

        // Reads the token once, here. A null token means no Authorization header, and the clientId
        // header is never added because null is passed.
        fun create(): Endpoints {
            val token = Preferences.getToken()
            val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor(token, null)).build()
            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(URL)
                    .client(client)
                    .build()
            return retrofit.create(Endpoints::class.java)
        }

        // Both values are non-null, so requests from this client always carry both headers.
        fun createWithToken(token: String, clientId: String): Endpoints {
            val client = OkHttpClient.Builder().addInterceptor(NoLogoutAuthInterceptor(token, clientId)).build()
            val retrofit = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(URL)
                    .client(client)
                    .build()
            return retrofit.create(Endpoints::class.java)
        }
    }
}
