/*
 * Turns a list of HostVo into rows that read "ip  ->  domain", reusing row views through a
 * ViewHolder kept in each view's tag. Inactive entries are drawn in red with a leading "#".
 */
package com.ralleza.androidhost.hoster

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ralleza.androidhost.R

class HostListAdapter(private val mContext: Context, private val mArr: ArrayList<HostVo>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.host_item, parent, false)
            view.tag = ViewHolder(view)
        }
        // The tag was set when the row was inflated, so a recycled convertView already carries its
        // holder.
        val holder = view.tag as ViewHolder

        val vo = mArr[position]
        val title = Html.fromHtml(vo.ip + "  ->  " + vo.domain)
        holder.titleTv.text = if (vo.active) {
            title
        } else {
            // The already-built title text is wrapped again in HTML so the whole inactive row
            // turns red.
            Html.fromHtml("<font color='#ff0000'> # $title</font>")
        }

        return view
    }

    override fun getItem(position: Int): Any {
        return mArr[position]
    }

    /**
     * The row id is just the position, so ids shift when entries are added or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return mArr.size
    }

    inner class ViewHolder(rootView: View) {
        val titleTv: TextView = rootView.findViewById(R.id.item_title)
    }
}
