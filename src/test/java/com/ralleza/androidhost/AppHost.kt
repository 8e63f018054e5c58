package com.ralleza.androidhost

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.ralleza.androidhost.base.storage.StorageHelper
import com.ralleza.androidhost.hoster.HostVo
import com.ralleza.androidhost.vpr.VPRService
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tormerel.Tormerel

/**
 * Plays Android's part around the app under Robolectric, and no more: one VPRService whose binder
 * answers bindService, whose onStartCommand gets the intents the app starts it with, and
 * MainActivity started as the launcher would.
 */
class AppHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val service: VPRService = Robolectric.buildService(VPRService::class.java).create().get()
    private lateinit var controller: ActivityController<MainActivity>
    private var startId = 0
    private var shutDown = false

    val activity: MainActivity get() = controller.get()

    init {
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, VPRService::class.java), service.onBind(null))
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /** Saves the host list where the app reads it at launch. */
    fun saveHosts(hosts: List<HostVo>) {
        StorageHelper.putString("hosts_local", "hosts", JSONArray(hosts.map { it.toJSON() }).toString())
    }

    /** The host list's rows as the app's adapter draws them. */
    fun rows(): List<TextView> {
        val list = activity.mHostProcessor.mList
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) as TextView }
    }

    /** Runs what is due on the main thread and hands each service start to the service. */
    fun idle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedService ?: break
            service.onStartCommand(intent, 0, ++startId)
        }
    }

    /** Lets the main thread's clock run on, for animations. */
    fun idleFor(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
        idle()
    }

    /** The user accepts the VPN consent screen, if the app showed it. */
    fun acceptVpnConsent() {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult ?: return
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
    }

    /** Waits for the service's own threads, running the main thread meanwhile. */
    fun waitUntil(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(20)
            idle()
        }
        return true
    }

    fun pauseActivity() {
        controller.pause()
        idle()
    }

    fun resumeActivity() {
        controller.resume()
        idle()
    }

    /** The process ends: the VPN and the DNS proxy stop, the activity is destroyed. */
    fun shutdown() {
        if (shutDown) return
        shutDown = true
        val vpnWasUp = service.IsRunning
        service.onStartCommand(Intent().putExtra("cmd", "stop"), 0, ++startId)
        // The service's read loop winds down 20 ms later, while this test's environment still stands.
        if (vpnWasUp) Thread.sleep(100)
        Tormerel.stopSock5ProxyServer()
        if (::controller.isInitialized) controller.pause().stop().destroy()
        idle()
    }
}
