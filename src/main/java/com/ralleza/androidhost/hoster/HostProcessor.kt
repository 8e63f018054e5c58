/*
 * Keeps the hosts list shown in the activity's ListView and keeps it in step with storage and the
 * VPR connector. init must be called first, because every field is lateinit and is set there.
 * mData is the one list shared with the adapter. Loading reads the stored JSON array into it, and
 * long-click, add and edit popups change it through the listener callbacks. Each change is saved
 * and then sent to VPRConnector as "sync_host". onServiceConnected pushes the current list again
 * without writing it to storage.
 */
package com.ralleza.androidhost.hoster

import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.ralleza.androidhost.MainActivity
import com.ralleza.androidhost.R
import com.ralleza.androidhost.base.storage.StorageHelper
import com.ralleza.androidhost.vpr.VPRConnector
import org.json.JSONArray

class HostProcessor: AdapterView.OnItemLongClickListener, SelectPopViewWindow.SelectListener, View.OnClickListener, HostUpdateListener {
    lateinit var mActivity: MainActivity
    lateinit var mList: ListView
    lateinit var mData: ArrayList<HostVo>
    lateinit var mAdapter: HostListAdapter
    lateinit var mAddBtn: View

    /**
     * initViews must run before the adapter is attached, since it sets mList. initData runs last
     * because it calls notifyDataSetChanged on the adapter.
     */
    fun init(activity: MainActivity) {
        mActivity = activity
        initViews()
        mData = ArrayList()
        mAdapter = HostListAdapter(activity, mData)
        mList.adapter = mAdapter
        mList.onItemLongClickListener = this
        initData()
    }

    private fun initData() {
        mData.clear()
        // Uses the same "hosts_local"/"hosts" keys that save writes, so the stored list
        // round-trips.
        val json = StorageHelper.getString("hosts_local", "hosts")
        if (!TextUtils.isEmpty(json)) {
            try {
                val array = JSONArray(json)
                // If parsing fails partway, for example at the third object, the first two hosts
                // stay in mData.
                for (i in 0 until array.length()) {
                    mData.add(HostVo.fromJSON(array.getJSONObject(i)))
                }
            } catch (ex: Exception) {
                // malformed stored hosts are ignored; entries read so far are kept
            }
        }
        mAdapter.notifyDataSetChanged()
    }

    fun onServiceConnected() {
        val hostArr = JSONArray()
        for (host in mData) {
            hostArr.put(host.toJSON())
        }
        sync(hostArr.toString())
    }

    fun destroy() {

    }

    private fun initViews() {
        mList = mActivity.findViewById(R.id.host_list)
        mAddBtn = mActivity.findViewById(R.id.add_btn)
        mAddBtn.setOnClickListener(this)
    }

    override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
        // position indexes mData directly because the adapter was built over this same list.
        val vo = mData[position]
        SelectPopViewWindow.show(mActivity, vo, this)
        // Returning true consumes the long click, so no normal click follows it.
        return true
    }

    override fun onEditHost(hostVo: HostVo) {
        AddHostViewWindow.show(mActivity, this, hostVo, false)
    }

    override fun onDeleteHost(hostVo: HostVo) {
        // remove matches by data-class equality, so it drops the first entry whose domain, ip and
        // active all match.
        mData.remove(hostVo)
        mAdapter.notifyDataSetChanged()
        save()
    }

    override fun onUpdate(hostVo: HostVo, isNew: Boolean) {
        if (isNew) {
            // New hosts go to the top. An existing host is not added again; the list is only
            // redrawn and saved.
            mData.add(0, hostVo)
        }
        mAdapter.notifyDataSetChanged()
        save()
    }

    override fun onClick(v: View?) {
        if (v == mAddBtn) {
            // isNew is true, so the resulting onUpdate inserts this blank, active host.
            AddHostViewWindow.show(mActivity, this, HostVo("", "", true), true)
        }
    }

    fun save() {
        val json = JSONArray()
        for (node in mData) {
            json.put(node.toJSON())
        }
        // The same string is stored and synced, so storage and the connector get identical data.
        val str = json.toString()
        StorageHelper.putString("hosts_local", "hosts", str)

        sync(str)
    }

    fun sync(hostArr: String) {
        VPRConnector.request("sync_host", hostArr, null)
    }
}
