/*
 * After init binds the service, onServiceConnected stores the interface, registers mResponse as
 * the reply channel and notifies the connect listeners. request tags each call with a random
 * session id and parks its callback in mCallbacks until mResponse receives a reply with that id.
 * requestBool instead takes a direct answer. destroy unregisters the reply channel, drops
 * listeners and pending callbacks, and unbinds.
 */
package com.ralleza.androidhost.vpr

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import com.ralleza.androidhost.base.log.LogX
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's side of the link to VPRService: binds it, sends requests, and hands each reply to the
 * callback of the request with the same session id.
 */
object VPRConnector {

    interface ConnectListener {
        fun onServiceConnect()
    }

    private var mService: IVPRService? = null
    private val mConnectListeners = LinkedHashSet<ConnectListener>()
    private val mCallbacks = ConcurrentHashMap<String, (errCode: Int, errMsg: String?, result: String?) -> Unit>()

    private val mResponse = object : IResponse.Stub() {
        override fun onResult(sessionId: String?, errCode: Int, errMsg: String?, result: String?) {
            // A reply with a null id, or with an id already handled, finds nothing. Removing the
            // entry makes each callback run at most once.
            mCallbacks.remove(sessionId ?: return)?.invoke(errCode, errMsg, result)
        }
    }

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = IVPRService.Stub.asInterface(binder) ?: return
            mService = service
            try {
                service.registerListener(mResponse)
            } catch (e: RemoteException) {
                LogX.printStacktrace(e)
            }
            // Iterates over a copy, so a listener may register another one during the call.
            mConnectListeners.toList().forEach { it.onServiceConnect() }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mService = null
        }
    }

    fun init(context: Context) {
        context.bindService(Intent(context, VPRService::class.java), mConnection, Context.BIND_AUTO_CREATE)
    }

    fun registerConnectListener(listener: ConnectListener) {
        mConnectListeners.add(listener)
    }

    /**
     * False while the service is not connected.
     */
    fun requestBool(key: String, params: String): Boolean {
        return try {
            // While disconnected this answers false, the same as a failed call.
            mService?.requestBool(key, params) ?: false
        } catch (e: RemoteException) {
            LogX.printStacktrace(e)
            false
        }
    }

    /**
     * The callback, if any, gets the service's reply. Nothing is sent while the service is not
     * connected.
     */
    fun request(key: String, params: String, callback: ((errCode: Int, errMsg: String?, result: String?) -> Unit)?) {
        val service = mService
        if (service == null) {
            LogX.w(TAG, "not connected, dropped", key)
            return
        }
        val sessionId = UUID.randomUUID().toString()
        if (callback != null) {
            // The callback is stored before the call goes out, since a reply can come back before
            // service.request returns.
            mCallbacks[sessionId] = callback
        }
        try {
            service.request(sessionId, key, params)
        } catch (e: RemoteException) {
            // A failed send will get no reply, so its callback is dropped here.
            mCallbacks.remove(sessionId)
            LogX.printStacktrace(e)
        }
    }

    fun destroy(context: Context) {
        try {
            // Unregistering happens while mService still holds the interface, which is cleared
            // just below.
            mService?.unRegisterListener(mResponse)
        } catch (e: RemoteException) {
            LogX.printStacktrace(e)
        }
        mService = null
        mConnectListeners.clear()
        mCallbacks.clear()
        context.unbindService(mConnection)
    }
}
