/*
 * Starts an HTTP server on the loopback address at a port the OS picks, points Http at it, and
 * checks async get and post, the sync calls, and DNS cache routing. The server's handler logs each
 * request in seen and answers "hello <method>", with 404 only for /missing. tearDown stops the
 * server and clears DnsUtils.dnsCache so an entry added by one test does not carry into the next.
 */
package com.ralleza.androidhost.base.network

import com.sun.net.httpserver.HttpServer
import okhttp3.Headers
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Http and DnsUtils against a server on 127.0.0.1 that this test starts. */
@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private lateinit var server: HttpServer
    /**
     * Filled on the server's handler threads, so access is synchronized; each entry is "METHOD
     * path body n", where n is the count of User-Agent values, and an empty body leaves two
     * spaces, as in "GET /page  1".
     */
    private val seen = ArrayList<String>()
    private lateinit var base: String

    @Before
    fun setUp() {
        // Port 0 lets the OS choose a free port, which is read back only after start.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(seen) {
                seen.add("${exchange.requestMethod} ${exchange.requestURI.path} $body " +
                        exchange.requestHeaders["User-Agent"]!!.size)
            }
            val found = exchange.requestURI.path != "/missing"
            val reply = "hello ${exchange.requestMethod}".toByteArray()
            exchange.sendResponseHeaders(if (found) 200 else 404, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        Http.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        server.stop(0)
        DnsUtils.dnsCache.clear()
    }

    /**
     * Either callback releases the latch once and records the thread that delivered it.
     */
    private class Result : ResponseListener {
        val done = CountDownLatch(1)
        var text = ""
        var thread: Thread? = null

        override fun onSuccess(body: ResponseBody, headers: Headers) {
            thread = Thread.currentThread()
            text = body.use { it.string() }
            done.countDown()
        }

        override fun onFail(code: Int, message: String) {
            thread = Thread.currentThread()
            text = "fail $code"
            done.countDown()
        }

        fun await(): String {
            // A callback that never comes fails the test after 10 seconds instead of hanging it.
            assertTrue(done.await(10, TimeUnit.SECONDS))
            return text
        }
    }

    @Test
    fun getAndPostAnswerOffTheMainThreadWithOneUserAgent() {
        val get = Result()
        Http.get("$base/page", get)
        assertEquals("hello GET", get.await())
        assertNotSame(Thread.currentThread(), get.thread)

        val post = Result()
        Http.post("$base/form", mapOf("k" to "v"), post)
        assertEquals("hello POST", post.await())

        val missing = Result()
        Http.get("$base/missing", missing)
        assertEquals("fail 404", missing.await())

        // Each call is awaited before the next is sent, so the log order is fixed.
        assertEquals(listOf("GET /page  1", "POST /form k=v 1", "GET /missing  1"), seen)
    }

    @Test
    fun syncCallsReturnTheBodyOrEmptyOnFailure() {
        Http.getSync("$base/sync").use { assertEquals("hello GET", it.body()!!.string()) }
        assertEquals("hello GET", Http.getStringSync("$base/text"))
        // With the server stopped the request cannot connect, and getStringSync is expected to
        // give "" rather than throw.
        server.stop(0)
        assertEquals("", Http.getStringSync("$base/text"))
    }

    @Test
    fun aDnsEntrySendsItsDomainToTheStoredIp() {
        DnsUtils.addCache("svc.test", "127.0.0.1")
        assertEquals("hello GET", Http.getStringSync("http://svc.test:${server.address.port}/"))

        val dns = DnsUtils.getOkHttpDns(RuntimeEnvironment.getApplication())
        assertTrue(dns.lookup("localhost").all { it.isLoopbackAddress })
    }
}
