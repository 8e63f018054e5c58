/*
 * Runs the VPN. A "start" command parses the config, starts Tormerel's Sock5 proxy server on local
 * port 1099, registers this service as its packet and domain handler and sets IsRunning. A receive
 * thread started in onCreate polls IsRunning, then builds the tun interface and hands each packet
 * read from it to Tormerel. Packets that Tormerel returns through onRecvIpPacket are written to
 * the same interface, and domain lookups go to VPRHost. Stopping clears IsRunning, closes the
 * interface, broadcasts the status and stops the service.
 */
package com.ralleza.androidhost.vpr

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import com.ralleza.androidhost.MainActivity
import com.ralleza.androidhost.base.log.LogX
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONObject
import tormerel.FakeParser
import tormerel.PacketListener
import tormerel.Tormerel

class VPRService : VpnService(), PacketListener, FakeParser {
    private val PRIVATE_VLAN6 = "fdfe:dcba:9876::%s"

    /**
     * Read buffer reused for every packet, since each read on the tun descriptor returns at most
     * one packet.
     */
    private lateinit var m_Packet: ByteArray
    private var cfg: JSONObject? = null
    private var m_VPNInterface: ParcelFileDescriptor? = null
    private var m_VPNOutputStream: FileOutputStream? = null
    /**
     * Volatile because it is set from binder and command threads and polled by the receive thread.
     */
    @Volatile
    var IsRunning = false
    @Volatile
    private var isDestroyed = false

    override fun onBind(intent: Intent?): IBinder? {
        return VPRConnManager.sBinder
    }

    override fun onCreate() {
        super.onCreate()
        VPRConnManager.init(this)
        m_Packet = ByteArray(65533)
        Thread { startRecvPackets() }.start()
    }

    override fun onDestroy() {
        // Ends the receive thread: the loop sees isDestroyed, and a running session is closed.
        isDestroyed = true
        if (IsRunning) dispose()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Intents with no cmd extra, or with an unknown one, only get the default handling.
        intent?.getStringExtra("cmd")?.let {
            when (it) {
                "start" -> {
                    val cfgStr = intent.getStringExtra("cfg")
                    try {
                        // A bad cfg string is logged, and the start goes on.
                        cfg = JSONObject(cfgStr)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The proxy server runs on its own thread, while the client side is set up at
                    // once against the same local port.
                    Thread{
                        Tormerel.startSock5ProxyServer(1099L)
                    }.start()
                    Tormerel.initWithSock5Proxy("127.0.0.1", 1099L, this)
                    Tormerel.setExternalDnsParser(this)
                    IsRunning = true
                }
                "stop" -> dispose()
            }
        }

        return super.onStartCommand(intent, flags, startId)

    }

    private fun startRecvPackets() {

        // A failed session (a read on the interface that stop closed) ends that session only, so
        // a later "start" still finds this thread. It runs until the service is destroyed.
        while (!isDestroyed) {
            try {
                // While stopped, the loop polls every 100 ms instead of blocking.
                if (IsRunning) {
                    runVpn()
                } else {
                    Thread.sleep(100)
                }
            } catch (e: Exception) {
                dispose()
            }
        }
    }

    @Throws(Exception::class)
    private fun runVpn() {
        LogX.e(TAG,"run vpn")
        m_VPNInterface = establishVPN()
        onVpnConnected()
        m_VPNOutputStream = FileOutputStream(m_VPNInterface!!.fileDescriptor)
        val `in` = FileInputStream(m_VPNInterface!!.fileDescriptor)
        while (IsRunning) {
            val size = `in`.read(m_Packet)
            // Reads block, and results of zero or less are skipped.
            if (size > 0) {
                onTunIPPacketReceived(m_Packet, size)
            }
        }
        Thread.sleep(20)
        `in`.close()
        dispose()
    }

    @Throws(Exception::class)
    private fun establishVPN(): ParcelFileDescriptor {
        val builder = Builder()
        builder.setMtu(1500)
        // A single IPv4 address and a default route send all IPv4 traffic into the tunnel.
        builder.addAddress("10.0.2.5", 24)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.allowFamily(OsConstants.AF_INET)
        }
        builder.addRoute("0.0.0.0", 0)
        builder.addDnsServer("114.114.114.114")
        builder.setConfigureIntent(
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                0
            )
        )
        LogX.e(TAG,packageName)
        // Keeps this app's own traffic out of the tunnel, so the proxy's outgoing connections do
        // not loop back into it.
        builder.addDisallowedApplication(packageName)

        builder.setSession("AndroidHoster")
        return builder.establish()
    }

    private fun onTunIPPacketReceived(packet: ByteArray, size: Int) {
        Tormerel.writeIpPacket(packet, size.toLong())
    }

    override fun onRecvIpPacket(bytes: ByteArray?) {
        try {
            if (bytes != null)
                m_VPNOutputStream?.write(bytes, 0, bytes.size)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun parseDomain(domain: String): String {
        val ip = VPRHost.parseDomain(domain)
        LogX.e(domain,"->",ip)
        return ip
    }

    fun onVpnConnected() {
        LogX.e(TAG,"connected")
        broadcastStatus(true)
    }

    fun onVpnDisconnect() {
        LogX.e(TAG,"disconnected")
        broadcastStatus(false)
    }

    private fun broadcastStatus(isConnected: Boolean) {
        val intent=Intent()
        intent.action="No.v.status"
        intent.putExtra("isConnected",isConnected)
        sendBroadcast(intent)
    }

    /**
     * Synchronized because both the receive thread and the stop command can call it. stopSelf then
     * ends the service, which runs onDestroy.
     */
    @Synchronized
    private fun dispose() {
        Log.e(TAG, "disposing...")
        disconnectVPN()
        stopSelf()
    }

    private fun disconnectVPN() {
        IsRunning = false
        try {
            if (m_VPNInterface != null) {
                m_VPNInterface!!.close()
                m_VPNInterface = null
            }
        } catch (e: Exception) {
        }
        onVpnDisconnect()
        m_VPNOutputStream = null
    }
}
