/*
 * The saved list has one active and one inactive entry, and each test launches MainActivity
 * against the in-process VPRService. switchOn clicks the switch, accepts the consent screen and
 * waits on the label, because the service finishes starting on its own threads. The DNS test sends
 * real UDP queries to the proxy on the loopback address. The request test calls VPRConnector
 * directly and reads VPRHost.hMap afterwards.
 */
package com.ralleza.androidhost

import android.app.Activity
import android.content.Intent
import android.view.View
import com.ralleza.androidhost.hoster.HostVo
import com.ralleza.androidhost.vpr.VPRConnector
import com.ralleza.androidhost.vpr.VPRHost
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** The switch, the VPN service behind it, its DNS answers and the requests the app sends it. */
@RunWith(RobolectricTestRunner::class)
class HostPatchTest {
    private lateinit var host: AppHost
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        host = AppHost()
        // c.test is saved as inactive so the tests can tell saved entries from active ones.
        host.saveHosts(listOf(HostVo("a.test", "10.1.2.3", true), HostVo("c.test", "10.3.3.3", false)))
    }

    @After
    fun tearDown() {
        host.shutdown()
    }

    private fun label() = activity.mStatusLabel.text.toString()

    private fun switchOn() {
        activity.mSwitchBtn.performClick()
        host.idle()
        host.acceptVpnConsent()
        // waitUntil gives up after five seconds, which fails this assertion.
        assertTrue(host.waitUntil { label() == "HOST PATCH: 已开启" })
    }

    @Test
    fun switchOnStartsTheVpnAfterConsent() {
        activity = host.launch()
        switchOn()

        assertTrue(host.service.IsRunning)
        assertEquals(View.GONE, activity.mPatchTip.visibility)
    }

    @Test
    fun refusedConsentStartsNothing() {
        activity = host.launch()
        activity.mSwitchBtn.performClick()
        host.idle()
        val consent = shadowOf(activity).nextStartedActivityForResult
        // A cancelled result fails onActivityResult's RESULT_OK check, so no start intent is sent.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        host.idle()

        assertFalse(host.service.IsRunning)
        assertEquals("HOST PATCH: 未生效", label())
    }

    @Test
    fun switchOffStopsTheVpnAndOnAgainWorks() {
        activity = host.launch()
        switchOn()

        activity.mSwitchBtn.performClick()
        host.idle()
        assertTrue(host.waitUntil { label() == "HOST PATCH: 未生效" })
        assertFalse(host.service.IsRunning)
        assertEquals(View.VISIBLE, activity.mPatchTip.visibility)

        // A person takes longer than the service's read loop needs to wind down (20 ms).
        Thread.sleep(200)
        switchOn()
        assertTrue(host.service.IsRunning)
    }

    @Test
    fun onConnectTheSwitchTakesTheServiceStateAndTheServiceGetsActiveHosts() {
        // Starting the service before launch means the app finds it already running when it binds.
        host.service.onStartCommand(Intent().putExtra("cmd", "start").putExtra("cfg", "{}"), 0, 0)
        activity = host.launch()

        assertTrue(activity.mSwitchBtn.isChecked)
        // The inactive c.test does not reach the service.
        assertEquals(mapOf("a.test" to "10.1.2.3"), VPRHost.hMap)
    }

    @Test
    fun dnsProxyAnswersListedActiveDomainsOnly() {
        activity = host.launch()
        switchOn()

        val answer = query("a.test")
        assertEquals("one answer", 1, answer[7].toInt())
        assertArrayEquals(byteArrayOf(10, 1, 2, 3), answer.copyOfRange(answer.size - 4, answer.size))
        // b.test was never saved and c.test is saved but inactive, so both must get a reply that
        // carries no answer.
        for (domain in listOf("b.test", "c.test")) {
            val none = query(domain)
            assertEquals("NXDOMAIN for $domain", 3, none[3].toInt() and 0x0f)
            assertEquals("no answer for $domain", 0, none[7].toInt())
        }
    }

    /** Sends an A query for the domain to the VPN's DNS proxy and returns the reply. */
    private fun query(domain: String): ByteArray {
        val out = ByteArrayOutputStream()
        // Fixed header bytes come first, then the name as length-prefixed labels, such as 1, "a",
        // 4, "test" for a.test, then a fixed trailer.
        out.write(byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        for (label in domain.split(".")) {
            out.write(label.length)
            out.write(label.toByteArray())
        }
        out.write(byteArrayOf(0, 0, 1, 0, 1))
        val request = out.toByteArray()
        DatagramSocket().use { socket ->
            socket.soTimeout = 1000
            // Up to five sends are made with a one-second timeout each, since a datagram may go
            // unanswered. The query gives up after about five seconds.
            repeat(5) {
                socket.send(DatagramPacket(request, request.size, InetAddress.getLoopbackAddress(), 1099))
                val reply = DatagramPacket(ByteArray(512), 512)
                try {
                    socket.receive(reply)
                    // Only the received bytes are kept, not the whole 512-byte buffer.
                    return reply.data.copyOf(reply.length)
                } catch (e: java.net.SocketTimeoutException) {
                }
            }
        }
        throw AssertionError("no DNS reply")
    }

    @Test
    fun requestsReachTheServiceAndCallBack() {
        activity = host.launch()
        val replies = ArrayList<Triple<Int, String?, String?>>()

        // The callbacks have already run when request returns, so the replies can be asserted at
        // once without idling.
        VPRConnector.request("addHost", "b.test@1.2.3.4") { code, msg, result -> replies.add(Triple(code, msg, result)) }
        // A parameter without the domain@ip form comes back with code -1 and an error message.
        VPRConnector.request("addHost", "bad") { code, msg, result -> replies.add(Triple(code, msg, result)) }
        assertEquals(listOf(Triple(0, "", "success"), Triple(-1, "params wrong ", "")), replies)
        assertEquals("1.2.3.4", VPRHost.hMap["b.test"])

        // A null callback still sends the request, and only the reply goes unheard.
        VPRConnector.request("removeHost", "b.test", null)
        assertEquals(mapOf("a.test" to "10.1.2.3"), VPRHost.hMap)
        VPRConnector.request("removeAllHost", "", null)
        assertTrue(VPRHost.hMap.isEmpty())
    }
}
