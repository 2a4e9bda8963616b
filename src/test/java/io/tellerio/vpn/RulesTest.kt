/*
 * Unit checks of the rules the job tests build on. They cover how servers and connection types
 * turn into OpenVPN configs and protocol names, and how a per-server default protocol is saved and
 * falls back. They also cover JSON round trips of servers and users, and how the repository picks
 * the current server. The rest covers how OpenVPN status strings become VpnCallbackType events,
 * what the two OkHttp interceptors add and do on 401, and the AES, form and MD5 helpers. Each test
 * starts from Host.prepare(), so preferences, the repository and OVpnManager begin empty.
 */
package io.tellerio.vpn

import android.content.Intent
import de.blinkt.openvpn.api.IOpenVPNAPIService
import de.blinkt.openvpn.api.IOpenVPNStatusCallback
import io.tellerio.vpn.activities.LoginActivity
import io.tellerio.vpn.models.ConnectionType
import io.tellerio.vpn.models.Dns
import io.tellerio.vpn.models.User
import io.tellerio.vpn.models.VpnServer
import io.tellerio.vpn.providers.AuthInterceptor
import io.tellerio.vpn.providers.NoLogoutAuthInterceptor
import io.tellerio.vpn.providers.OVpnManager
import io.tellerio.vpn.providers.Preferences
import io.tellerio.vpn.providers.Repository
import io.tellerio.vpn.providers.VpnCallback
import io.tellerio.vpn.providers.VpnCallbackType
import io.tellerio.vpn.utils.AES
import io.tellerio.vpn.utils.FormValidation
import io.tellerio.vpn.utils.NetworkManager
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: models, the VPN status mapping, the interceptors and the utilities. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val udp = ConnectionType("OpenVPN", "udp", "1194", "null", "null", "1")
    private val tcpObfuscated = ConnectionType("OpenVPN", "tcp", "443", "1", "null", "0")
    private val custom = ConnectionType("OpenVPN", "tcp", "1443", "null", "1", "0")
    private val ikev2 = ConnectionType("IKEV2", "null", "null", "null", "null", "0")

    private fun server(id: Int, vararg types: ConnectionType) = VpnServer(id, "Server $id", "192.0.2.$id", "cn", "ca", "user",
        "Berlin", "Tellerio", "2030", "01", false, "", "", "CA", "CERT", "KEY", "TLS", "2030", 1, "obfs", false,
        Dns("10.8.0.1", "10.8.0.2"), arrayListOf(*types))

    @Before
    fun setUp() {
        Host.prepare()
    }

    @Test
    fun configFollowsTheDefaultProtocol() {
        val vpn = server(5, ikev2, udp, tcpObfuscated)
        // Before any default is saved, the config follows udp, the first OpenVPN type in the list.
        val udpConfig = vpn.getConfig()
        for (line in listOf("remote 192.0.2.5\n", "port 1194\n", "proto udp\n", "push \"dhcp-option DNS 10.8.0.1\"\n",
                "<ca>\nCA\n</ca>\n", "<cert>\nCERT\n</cert>\n", "<key>\nKEY\n</key>\n", "<tls-auth>\nTLS\n</tls-auth>\n"))
            assertTrue(line, udpConfig.contains(line))
        assertTrue(udpConfig.endsWith("</tls-auth>\nexplicit-exit-notify\n"))

        tcpObfuscated.setAsDefault()
        val tcpConfig = vpn.getConfig()
        assertTrue(tcpConfig.contains("port 443\nproto tcp\n"))
        assertTrue(tcpConfig.endsWith("</tls-auth>\nscramble obfuscate obfs"))
    }

    @Test
    fun connectionTypeNamesAndDefaults() {
        // name() joins type, protocol and port. The custom flag adds " (Custom) " with a trailing
        // space, and IKEV2, whose other fields are "null", gives only its type.
        assertEquals("OpenVPN udp 1194", udp.name())
        assertEquals("OpenVPN tcp 1443 (Custom) ", custom.name())
        assertEquals("IKEV2", ikev2.name())
        assertEquals(" tcp 443", tcpObfuscated.portProtocol())
        assertEquals(" (Obfuscate) ", tcpObfuscated.custom())

        val protocols = server(6, ikev2, udp, tcpObfuscated, custom).listProtocols()
        // IKEV2 is dropped, order is kept, and each returned type gets the server's id (asserted
        // next), which the saved default is keyed by.
        assertEquals(listOf(udp, tcpObfuscated, custom), protocols)
        assertTrue(protocols.all { it.serverId == 6 })
        assertEquals(udp, ConnectionType.getDefault(protocols))
        assertTrue(udp.isDefault(protocols))
        custom.setAsDefault()
        assertEquals(custom, ConnectionType.getDefault(protocols))
        assertFalse(udp.isDefault(protocols))
        assertTrue(custom.isDefault(protocols))
        // A saved default that matches none of the protocols falls back to the first one, udp.
        Preferences.saveProtocolDefault(6, "gone")
        assertEquals(udp, ConnectionType.getDefault(protocols))
    }

    @Test
    fun serverAndUserSurviveTheirJson() {
        // A null locationName and a null field inside a type check that nulls survive the JSON
        // round trip.
        val vpn = server(7, udp, custom, ConnectionType("OpenVPN", "udp", "53", "null", null, "0")).copy(locationName = null)
        assertEquals(vpn, VpnServer.fromJson(VpnServer.toJsonString(vpn)))

        val user = User(200, "pat", "lee", "ok", "pat@mail.example", true, false, null, 3, 9, "token", "2f")
        // serverId, accessToken and token2f are not carried by the user's JSON, so they come back
        // as 0 and null.
        assertEquals(user.copy(serverId = 0, accessToken = null, token2f = null), User.fromJson(User.toJsonString(user)))
        user.save()
        assertEquals("token", Preferences.getToken())
        assertEquals("pat@mail.example", User.getLoggedInUser()!!.userEmail)
        // Saving a user whose accessToken is null leaves the stored token and logged-in user as
        // they were.
        User(200, "a", "b", "ok", "a@b.example", orgName = "x", orgId = 0, serverId = null, accessToken = null, token2f = null).save()
        assertEquals("pat@mail.example", User.getLoggedInUser()!!.userEmail)
    }

    @Test
    fun currentServerFallsBackToTheSavedIdThenTheFirst() {
        val repo = Repository()
        // A fresh repository with no fetched list and no saved id has no current server.
        assertNull(repo.getCurrentServer())
        signIn("pat@mail.example", "secret123")
        var fetched = false
        repo.serverlist(false, object : Repository.ServerListListener {
            override fun onFetched(serverList: ArrayList<VpnServer>) {
                fetched = true
            }
        })
        Host.idleUntil("servers") { fetched }
        // With no saved id the first listed server, id 11 on the account server, is current; a
        // saved id then wins, and setCurrentServer both wins and saves its id.
        assertEquals(11, repo.getCurrentServer()!!.serverId)
        Preferences.saveCurrentServer(12)
        assertEquals(12, repo.getCurrentServer()!!.serverId)
        repo.setCurrentServer(server(3))
        assertEquals(3, repo.getCurrentServer()!!.serverId)
        assertEquals(3, Preferences.getCurrentServer())
    }

    @Test
    fun vpnStatusIsMappedAndForwarded() {
        var callback: IOpenVPNStatusCallback? = null
        val manager = OVpnManager.getInstance()
        // A minimal AIDL service that keeps the status callback registerCallback hands it, so the
        // test can feed statuses in directly.
        manager.mService = object : IOpenVPNAPIService.Stub() {
            override fun prepare(packageName: String?): Intent? = null
            override fun registerStatusCallback(registered: IOpenVPNStatusCallback?) {
                callback = registered
            }
            override fun startVPNWithName(config: String, name: String) = Unit
            override fun disconnect() = Unit
        }
        manager.registerCallback(null)
        val seen = ArrayList<VpnCallbackType>()
        manager.listen(object : VpnCallback {
            override fun vpnUpdate(server: VpnServer?, state: VpnCallbackType) {
                seen.add(state)
            }
        })
        // Seven statuses give eight events; the first DISCONNECTED is the state set by
        // Host.prepare. Traced: WAIT→CONNECTING, CONNECTED→CONNECTED twice (repeats are
        // forwarded), NOPROCESS→DISCONNECTED after CONNECTED, NONETWORK→NONETWORK,
        // null→CONNECTING, and NOPROCESS→ERROR when it follows CONNECTING.
        for (state in listOf("WAIT", "CONNECTED", "CONNECTED", "NOPROCESS", "NONETWORK", null, "NOPROCESS"))
            callback!!.newStatus("uuid", state, "message", "level")
        assertEquals(listOf(VpnCallbackType.DISCONNECTED, VpnCallbackType.CONNECTING, VpnCallbackType.CONNECTED,
            VpnCallbackType.CONNECTED, VpnCallbackType.DISCONNECTED, VpnCallbackType.NONETWORK, VpnCallbackType.CONNECTING,
            VpnCallbackType.ERROR), seen)
    }

    @Test
    fun interceptorsAddHeadersAndOnlyTheFirstLogsOutOnUnauthorised() {
        val web = MockWebServer()
        // Each call queues one response and sends a request that already carries clientId "given".
        fun call(interceptor: Interceptor, code: Int) {
            web.enqueue(MockResponse().setResponseCode(code))
            OkHttpClient.Builder().addInterceptor(interceptor).build()
                .newCall(Request.Builder().url(web.url("/")).header("clientId", "given").build()).execute().close()
        }
        call(AuthInterceptor("tok", "cid"), 200)
        val headers = web.takeRequest().headers
        assertEquals("tok", headers.get("Authorization"))
        // The interceptor adds its clientId next to the existing one rather than replacing it.
        assertEquals(listOf("given", "cid"), headers.values("clientId"))

        Preferences.saveToken("stored")
        // NoLogoutAuthInterceptor leaves the stored token alone on 401.
        call(NoLogoutAuthInterceptor("tok", null), 401)
        assertEquals("stored", Preferences.getToken())
        // Drains that request so the next takeRequest reads the following call.
        web.takeRequest()
        // With a null token no Authorization header is sent. On 401 the stored token is cleared
        // and LoginActivity is started.
        call(AuthInterceptor(null, null), 401)
        assertNull(web.takeRequest().headers.get("Authorization"))
        assertNull(Preferences.getToken())
        assertEquals(LoginActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)
        // A second 401 starts nothing more: nextStartedActivity pops each intent, so null means no
        // new start.
        call(AuthInterceptor("tok", null), 401)
        assertNull(shadowOf(Host.app).nextStartedActivity)
        web.shutdown()
    }

    @Test
    fun aesDecryptsTheServersSchemeAndRejectsOthers() {
        // Builds ciphertext the way AES.decrypt expects: AES/ECB/PKCS5Padding with the 16-byte key
        // as text, then Base64.
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec("0123456789abcdef".toByteArray(), "AES"))
        val data = Base64.getEncoder().encodeToString(cipher.doFinal("access-token".toByteArray()))
        assertEquals("access-token", AES.decrypt("0123456789abcdef", data))
        // A wrong key and input that is not Base64 both give null, not an exception.
        assertNull(AES.decrypt("fedcba9876543210", data))
        assertNull(AES.decrypt("0123456789abcdef", "not base64!"))
    }

    @Test
    fun formRulesAndDigest() {
        assertTrue(FormValidation.isEmailValid("pat@mail.example"))
        assertFalse(FormValidation.isEmailValid("pat@"))
        // "abc1" passes, so no eight-character minimum applies. Letters only, digits only, or a
        // space each fail.
        assertTrue(FormValidation.isPasswordValid("abc1"))
        assertFalse(FormValidation.isPasswordValid("abcdefgh"))
        assertFalse(FormValidation.isPasswordValid("12345678"))
        assertFalse(FormValidation.isPasswordValid("abcd 1234"))
        // The MD5 of empty input, as lowercase hex.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", NetworkManager.md5(""))
    }
}
