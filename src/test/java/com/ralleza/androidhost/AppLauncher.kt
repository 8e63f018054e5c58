/*
 * Runs as a JUnit test only to drive the app. AppHost saves the given hosts and launches
 * MainActivity, then the screen's label, switch, tip and host rows are printed. The decor view is
 * drawn with native graphics into a PNG before the host shuts down.
 */
package com.ralleza.androidhost

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.ralleza.androidhost.hoster.HostVo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app under Robolectric and prints its main screen; also draws it to
 * target/main_screen.png. Saved hosts may be given as -Dhosts=domain@ip,... (README).
 * Surefire's default patterns leave this class out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun launch() {
        val host = AppHost()
        // An empty property splits into one blank item, which parseHosts drops, so the app starts
        // with no hosts.
        host.saveHosts(parseHosts(System.getProperty("hosts", "")))
        val activity = host.launch()

        println("HOST PATCH screen")
        println("  label:  " + activity.mStatusLabel.text)
        println("  switch: " + (if (activity.mSwitchBtn.isChecked) "on" else "off"))
        println("  tip:    " + (if (activity.mPatchTip.visibility == View.VISIBLE)
            (activity.mPatchTip as TextView).text else "(hidden)"))
        host.rows().forEachIndexed { i, row -> println("  row $i:  " + row.text) }

        val root = activity.window.decorView
        // A window that has no size yet is not drawn, since a bitmap needs both sides above zero.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/main_screen.png")
            FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  drawn:  " + png.path)
        }
        // Stops the service and the DNS proxy and destroys the activity before the runner ends.
        host.shutdown()
    }

    private fun parseHosts(spec: String): List<HostVo> =
            spec.split(",").map { it.trim().split("@") }.filter { it.size == 2 }.map { HostVo(it[0], it[1], true) }
}
