package com.raltetra.bible

import android.database.sqlite.SQLiteDatabase
import android.support.v7.widget.RecyclerView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class BackupTask(private val activity: BackupActivity,
                 private val internalTitleDir: File,
                 private val externalTitleDir: File,
                 private val dialog: MaterialDialog) : Runnable {

    override fun run() {
        val app = App.instance
        var backupFile: File? = null
        try {
            copyFiles(app.titleDir(true), internalTitleDir)
            copyFiles(app.titleDir(false), externalTitleDir)

            val zip = activity.createBackupFileName()
            val db = app.getDatabasePath(App.DATABASE_NAME)
            // wal_checkpoint(FULL) moves write-ahead-log pages into the database file, so zipping
            // that file alone keeps recent changes.
            if (db.isFile) checkpoint(db)
            ZipOutputStream(zip.outputStream().buffered()).use { out ->
                if (db.isFile) add(out, db, db.name)
                for (dir in arrayOf(internalTitleDir, externalTitleDir)) {
                    dir.listFiles()?.filter { it.isFile }?.forEach { add(out, it, dir.name + "/" + it.name) }
                }
            }
            backupFile = zip
        } catch (e: Exception) {
            e.printStackTrace()
        }
        activity.runOnUiThread {
            dialog.dismiss()
            val done = backupFile
            if (done != null) {
                (activity.findViewById<RecyclerView>(R.id.backup_files_rv).adapter as? BackupFilesAdapter)?.add(done)
                Toast.makeText(activity, "Backup saved: " + done.name, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "Backup failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun checkpoint(db: File) {
        SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READWRITE).use { d ->
            d.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
        }
    }

    private fun copyFiles(from: File, to: File) {
        // Copies only top-level files, overwriting existing ones; a missing source directory
        // copies nothing.
        from.listFiles()?.filter { it.isFile }?.forEach { it.copyTo(File(to, it.name), true) }
    }

    private fun add(out: ZipOutputStream, file: File, name: String) {
        out.putNextEntry(ZipEntry(name))
        file.inputStream().use { it.copyTo(out) }
        out.closeEntry()
    }
}
