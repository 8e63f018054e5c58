/*
 * Reports a saved host; isNew tells the receiver whether to insert it or only refresh.
 */
package com.ralleza.androidhost.hoster

interface HostUpdateListener {
    fun onUpdate(hostVo: HostVo, isNew: Boolean)
}
