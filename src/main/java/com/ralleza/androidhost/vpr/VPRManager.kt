/*
 * Lets UI code start or stop the VPN through a VPRActivity and passes connection-status changes to
 * registered listeners. The listeners are held in a set, so adding the same one twice keeps a
 * single entry.
 */
package com.ralleza.androidhost.vpr

object VPRManager {
    val listenerSet = hashSetOf<ConnectStatusListener>()
    fun doConnect(activity: VPRActivity) {
        activity.startV("")
    }
    fun doDisconnect(activity: VPRActivity) {
        activity.stopV()
    }
    fun addConnectStatusListener(listener: ConnectStatusListener) {
        listenerSet.add(listener)
    }
    fun removeConnectStatusListener(listener: ConnectStatusListener) {
        listenerSet.remove(listener)
    }

    fun onStatusChange(isConnected:Boolean){
        listenerSet.forEach {
            it.onConnectStatusChanged(isConnected)
        }
    }

    interface ConnectStatusListener {
        fun onConnectStatusChanged(isConnected: Boolean)
    }
}
