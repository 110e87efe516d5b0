/*
 * Once the grant callback fires, tells the launcher to load its Bible data.
 */
package com.raltetra.bible

class LauncherPermissionCallback(private val launcher: Launcher) : b.c.a.a.b.GrantedListener {

    override fun onGranted() {
        launcher.loadBibleData()
    }
}
