/*
 * Each test builds its own AppHost, seeds storage, and then acts through clicks, long clicks and
 * raw touch events. host.idleFor runs the animations before results are read. Results are checked
 * in three places: the drawn rows, the JSON saved under hosts_local, and VPRHost.hMap, which shows
 * what the service received.
 */
package com.ralleza.androidhost

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ralleza.androidhost.base.storage.StorageHelper
import com.ralleza.androidhost.base.ui.viewwindow.ViewWindow
import com.ralleza.androidhost.base.ui.viewwindow.ViewWindowManager
import com.ralleza.androidhost.hoster.AddHostViewWindow
import com.ralleza.androidhost.hoster.HostVo
import com.ralleza.androidhost.hoster.SelectPopViewWindow
import com.ralleza.androidhost.vpr.VPRHost
import com.ralleza.androidhost.vpr.VPRManager
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The main screen, the add window and the entry menu, driven as a user would. */
@RunWith(RobolectricTestRunner::class)
class HostListTest {
    private lateinit var host: AppHost
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        host = AppHost()
    }

    @After
    fun tearDown() {
        host.shutdown()
    }

    /**
     * Storage is written before launch because the app reads the list when it starts.
     */
    private fun launchWith(vararg hosts: HostVo) {
        host.saveHosts(hosts.toList())
        activity = host.launch()
    }

    private fun rows(): List<String> = host.rows().map { it.text.toString() }

    private fun saved(): List<HostVo> {
        val array = JSONArray(StorageHelper.getString("hosts_local", "hosts"))
        return (0 until array.length()).map { HostVo.fromJSON(array.getJSONObject(it)) }
    }

    private fun color(view: TextView): Int =
            (view.text as Spanned).getSpans(0, view.text.length, ForegroundColorSpan::class.java)[0].foregroundColor

    private fun top(): ViewWindow? = ViewWindowManager.getTopView(activity)

    private fun openAddWindow(): AddHostViewWindow {
        activity.findViewById<View>(R.id.add_btn).performClick()
        // 500 ms of main-thread time lets the window's opening animation finish before the window
        // is read from the top of the stack.
        host.idleFor(500)
        return top() as AddHostViewWindow
    }

    private fun openMenu(position: Int): SelectPopViewWindow {
        val list = activity.mHostProcessor.mList
        // Calls the list's long-click listener directly, with a null item view and the position
        // used as both position and id.
        list.onItemLongClickListener.onItemLongClick(list, null, position, position.toLong())
        host.idleFor(500)
        return top() as SelectPopViewWindow
    }

    private fun click(window: View, id: Int) {
        window.findViewById<View>(id).performClick()
        host.idleFor(500)
    }

    private fun touch(view: View, action: Int, x: Float) {
        // y stays at 100 so every move is purely horizontal, and the raw x of an obtained event
        // equals the given x.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))
    }

    @Test
    fun mainScreenShowsStatusAndSavedHosts() {
        launchWith(HostVo("a.test", "10.1.2.3", true), HostVo("b.test", "10.9.9.9", false))

        assertEquals("HOST PATCH: 未生效", activity.mStatusLabel.text.toString())
        assertEquals(0xffff0000.toInt(), color(activity.mStatusLabel))
        assertFalse(activity.mSwitchBtn.isChecked)
        assertEquals(View.VISIBLE, activity.mPatchTip.visibility)
        // Rows read as ip, arrow, domain, and an inactive entry gets a leading # and the same
        // color as the off-state label.
        assertEquals(listOf("10.1.2.3 -> a.test", "# 10.9.9.9 -> b.test"), rows())
        assertEquals(0xffff0000.toInt(), color(host.rows()[1]))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.add_btn).visibility)
    }

    @Test
    fun savedListWithABadEntryKeepsTheEntriesBeforeIt() {
        // The second entry has no ip or active flag, and the assertion expects only the entry
        // before it to survive, so c.test is lost too.
        StorageHelper.putString("hosts_local", "hosts",
                """[{"domain":"a.test","ip":"10.1.2.3","active":true},{"domain":"b.test"},{"domain":"c.test","ip":"1.1.1.1","active":true}]""")
        activity = host.launch()
        assertEquals(listOf("10.1.2.3 -> a.test"), rows())

        host.shutdown()
        host = AppHost()
        StorageHelper.putString("hosts_local", "hosts", "not json")
        activity = host.launch()
        // Unparseable storage yields an empty list rather than a crash.
        assertEquals(emptyList<String>(), rows())
    }

    @Test
    fun addHostPutsTheNewEntryOnTopSavesAndSendsIt() {
        launchWith(HostVo("a.test", "10.1.2.3", true))
        val window = openAddWindow()
        // The first row shows that the domain is saved trimmed and lower-cased.
        window.findViewById<EditText>(R.id.add_domain_et).setText(" New.Test ")
        val ipField = window.findViewById<EditText>(R.id.add_ip_et)
        ipField.setText("10.0.0. 7 ")
        // This is checked straight after setText, so the ip field drops spaces as they are
        // entered, not on save.
        assertEquals("10.0.0.7", ipField.text.toString())

        click(window, R.id.sure_btn)

        assertEquals(listOf("10.0.0.7 -> new.test", "10.1.2.3 -> a.test"), rows())
        assertEquals(HostVo("new.test", "10.0.0.7", true), saved()[0])
        assertEquals("10.0.0.7", VPRHost.hMap["new.test"])
        assertNull(top())
    }

    @Test
    fun addHostWithAnEmptyFieldSavesNothing() {
        launchWith(HostVo("a.test", "10.1.2.3", true))
        val window = openAddWindow()
        window.findViewById<EditText>(R.id.add_domain_et).setText("new.test")

        click(window, R.id.sure_btn)

        // With the ip field empty, a toast appears, storage is unchanged and the add window stays
        // on top.
        assertEquals("参数不能为空", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(HostVo("a.test", "10.1.2.3", true)), saved())
        assertEquals(window, top())
    }

    @Test
    fun closeButtonBackAndADragToTheRightCloseTheWindow() {
        launchWith()
        click(openAddWindow(), R.id.close_btn)
        assertNull(top())

        openAddWindow()
        activity.onBackPressed()
        host.idleFor(500)
        assertNull(top())

        val window = openAddWindow()
        // A 30 px drag is expected to slide back to a translation of 0, with the window still
        // open.
        touch(window, MotionEvent.ACTION_DOWN, 10f)
        touch(window, MotionEvent.ACTION_MOVE, 40f)
        touch(window, MotionEvent.ACTION_UP, 40f)
        host.idleFor(1000)
        assertEquals("a short drag slides back", window, top())
        assertEquals(0f, window.translationX, 0f)

        touch(window, MotionEvent.ACTION_DOWN, 10f)
        // This move starts the drag, and the translation asserted next comes from the following
        // move: 250 − 10 = 240.
        touch(window, MotionEvent.ACTION_MOVE, 100f)
        touch(window, MotionEvent.ACTION_MOVE, 250f)
        assertEquals(240f, window.translationX, 0f)
        touch(window, MotionEvent.ACTION_UP, 250f)
        host.idleFor(1000)
        assertNull(top())
    }

    @Test
    fun entryMenuOffersTheOppositeOfTheEntryState() {
        launchWith(HostVo("a.test", "10.1.2.3", true), HostVo("b.test", "10.9.9.9", false))
        // The menu's title is the entry's domain, and its toggle item names the action opposite to
        // the entry's state, in the off-state color for an active entry.
        var menu = openMenu(0)
        assertEquals("a.test", menu.findViewById<TextView>(R.id.title_tv).text.toString())
        val disable = menu.findViewById<TextView>(R.id.disable_tv)
        assertEquals("禁用", disable.text.toString())
        assertEquals(0xffff0000.toInt(), color(disable))
        click(menu, R.id.close_btn)
        assertNull(top())

        // For the inactive entry, the toggle offers the other action in a different color.
        menu = openMenu(1)
        val enable = menu.findViewById<TextView>(R.id.disable_tv)
        assertEquals("启用", enable.text.toString())
        assertEquals(0xff00ff00.toInt(), color(enable))
    }

    @Test
    fun editChangesTheEntryInPlace() {
        launchWith(HostVo("a.test", "10.1.2.3", true), HostVo("b.test", "10.9.9.9", true))
        // Edit opens the add window filled with the entry, and saving replaces it at index 1
        // instead of adding a new row on top.
        click(openMenu(1), R.id.nav_edit_btn)
        val window = top() as AddHostViewWindow
        assertEquals("b.test", window.findViewById<EditText>(R.id.add_domain_et).text.toString())
        val ipField = window.findViewById<EditText>(R.id.add_ip_et)
        assertEquals("10.9.9.9", ipField.text.toString())
        ipField.setText("10.8.8.8")

        click(window, R.id.sure_btn)

        assertEquals(listOf("10.1.2.3 -> a.test", "10.8.8.8 -> b.test"), rows())
        assertEquals(HostVo("b.test", "10.8.8.8", true), saved()[1])
        assertEquals("10.8.8.8", VPRHost.hMap["b.test"])
    }

    @Test
    fun deleteRemovesTheEntry() {
        launchWith(HostVo("a.test", "10.1.2.3", true), HostVo("b.test", "10.9.9.9", true))
        click(openMenu(0), R.id.nav_del_btn)

        assertEquals(listOf("10.9.9.9 -> b.test"), rows())
        assertEquals(listOf(HostVo("b.test", "10.9.9.9", true)), saved())
        assertEquals(mapOf("b.test" to "10.9.9.9"), VPRHost.hMap)
    }

    @Test
    fun disableAndEnableRestyleSaveAndSend() {
        launchWith(HostVo("a.test", "10.1.2.3", true))
        // Disabling keeps the entry in storage with active false but removes it from the service
        // map, and enabling restores both.
        click(openMenu(0), R.id.nav_disable_or_btn)
        assertEquals(listOf("# 10.1.2.3 -> a.test"), rows())
        assertFalse(saved()[0].active)
        assertTrue(VPRHost.hMap.isEmpty())

        click(openMenu(0), R.id.nav_disable_or_btn)
        assertEquals(listOf("10.1.2.3 -> a.test"), rows())
        assertTrue(saved()[0].active)
        assertEquals(mapOf("a.test" to "10.1.2.3"), VPRHost.hMap)
    }

    @Test
    fun windowsStackAndFollowTheActivity() {
        launchWith(HostVo("a.test", "10.1.2.3", true))
        val addWindow = openAddWindow()
        var closed = false
        // onClose is hooked before shutdown so the test can see that ending the activity closes
        // any open window.
        addWindow.setViewStatusListener(object : ViewWindow.ViewStatusListener {
            override fun onShow() {}
            override fun onClose() {
                closed = true
            }
        })
        // Opening the menu over the add window pauses the window below it.
        val menu = openMenu(0)
        assertFalse(addWindow.isResumed)
        assertTrue(menu.isResumed)

        // Back closes only the top window and resumes the one beneath it.
        activity.onBackPressed()
        host.idleFor(500)
        assertEquals(addWindow, top())
        assertTrue(addWindow.isResumed)

        // Pausing and resuming the activity pass the same state on to the top window.
        host.pauseActivity()
        assertFalse(addWindow.isResumed)
        host.resumeActivity()
        assertTrue(addWindow.isResumed)

        host.shutdown()
        assertTrue(closed)
        // Shutdown also takes the destroyed activity out of VPRManager's listeners.
        assertFalse(activity in VPRManager.listenerSet)
    }
}
