/*
 * Runs the screen that turns the host patch on and off with a switch and shows whether it is in
 * effect. onCreate binds the views and subscribes to status-bar height changes and VPRManager
 * connect-status changes. It then starts a HostProcessor and finally initializes VPRConnector.
 * When the service connects, the label and switch are set from the connector's is_vpn_connected
 * query, and HostProcessor is told. Later status changes update only the label and tip, never the
 * switch. onDestroy drops the same listeners and the connector.
 */
package com.ralleza.androidhost

import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.suke.widget.SwitchButton
import com.ralleza.androidhost.base.ui.statusbar.StatusBarHeightChangeListener
import com.ralleza.androidhost.base.ui.statusbar.StatusBarManager
import com.ralleza.androidhost.hoster.HostProcessor
import com.ralleza.androidhost.vpr.VPRActivity
import com.ralleza.androidhost.vpr.VPRConnector
import com.ralleza.androidhost.vpr.VPRManager

class MainActivity : VPRActivity(), StatusBarHeightChangeListener, VPRConnector.ConnectListener, VPRManager.ConnectStatusListener {

    //engine
    lateinit var mHostProcessor: HostProcessor

    //view
    lateinit var mRootView: ViewGroup
    lateinit var mSwitchBtn: SwitchButton
    lateinit var mStatusLabel: TextView
    lateinit var mPatchTip: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initViews()
        StatusBarManager.registerStatusBarHeightChangeListener(this)
        VPRManager.addConnectStatusListener(this)

        // Created before initServiceConn, so it already exists when onServiceConnect calls
        // onServiceConnected on it.
        mHostProcessor = HostProcessor()
        mHostProcessor.init(this)

        initServiceConn()
    }

    private fun initViews() {
        mRootView = findViewById(R.id.root_view)
        mStatusLabel = findViewById(R.id.status_label)
        mSwitchBtn = findViewById(R.id.switch_button)
        mPatchTip = findViewById(R.id.patch_tip)

        // Checked asks VPRManager to connect and unchecked asks it to disconnect, with the
        // activity passed to either call.
        mSwitchBtn.setOnCheckedChangeListener(object : SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: SwitchButton, isChecked: Boolean) {
                if (isChecked) {
                    VPRManager.doConnect(this@MainActivity)
                } else {
                    VPRManager.doDisconnect(this@MainActivity)
                }
            }
        })
    }

    override fun onStatusBarHeightChange(statusBarHeight: Int) {
        // Top padding equal to the status bar height keeps the content below the status bar.
        mRootView.setPadding(0, statusBarHeight, 0, 0)
    }

    override fun onResume() {
        super.onResume()
        StatusBarManager.setStatusBarDarkMode(true, this)
    }

    private fun initServiceConn() {
        VPRConnector.init(this)
        VPRConnector.registerConnectListener(this)
    }

    override fun onServiceConnect() {
        updateStatusText(isConn())
        // The switch is synced only here, from the connector's answer; onConnectStatusChanged
        // changes the label and tip but leaves the switch alone.
        mSwitchBtn.isChecked = isConn()
        mHostProcessor.onServiceConnected()
    }

    override fun onConnectStatusChanged(isConnected: Boolean) {
        updateStatusText(isConnected)
    }

    private fun updateStatusText(isConn: Boolean) {
        // The label is parsed as HTML: a red status while not connected and a green one while
        // connected, with the patch tip shown only in the not-connected case.
        var connStr = "HOST PATCH: <font color='#ff0000'>未生效</font>"
        if (isConn) {
            connStr = "HOST PATCH: <font color='#00ff00'>已开启</font>"
        }

        mStatusLabel.text = Html.fromHtml(connStr)
        if(isConn){
            mPatchTip.visibility = View.GONE
        }else{
            mPatchTip.visibility = View.VISIBLE
        }
    }

    private fun isConn(): Boolean {
        // A synchronous query keyed by is_vpn_connected with an empty argument; each call asks the
        // connector again.
        return VPRConnector.requestBool("is_vpn_connected", "")
    }

    override fun onDestroy() {
        // Released before super.onDestroy, pairing with the registrations in onCreate and
        // VPRConnector.init in initServiceConn.
        StatusBarManager.unregisterStatusBarHeightChangeListener(this)
        VPRManager.removeConnectStatusListener(this)
        VPRConnector.destroy(this)
        super.onDestroy()
    }
}
