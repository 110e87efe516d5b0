/*
 * Loads all Bibles, logs a runtime failure instead of aborting, then posts to the launcher's UI
 * thread. There it opens MainActivity and closes the launcher unless the launcher is already
 * finishing.
 */
package com.raltetra.bible

class BibleLoadTask(private val launcher: Launcher) : Runnable {

    override fun run() {
        try {
            App.instance.loadBibles()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
        launcher.runOnUiThread {
            if (!launcher.isFinishing) {
                launcher.startActivity(MainActivity.createIntent(launcher))
                launcher.finish()
            }
        }
    }
}
