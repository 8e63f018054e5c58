/*
 * Host entry of domain, ip and active flag that converts to and from a JSON object with those
 * keys. Data-class equality compares all three fields.
 */
package com.ralleza.androidhost.hoster

import org.json.JSONException
import org.json.JSONObject

data class HostVo(var domain: String, var ip: String, var active: Boolean) {
    companion object {
        @Throws(JSONException::class)
        fun fromJSON(jsonObject: JSONObject): HostVo {
            // getString and getBoolean throw JSONException for a missing or mistyped key, which
            // initData catches.
            val ip: String = jsonObject.getString("ip")
            val domain: String = jsonObject.getString("domain")
            val active = jsonObject.getBoolean("active")
            return HostVo(domain, ip, active)
        }
    }

    fun toJSON(): JSONObject {
        val hostObj = JSONObject()
        hostObj.put("domain", domain)
        hostObj.put("ip", ip)
        hostObj.put("active", active)
        return hostObj
    }
}
