/*
 * Checks that a 401 answer signs out only the account that made the request. A local HttpServer
 * answers every path with 401 and a JSON error. Before answering it runs the duringRequest hook,
 * so a test can change the signed-in account while a request is in flight. Api is pointed at the
 * server through the ixtavia.apiBaseUrl property, and onUnauthorized collects each expired account
 * id into expired. The test then checks cookies, vault, accountId and that list across three
 * requests.
 */
package com.ixtavia.nativeapp.data

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiUnauthorizedTest {
    // Answers every request with 401, after running what the test wants to happen meanwhile.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    @Volatile private var duringRequest: () -> Unit = {}
    private val expired = mutableListOf<String>()
    private lateinit var api: Api

    @Before
    fun start() {
        server.createContext("/") { exchange ->
            duringRequest()
            val body = """{"error":"Sign in again."}""".toByteArray()
            exchange.sendResponseHeaders(401, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Port 0 lets the OS pick a free port, so the real one is read back from server.address
        // after start.
        System.setProperty("ixtavia.apiBaseUrl", "http://127.0.0.1:${server.address.port}")
        api = Api(ApplicationProvider.getApplicationContext())
        api.onUnauthorized = { expired += it }
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("ixtavia.apiBaseUrl")
    }

    /**
     * Returns the thrown ApiException so callers can check its status.
     */
    private fun fails(request: suspend () -> Unit) =
        assertThrows(ApiException::class.java) { runBlocking { request() } }

    @Test
    fun a401SignsOutOnlyTheAccountThatMadeTheRequest() {
        val url = api.baseUrl.toHttpUrl()
        api.cookies.saveFromResponse(url, listOf(Cookie.Builder().name("axiom_session").value("s1").domain(url.host).build()))
        api.vault.write("dm:account-1", byteArrayOf(1))
        api.accountId = "account-1"
        // One 401 clears the session cookie, the account's vault entry "dm:account-1" and
        // accountId, and reports the account exactly once.
        assertEquals(401, fails { api.session() }.status)
        assertNull(api.accountId)
        assertEquals(listOf("account-1"), expired)
        assertNull(api.cookies.sessionToken())
        assertNull(api.vault.read("dm:account-1"))

        // Another account signed in while the request was in flight: it stays signed in.
        api.accountId = "account-1"
        // The hook runs before the 401 is written, so the answer arrives while account-2 is
        // current; expired still holds only account-1.
        duringRequest = { api.accountId = "account-2" }
        fails { api.session() }
        assertEquals("account-2", api.accountId)
        assertEquals(listOf("account-1"), expired)

        // A wrong current password answers 401 without signing out.
        duringRequest = {}
        fails { api.accountRequest("account-2", "/api/auth/password", "POST") }
        assertEquals("account-2", api.accountId)
        assertEquals(listOf("account-1"), expired)
    }
}
