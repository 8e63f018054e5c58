/*
 * Holds the domain-to-IP table behind the VPN's name lookups. Binder requests add, remove or fully
 * replace entries, and parseDomain answers lookups from it, returning an empty string for unknown
 * domains.
 */
package com.ralleza.androidhost.vpr

import android.text.TextUtils
import com.ralleza.androidhost.base.log.LogX
import org.json.JSONArray

object VPRHost {
    val hMap = HashMap<String, String>()
    fun addHost(sessionId: String?, params: String?) {
        if(params==null || !params.contains("@")) {
            VPRConnManager.response(sessionId!!, -1, "params wrong ", "")
            return
        }
        val list = params.split("@")
        if (list.size > 1) {
            hMap.put(list[0], list[1])
            VPRConnManager.response(sessionId!!, 0, "", "success")
        } else {
            VPRConnManager.response(sessionId!!, -1, "params wrong ", "")
        }

    }

    fun removeHost(sessionId: String?, domain: String?) {
        hMap.remove(domain)
    }

    fun removeAllHost(sessionId: String?, params: String?) {
        hMap.clear()
    }

    fun parseDomain(domain: String): String {
        if (hMap.containsKey(domain)) {
            return hMap.get(domain)!!
        }
        return ""
    }
    /**
     * Replaces the table with the active entries of a JSON array of objects with domain, ip and
     * active fields. A null or empty string leaves it unchanged. An error thrown after the clear
     * is caught, leaving only the entries added before the failing element.
     */
    fun syncHost(sessionId: String?,hostArr: String?) {
        if(!TextUtils.isEmpty(hostArr)) {
            try {
                val array = JSONArray(hostArr)
                hMap.clear()
                for (j in 0..(array.length()-1)) {
                    val hostObj = array.getJSONObject(j)
                    if(hostObj.getBoolean("active")) {
                        hMap.put(hostObj.getString("domain"), hostObj.getString("ip"))
                    }
                }
                LogX.e(TAG,hMap)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
