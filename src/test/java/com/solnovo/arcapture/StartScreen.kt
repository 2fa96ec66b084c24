package com.solnovo.arcapture

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: runs MainActivity under Robolectric, the app's host here, with the camera
 * allowed and the ARCore stand-in's room in view: Start, sketch only, and a turn round the room.
 * It writes a picture of its screen to target/screen.png (or -Dscreen=FILE). Not one of the
 * tests: surefire runs it only when asked by name (-Dtest=StartScreen).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port")
class StartScreen {

    @Test
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        activity.renderer.onSurfaceCreated(null, null)
        activity.renderer.onSurfaceChanged(null, 1080, 2340)
        activity.start()
        // The camera turns round once, 20 degrees down.
        activity.turnRound(40)
        val root = activity.window.decorView
        root.measure(
            android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(2340, android.view.View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2340)
        val bitmap = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("screen") ?: "target/screen.png")
        out.absoluteFile.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${out.absolutePath}")
    }
}
