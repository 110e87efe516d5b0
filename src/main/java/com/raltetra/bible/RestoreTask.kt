package com.raltetra.bible

import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import java.util.zip.ZipInputStream

class RestoreTask(private val activity: BackupActivity,
                  private val backupFile: File,
                  private val dialog: MaterialDialog) : Runnable {

    override fun run() {
        val app = App.instance
        var restored = false
        try {
            val db = app.getDatabasePath(App.DATABASE_NAME)
            val internalTitles = app.titleDir(true)
            val externalTitles = app.titleDir(false)
            val dirs = mapOf("internal_titles" to internalTitles, "external_titles" to externalTitles)

            activity.deleteJournalFiles(db.parentFile, db.name)
            db.delete()
            dirs.values.forEach { dir -> dir.listFiles()?.filter { it.isFile }?.forEach { it.delete() } }
            db.parentFile.mkdirs()

            ZipInputStream(backupFile.inputStream().buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val parts = entry.name.split('/')
                    val target = when {
                        parts.size == 1 && parts[0] == db.name -> db
                        parts.size == 2 && dirs.containsKey(parts[0]) && parts[1].isNotEmpty() -> File(dirs[parts[0]], parts[1])
                        else -> null
                    }
                    if (target != null && !entry.isDirectory) {
                        target.parentFile.mkdirs()
                        target.outputStream().use { zip.copyTo(it) }
                    }
                    zip.closeEntry()
                }
            }
            app.reloadUserData()
            app.loadTitles()
            restored = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        activity.runOnUiThread {
            dialog.dismiss()
            Toast.makeText(activity, if (restored) "Restore complete" else "Restore failed", Toast.LENGTH_SHORT).show()
        }
    }
}
