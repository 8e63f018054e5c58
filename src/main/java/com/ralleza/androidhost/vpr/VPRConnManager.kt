/*
 * Exposes the service's binder to client processes. Clients register IResponse callbacks and send
 * string-keyed requests, which are routed to VPRHost; results come back through response, which
 * VPRHost calls after handling a request. The callbacks live in a RemoteCallbackList, so a
 * broadcast reaches each client that is still registered. init, called from the service's
 * onCreate, stores the service weakly, and requestBool reads IsRunning through it.
 */
package com.ralleza.androidhost.vpr

import android.os.RemoteCallbackList
import android.os.RemoteException
import com.ralleza.androidhost.base.log.LogX
import java.lang.ref.WeakReference

object VPRConnManager {

    private val mCallBacks = RemoteCallbackList<IResponse>()
    val sBinder = object : IVPRService.Stub() {
        override fun registerListener(responser: IResponse?) {
            mCallBacks.register(responser)
        }

        override fun unRegisterListener(responser: IResponse?) {
            mCallBacks.unregister(responser)
        }

        // Keys other than the four listed are ignored. Of those handled, only addHost replies
        // through response.
        override fun request(sessionId: String?, key: String?, params: String?) {
            LogX.d(TAG, "requesting:$sessionId,$key,$params")
            when (key) {
                "addHost" -> {
                    VPRHost.addHost(sessionId, params)
                }
                "removeHost" -> {
                    VPRHost.removeHost(sessionId, params)
                }
                "removeAllHost" -> {
                    VPRHost.removeAllHost(sessionId, params)
                }
                "sync_host" -> {
                    VPRHost.syncHost(sessionId, params)
                }
            }
        }
        override fun requestInt(key: String?, params: String?): Int = 0
        override fun requestStr(key: String?, params: String?): String = ""
        override fun requestLong(key: String?, params: String?): Long = 0
        override fun requestFloat(key: String?, params: String?): Float = 0f
        override fun requestDouble(key: String?, params: String?): Double = 0.0
        override fun requestBool(key: String?, params: String?): Boolean {
            when(key) {
                "is_vpn_connected" -> {
                    return service!!.IsRunning
                }
            }
            return false
        }
    }
    private lateinit var mServiceRef: WeakReference<VPRService>
    val service: VPRService?
        get() = mServiceRef.get()

    fun init(service: VPRService) {
        mServiceRef = WeakReference(service)
    }

    fun response(sessionId: String, errCode: Int, errMsg: String, result: String) {
        LogX.e(TAG, "response:$sessionId,$errCode,$errMsg,$result")

        // beginBroadcast takes a snapshot of the registered callbacks and must be paired with
        // finishBroadcast. A RemoteException from one client is logged, and the loop goes on to
        // the next.
        val N = mCallBacks.beginBroadcast()
        for (i in 0 until N) {
            try {
                mCallBacks.getBroadcastItem(i).onResult(sessionId, errCode, errMsg, result)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        mCallBacks.finishBroadcast()
    }
}
