/*
 * Start and stop both reach VPRService as startService intents carrying a cmd extra, and a start
 * also carries the config kept in mCfg. startV gets to the start intent through onActivityResult
 * whether or not the consent screen was shown. The status receiver lives from onCreate to
 * onDestroy.
 */
package com.ralleza.androidhost.vpr

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import com.ralleza.androidhost.BaseActivity

/**
 * Starts and stops VPRService, asking the user's VPN consent first when it is needed, and hands
 * the service's "No.v.status" broadcasts to VPRManager.
 */
open class VPRActivity : BaseActivity() {

    /**
     * Kept across the consent screen because the start intent is built only once the screen's
     * result comes back.
     */
    private var mCfg = ""

    private val mStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the extra counts as disconnected.
            VPRManager.onStatusChange(intent.getBooleanExtra("isConnected", false))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerReceiver(mStatusReceiver, IntentFilter("No.v.status"))
    }

    fun startV(cfg: String) {
        mCfg = cfg
        val consent = VpnService.prepare(this)
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN)
        } else {
            // When no consent is needed, the same result path runs at once, as if the user had
            // accepted.
            onActivityResult(REQUEST_VPN, RESULT_OK, null)
        }
    }

    fun stopV() {
        startService(Intent(this, VPRService::class.java).putExtra("cmd", "stop"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            startService(Intent(this, VPRService::class.java).putExtra("cmd", "start").putExtra("cfg", mCfg))
        }
    }

    override fun onDestroy() {
        unregisterReceiver(mStatusReceiver)
        super.onDestroy()
    }

    companion object {
        private const val REQUEST_VPN = 0x56
    }
}
