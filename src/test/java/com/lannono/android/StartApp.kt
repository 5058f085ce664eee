package com.lannono.android

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start (see README): starts the stand-in server on free ports of this machine (AppTest), launches MainActivity
 * against it in Robolectric, prints which screen shows and writes a PNG of it.
 * Its name matches none of Surefire's default test patterns, so the test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        println("Stand-in server: HTTP on 127.0.0.1:${server.httpPort}, WebSocket on 127.0.0.1:${server.wsPort}")
        val activity = launch()
        println("Screen: ${shown(activity)?.javaClass?.simpleName}")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // The consent dialog is a window of its own: draw it on top, centred as a dialog's window sits.
        ShadowDialog.getLatestDialog()?.window?.decorView?.let { dialog ->
            canvas.translate((view.width - dialog.width) / 2f, (view.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
