/*
 * Shows a popup action menu for one HostVo, with close, edit, delete and enable/disable buttons,
 * and slides its main panel in from below and back out. The companion show method must set the
 * listener and host before handing the window to ViewWindowManager, because onShow reads both
 * lateinit fields. Each action button starts the exit slide through onBackPressed and then reports
 * the choice to the SelectListener. The window closes only when that slide finishes.
 */
package com.ralleza.androidhost.hoster

import android.content.Context
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import com.ralleza.androidhost.R
import com.ralleza.androidhost.base.ui.viewwindow.ViewWindow
import com.ralleza.androidhost.base.ui.viewwindow.ViewWindowManager
import com.ralleza.androidhost.utils.AnimUtils

class SelectPopViewWindow: View.OnClickListener, ViewWindow {
    companion object{
        fun show(context: Context,hostVo: HostVo,listener: SelectListener){
            val window = SelectPopViewWindow(context)
            window.mCurrentListener = listener
            window.mCurrentVo = hostVo
            ViewWindowManager.showViewWindow(context,window)
        }
    }
    private lateinit var mCurrentListener: SelectListener
    private lateinit var mCurrentVo: HostVo
    private lateinit var mCloseBtn: View
    private lateinit var mEditBtn: View
    private lateinit var mTitleTv: TextView
    private lateinit var mDeleteBtn: View
    private lateinit var mDlgMain: ViewGroup
    private lateinit var mAbleBtn: View
    private lateinit var mAbleTv: TextView

    constructor(context: Context, vararg objects: Any?): super(context,*objects)

    override fun onCreate() {
        super.onCreate()
        // Inflates into this window itself, so the findViewById calls below must run after this
        // line.
        inflate(context, R.layout.layout_nav_select_dialog_view, this)
        mCloseBtn = findViewById(R.id.close_btn)
        mEditBtn = findViewById(R.id.nav_edit_btn)
        mTitleTv= findViewById(R.id.title_tv)
        mDeleteBtn= findViewById(R.id.nav_del_btn)
        mDlgMain = findViewById(R.id.nav_dlg_main)
        mAbleBtn = findViewById(R.id.nav_disable_or_btn)
        mAbleTv = findViewById(R.id.disable_tv)
        mEditBtn.setOnClickListener(this)
        mDeleteBtn.setOnClickListener(this)
        mCloseBtn.setOnClickListener(this)
        mAbleBtn.setOnClickListener(this)
    }

    override fun onShow() {
        mTitleTv.text = mCurrentVo.domain
        if (mCurrentVo.active){
            // The label's text and colour depend on the current active flag; pressing this button
            // flips that flag in startDisable.
            mAbleTv.text = Html.fromHtml("<font color='#ff0000'>禁用</font>")
        }else{
            mAbleTv.text = Html.fromHtml("<font color='#00ff00'>启用</font>")
        }
        // Not laid out yet: wait until the dialog height is known before animating
        if (width == 0){
            viewTreeObserver.addOnPreDrawListener(object :ViewTreeObserver.OnPreDrawListener{
                override fun onPreDraw(): Boolean {
                    // Removes itself so the enter animation runs once, on the first pre-draw,
                    // rather than before every frame.
                    viewTreeObserver.removeOnPreDrawListener(this)
                    runEnterAnimation()
                    return true
                }
            })
        }else{
            runEnterAnimation()
        }
    }

    override fun onClick(v: View) {
        if (v === mCloseBtn){
            onBackPressed()
        }else if(v === mEditBtn){
            onBackPressed()
            // onBackPressed only starts the animation and returns, so the listener is called while
            // the panel is still sliding out.
            startEdit()
        }else if(v === mDeleteBtn){
            onBackPressed()
            startDel()
        }else if(v === mAbleBtn){
            onBackPressed()
            startDisable()
        }
    }

    private fun startDisable() {
        // Flips the flag on the HostVo instance passed to show, then reports it through onUpdate
        // with false as the second argument.
        mCurrentVo.active = !mCurrentVo.active
        mCurrentListener.onUpdate(mCurrentVo,false)
    }

    private fun startEdit() {
        mCurrentListener.onEditHost(mCurrentVo)
    }

    private fun startDel() {
        mCurrentListener.onDeleteHost(mCurrentVo)
    }

    private fun runEnterAnimation() {
        val height = mDlgMain.height
        val beginY = mDlgMain.y.toInt()
        // Moves the panel from height+beginY up to beginY. For example, a 300px-tall panel resting
        // at y=500 starts at 800 and rises to 500.
        AnimUtils.animY(mDlgMain,height+beginY,beginY,object :AnimUtils.CompleteListener<View>{
            override fun onComplete(t: View) {

            }
        })
    }

    override fun onBackPressed(): Boolean {
        val height = mDlgMain.height
        val beginY = mDlgMain.y.toInt()
        // Reverses the enter motion, and close is called only in onComplete. Returning true marks
        // the back press as handled even while the animation is still running.
        AnimUtils.animY(mDlgMain,beginY,height+beginY,object :AnimUtils.CompleteListener<View>{
            override fun onComplete(t: View) {
                close()
            }
        })
        return true
    }

    interface SelectListener:HostUpdateListener{
        fun onEditHost(hostVo: HostVo)
        fun onDeleteHost(hostVo: HostVo)
    }
}
