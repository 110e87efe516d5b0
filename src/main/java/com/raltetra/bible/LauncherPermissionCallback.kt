package com.raltetra.bible

class LauncherPermissionCallback(private val launcher: Launcher) : b.c.a.a.b.a_2 {

    override fun a() {
        launcher.loadBibleData()
    }
}
