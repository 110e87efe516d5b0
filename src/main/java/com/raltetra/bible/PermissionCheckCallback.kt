package com.raltetra.bible

import android.widget.Toast

class PermissionCheckCallback(private val launcher: Launcher) : b.c.a.a.b.DeniedListener {

    override fun onDenied(denied: Array<String>) {
        Toast.makeText(launcher, R.string.permission_denied, Toast.LENGTH_LONG).show()
        launcher.loadBibleData()
    }
}
