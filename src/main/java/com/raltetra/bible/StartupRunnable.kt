/*
 * When run, asks the launcher for permissions unless it is already finishing.
 */
package com.raltetra.bible

class StartupRunnable(private val launcher: Launcher) : Runnable {

    override fun run() {
        if (launcher.isFinishing) return
        launcher.requestPermissions()
    }
}
