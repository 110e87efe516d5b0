package com.raltetra.bible

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast

class PermissionResultCallback(private val launcher: Launcher) : b.c.a.a.b.DeniedForeverListener {

    override fun onDeniedForever(denied: Array<String>) {
        Toast.makeText(launcher, R.string.permission_denied, Toast.LENGTH_LONG).show()
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", launcher.packageName, null))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(launcher.packageManager) != null) {
            launcher.startActivity(intent)
        }
        launcher.loadBibleData()
    }
}
