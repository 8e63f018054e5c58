/*
 * Shows a slide-in editor for one HostVo's domain and IP. The companion show sets the listener,
 * the target object and the new-entry flag, then hands the window to ViewWindowManager. onCreate
 * inflates the layout, wires both buttons and strips spaces from the IP field as it is typed, and
 * onShow slides the view up from its own height. Confirming writes the cleaned values into the
 * same HostVo and reports it with the flag. It then leaves the same way back does: slide down,
 * close when the animation ends, and hide the soft keyboard.
 */
package com.ralleza.androidhost.hoster

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import com.ralleza.androidhost.R
import com.ralleza.androidhost.base.ui.statusbar.StatusBarHeightChangeListener
import com.ralleza.androidhost.base.ui.statusbar.StatusBarManager
import com.ralleza.androidhost.base.ui.viewwindow.ViewWindow
import com.ralleza.androidhost.base.ui.viewwindow.ViewWindowManager
import com.ralleza.androidhost.utils.AnimUtils
import java.util.Locale

class AddHostViewWindow(context: Context, vararg args: Any?) :
        ViewWindow(context, *args),
        View.OnClickListener, StatusBarHeightChangeListener {

    //view
    private var mCloseBtn: View? = null
    private var mHeader: View? = null
    private var mDomainEt: EditText? = null
    private var mIpEt: EditText? = null
    private var mSureBtn: View? = null

    //data
    private var isNew = false
    /**
     * Assigned only by show; it must be set before update runs, since update writes into it.
     */
    private lateinit var mCurrentVo: HostVo
    private var mCurrentListener: HostUpdateListener? = null

    override fun onCreate() {
        super.onCreate()

        inflate(context, R.layout.layout_add_host_view, this)

        mCloseBtn = findViewById(R.id.close_btn)
        mHeader = findViewById(R.id.header)
        mDomainEt = findViewById(R.id.add_domain_et)
        mIpEt = findViewById(R.id.add_ip_et)
        mSureBtn = findViewById(R.id.sure_btn)

        mIpEt!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Rewriting the text fires this watcher again, but the second pass finds no space
                // and stops; the caret is moved to the end of the rewritten text.
                var text = mIpEt!!.text.toString()
                if (text.contains(" ")) {
                    text = text.replace(" ", "")
                    mIpEt!!.setText(text)
                    mIpEt!!.setSelection(text.length)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        mCloseBtn!!.setOnClickListener(this)
        mSureBtn!!.setOnClickListener(this)

        StatusBarManager.registerStatusBarHeightChangeListener(this)
    }

    override fun onShow() {
        // A width of 0 means the window is not laid out yet, so its height would be 0 too. The
        // enter animation waits for the first pre-draw, and the listener removes itself so the
        // animation runs only once.
        if (width == 0) {
            this.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    this@AddHostViewWindow.viewTreeObserver.removeOnPreDrawListener(this)
                    this@AddHostViewWindow.runEnterAnimation()
                    return true
                }
            })
        } else {
            runEnterAnimation()
        }
    }

    override fun onStatusBarHeightChange(statusBarHeight: Int) {
        mHeader!!.setPadding(0, statusBarHeight, 0, 0)
    }

    override fun onClick(view: View) {
        if (view === this.mCloseBtn) {
            onBackPressed()
        } else if (view === this.mSureBtn) {
            // Both fields are trimmed before the emptiness check, so a field holding only spaces
            // is rejected with a toast.
            val domain = this.mDomainEt!!.text.toString().trim()
            val ip = this.mIpEt!!.text.toString().trim()
            // Emptiness is checked after trimming, so a field of only spaces counts as empty.
            if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(ip)
            ) {
                Toast.makeText(this.context, "参数不能为空", Toast.LENGTH_SHORT).show()
            } else {
                // All inner spaces are removed and the text is lowercased with the default locale;
                // for example, " My Host.COM " becomes "myhost.com".
                this.update(domain.trim().replace(" ", "").lowercase(Locale.getDefault()),
                        ip.trim().replace(" ", "").lowercase(Locale.getDefault()))
                this.onBackPressed()
            }
        }
    }

    fun update(domain: String, ip: String) {
        // Mutates the HostVo passed to show in place, so the caller's object already holds the new
        // values when onUpdate runs.
        mCurrentVo.ip = ip
        mCurrentVo.domain = domain
        mCurrentListener?.onUpdate(mCurrentVo, isNew)
    }

    private fun runEnterAnimation() {
        AnimUtils.animY(this, this.height, 0, object : AnimUtils.CompleteListener<View?> {
            override fun onComplete(view: View?) {
            }
        })
    }

    override fun onBackPressed(): Boolean {
        // Slides down by the window's height; close runs only after the animation completes, while
        // the keyboard hiding below runs at once.
        AnimUtils.animY(this, 0, this.height, object : AnimUtils.CompleteListener<View?> {
            override fun onComplete(view: View?) {
                this@AddHostViewWindow.close()
            }
        })


        try {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val currentFocus = activity.currentFocus
            // The keyboard is hidden through the focused view's window only when that view is an
            // EditText with a window token. Otherwise the activity's soft input mode is set to
            // always hidden, and any exception is printed rather than rethrown.
            if (currentFocus != null
                            && currentFocus.windowToken != null
                            && currentFocus is EditText) {
                imm.hideSoftInputFromWindow(currentFocus.windowToken, 0)
            } else {
                activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returning true reports the back press as handled.
        return true
    }

    companion object {
        fun show(context: Context, listener: HostUpdateListener, hostVo: HostVo, isNew: Boolean) {
            val window = AddHostViewWindow(context)
            window.mCurrentListener = listener
            window.mCurrentVo = hostVo
            // Safe calls, because these fields stay null until onCreate has looked them up.
            window.mDomainEt?.setText(hostVo.domain)
            window.mIpEt?.setText(hostVo.ip)
            window.isNew = isNew
            ViewWindowManager.showViewWindow(context, window)
        }
    }
}
