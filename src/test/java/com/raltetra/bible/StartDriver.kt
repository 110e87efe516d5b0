package com.raltetra.bible

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import audioserver.AudioFileServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command of the README: starts the app as a user does, prints the activity in front with its
 * visible text, and saves a screenshot to target/. A second start shows the position the first one left.
 * The chapter audio is served from the folder audio/ (README) on this machine.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartDriver {

    @Test
    fun start() {
        AudioFileServer(File("audio")).start()
        val first = Starts.launch(MainActivity::class.java)
        report(first.get(), "start.png")
        first.pause().stop().destroy()
        val second = Starts.launch(MainActivity::class.java)
        report(second.get(), "start-again.png")
    }

    private fun report(activity: Activity, png: String) {
        val decor = activity.window.decorView
        println("In front: " + activity.javaClass.name)
        Starts.visibleText(decor).forEach { println("  " + it.replace("\n", " ")) }
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target", png)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.absolutePath)
    }
}
