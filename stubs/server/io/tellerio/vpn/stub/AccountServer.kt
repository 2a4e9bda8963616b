// Stand-in for the provider's account web API (the server behind Endpoints.URL), which these
// machines can't reach: a small HTTP server on 127.0.0.1 that answers the paths of Endpoints.kt
// from accounts.json beside it, and the single sign-on web login that redirects to the app.
package io.tellerio.vpn.stub

import java.net.InetAddress
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class AccountServer {
    private val data = JSONObject(javaClass.getResource("accounts.json")!!.readText())
    private val users = objects("users")
    private val orgs = objects("orgs")
    private val accessTokens = HashMap<String, JSONObject>()
    private val codes = LinkedHashMap<String, Pair<JSONObject, String>>()
    private val random = SecureRandom()
    private val server = MockWebServer()

    /** The bodies of the vpn/disconnect and always/connect calls, in order. */
    val disconnects = ArrayList<JSONObject>()
    val alwaysConnects = ArrayList<JSONObject>()

    /** While set, the API answers every call with 503, as a server that is down. */
    @Volatile
    var down = false

    /** Starts the server and returns its base URL, the value for Endpoints' setting. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@AccountServer) { answer(request) }
        }
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString()
    }

    fun stop() = server.shutdown()

    /** The six-digit code last made for this user's two-step login. */
    @Synchronized
    fun codeFor(email: String): String? = codes.values.lastOrNull { it.first.getString("userEmail") == email }?.second

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val body = request.body.readUtf8()
        val json = if (body.startsWith("{")) JSONObject(body) else JSONObject()
        val caller = accessTokens[request.getHeader("Authorization")]
        if (down) return reply(503, "Service unavailable")
        return when (url.encodedPath().removePrefix("/api/user/v2/user/").trimEnd('/')) {
            "verifyorg" -> verifyOrg(json.optString("portalName"))
            "login" -> login(json)
            "verify2ftoken" -> verifyCode(request.getHeader("Authorization"), json.optInt("twoFactorToken"))
            "serverlist" -> caller?.let { serverList(it) } ?: reply(401, "Unauthorized")
            "changepassword" -> when {
                caller == null -> reply(401, "Unauthorized")
                caller.getString("password") != json.optString("oldPassword") -> reply(400, "Incorrect old password")
                else -> reply(200, "Password changed").also { caller.put("password", json.getString("newPassword")) }
            }
            "forgotpassword" -> if (json.optString("portalName") != "default" && org(json.optString("portalName")) == null) {
                reply(404, "Organisation not found")
            } else {
                val known = users.any { it.getString("userEmail") == json.optString("userName") && it.getString("portalName") == json.optString("portalName") }
                if (known) reply(200, "A reset link has been sent to your email")
                else JSONObject().put("status", 404).put("message", "No account found for this email").let { ok(it) }
            }
            "vpn/disconnect" -> caller?.let { disconnects.add(json); reply(200, "Disconnected") } ?: reply(401, "Unauthorized")
            "always/connect" -> caller?.let { alwaysConnects.add(json); it.put("alwaysConnect", json.optInt("connect")); reply(200, "Saved") }
                ?: reply(401, "Unauthorized")
            "sso/saml/auth/validate" -> caller?.let { ok(userJson(it).put("accessToken", issueToken(it))) } ?: reply(401, "Unauthorized")
            else -> if (url.encodedPath().startsWith("/sso/")) sso(url, request.method, body) else reply(404, "Not found")
        }
    }

    private fun objects(name: String) = data.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun org(portalName: String) = orgs.firstOrNull { it.getString("portalName") == portalName }

    private fun verifyOrg(portalName: String): MockResponse {
        val org = org(portalName) ?: return reply(404, "Organisation not found")
        val sso = org.getBoolean("sso")
        return ok(JSONObject().put("status", 200).put("isSsoEnabled", if (sso) 1 else 0).put("idpName", org.getString("idpName"))
            .put("orgName", org.getString("orgName")).put("redirectUrl", if (sso) server.url("/sso/$portalName/login").toString() else ""))
    }

    private fun login(body: JSONObject): MockResponse {
        val user = users.firstOrNull {
            it.getString("userEmail") == body.optString("userName") && it.getString("password") == body.optString("userPassword")
                    && it.getString("portalName") == body.optString("portalName") && !(org(it.getString("portalName"))?.optBoolean("sso") ?: false)
        } ?: return reply(400, "Incorrect email or password")
        val json = userJson(user).put("serverId", body.optInt("serverId"))
        if (user.getBoolean("is2fEnabled")) {
            val token = UUID.randomUUID().toString()
            val code = String.format("%06d", random.nextInt(1_000_000))
            codes[token] = user to code
            println("AccountServer: two-step code for ${user.getString("userEmail")} is $code")
            return ok(json.put("2fToken", token))
        }
        return ok(json.put("accessToken", issueToken(user)))
    }

    private fun verifyCode(token: String?, code: Int): MockResponse {
        val (user, expected) = codes[token] ?: return reply(400, "Invalid verification token")
        if (expected.toInt() != code) return reply(400, "Invalid verification code")
        codes.remove(token)
        return ok(JSONObject().put("status", 200).put("message", "success").put("accessToken", issueToken(user)))
    }

    private fun serverList(user: JSONObject): MockResponse {
        val defaults = data.getJSONObject("serverDefaults")
        val list = JSONArray()
        val servers = data.getJSONArray("servers")
        for (i in 0 until servers.length()) {
            val server = servers.getJSONObject(i)
            if (server.getInt("orgId") != user.getInt("orgId")) continue
            val merged = JSONObject(server.toString())
            defaults.keys().forEach { merged.put(it, defaults.get(it)) }
            list.put(merged)
        }
        return ok(JSONObject().put("status", 200).put("noOfServers", list.length())
            .put("alwaysConnect", user.optInt("alwaysConnect")).put("serverList", list))
    }

    /** The web login of an SSO organisation: a form, then a redirect to the app with the token. */
    private fun sso(url: HttpUrl, method: String?, body: String): MockResponse {
        val portalName = url.pathSegments()[1]
        if (method == "GET") {
            val id = url.queryParameter("id") ?: ""
            return MockResponse().setHeader("Content-Type", "text/html").setBody(
                "<html><body><form method=\"post\"><input type=\"hidden\" name=\"id\" value=\"$id\">" +
                        "<input name=\"email\"><input name=\"password\" type=\"password\"><button>Sign in</button></form></body></html>")
        }
        val form = body.split("&").map { it.split("=", limit = 2) }
            .associate { java.net.URLDecoder.decode(it[0], "UTF-8") to java.net.URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
        val params = String(Base64.getMimeDecoder().decode(form["id"].orEmpty().replace(' ', '+'))).split(",")
        val user = users.firstOrNull {
            it.getString("portalName") == portalName && it.getString("userEmail") == form["email"] && it.getString("password") == form["password"]
        }
        val location = if (user == null || params.size < 3 || params[2].length < 16) "tellerio://sso?status=2"
        else "tellerio://sso?status=1&token=" + URLEncoder.encode(encrypt(params[2].substring(0, 16), issueToken(user)), "UTF-8")
        return MockResponse().setResponseCode(302).setHeader("Location", location)
    }

    private fun encrypt(key: String, text: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
    }

    private fun issueToken(user: JSONObject) = UUID.randomUUID().toString().also { accessTokens[it] = user }

    private fun userJson(user: JSONObject): JSONObject {
        return JSONObject().put("status", 200).put("message", "success").put("orgId", user.getInt("orgId"))
            .put("orgName", user.getString("orgName")).put("userEmail", user.getString("userEmail"))
            .put("firstName", user.getString("firstName")).put("lastName", user.getString("lastName"))
            .put("is2fEnabled", user.getBoolean("is2fEnabled")).put("is2fEnforced", user.getBoolean("is2fEnforced"))
    }

    private fun reply(code: Int, message: String) =
        MockResponse().setResponseCode(code).setBody(JSONObject().put("status", code).put("message", message).toString())

    private fun ok(json: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())
}
