package com.ixtavia.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the stand-in, then MainActivity on Robolectric pointed at it (AppDriver); prints what the
 * first screen shows, draws it to target/start.png and stops. Not in the `mvn test` run (its name matches no test
 * pattern: ShellTest starts the app the same way); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AppDriver().use { app ->
            println("IxtaVia on the stand-in at ${app.standIn.baseUrl} shows:")
            app.texts().forEach { println("  $it") }
            val view = app.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/start.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen drawn to ${png.absolutePath}")
        }
    }
}
