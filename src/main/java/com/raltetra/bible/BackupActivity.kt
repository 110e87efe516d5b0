/*
 * Backs up and restores notes, highlights and titles as zip files in an external-storage folder
 * named after the full Bible name. The screen lists existing backups sorted by
 * BackupFileComparator. The adapter's RESTORE event leads to a confirmation dialog before
 * RestoreTask runs, and its SHARE event opens a share sheet with a FileProvider URI. startBackup
 * prepares a fresh temp folder with two title subfolders and runs BackupTask on TaskRunner behind
 * a progress dialog. A zip picked in the file chooser goes through the same confirmation as a
 * listed one.
 */
package com.raltetra.bible

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.view.View
import android.widget.Button

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

import com.raltetra.bible.filechooser.FileChooserActivity
import com.raltetra.bible.filechooser.FileChooserConfig
import com.raltetra.bible.model.TaskRunner

import java.io.File
import java.util.Date
import java.util.HashMap

class BackupActivity : AppCompatActivity(), MaterialDialog.SingleButtonCallback {
    companion object {

        /**
         * Both paths are computed once, when the companion is first touched, from App.instance and
         * the full_bible_name string, so App must already be initialised by then.
         */
        val BACKUP_PATH: File = File(Environment.getExternalStorageDirectory(),".lifeBible/backup/" + App.instance.getString(R.string.full_bible_name))

        val tempDir: File = File(Environment.getExternalStorageDirectory(),".lifeBible/backup_temp/" + App.instance.getString(R.string.full_bible_name))
    }

    /**
     * Identifies the file chooser's result in onActivityResult.
     */
    private val fileChooserRequestCode = 273

    private var backupAdapter: BackupFilesAdapter? = null

    private var viewCache: HashMap<Int, View>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_settings_sub)

        (findCachedView(R.id.backup_button) as Button).setOnClickListener{startBackup()}

        (findCachedView(R.id.restor_fromfile) as Button).setOnClickListener {openFileChooser()}

        val backupFilesRv = findViewById<RecyclerView>(R.id.backup_files_rv)

        val llm = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        backupFilesRv.layoutManager = llm

        // When the backup folder does not exist yet, the adapter receives null instead of a list.
        val backupFiles: MutableList<File>? = BACKUP_PATH.let {
            if(it.exists()) {
                it.listFiles().sortedWith(BackupFileComparator()).toMutableList()
            } else {
                null
            }
        }

        backupAdapter = BackupFilesAdapter(this,backupFiles)

        backupAdapter?.let {adapter ->

            adapter.setListener(object : BackupFileListener {

                override fun onEvent(event:Src_Event, data:File) {


                    // Only RESTORE and SHARE are acted on; any other event is ignored.
                    when(event) {
                        Src_Event.RESTORE       -> confirmRestore(data)
                        Src_Event.SHARE         -> shareBackupFile(data)
                        else                    -> {  /** Do nothing **/ }
                    }
                }
            })
        }

        backupFilesRv.adapter = backupAdapter
    }



    private fun shareBackupFile(backupFile:File) {

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // getUriForFile only succeeds for files under paths configured for this authority; the
        // read-grant flag lets the receiving app open the content URI.
        val uri = FileProvider.getUriForFile(this,
                "com.new.king.james.bible.nkjv.fileprovider",
                backupFile)

        shareIntent.type = "application/zip"

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)

        startActivity(Intent.createChooser(shareIntent, "Send backup"))
    }

    private fun confirmRestore(backupFile: File) {

        val d = MaterialDialog.Builder(this)
        d.title("Confirm restore")
        d.content("Existing notes, highlights and titles will be overwritten. Continue the restore?")
        d.positiveText("Yes restore")
        d.negativeText("Cancel")
        // The restore starts only from the positive button; Cancel just closes the dialog.
        d.onPositive { _, _ -> startRestore(backupFile) }
        d.show()
    }

    private fun startRestore(backupFile: File) {

        val builder = MaterialDialog.Builder(this)
        builder.title("Restoring....")
        builder.content("Please Wait...")
        // progress(true, ...) makes the spinner indeterminate; the dialog is handed to RestoreTask
        // along with the file.
        builder.progress(true, 100)
        val d = builder.build()
        d.show()

        TaskRunner.execute(RestoreTask(this, backupFile, d))
    }

    // Removes the SQLite side files that belong to the database with the given name.
    internal fun deleteJournalFiles(dir: File, name: String) {
        // For the name notes.db this deletes notes.db-journal, notes.db-wal and notes.db-shm in
        // dir; delete results are ignored, so absent files are not an error.
        val journal = File(dir, name + "-journal")
        val wal = File(dir, name + "-wal")
        val shm = File(dir, name + "-shm")
        journal.delete()
        wal.delete()
        shm.delete()
    }

    internal fun createBackupFileName(): File {

        // The name is the full Bible name, an underscore, the timestamp with dots between the date
        // parts and colons between the time parts, then .zip; hh is the 12-hour field.
        val date = DateFormat.format("yyyy.MM.dd_hh:mm:ss", Date())

        return File(BACKUP_PATH, App.instance.getString(R.string.full_bible_name) + '_' + date + ".zip")
    }

    private fun startBackup() {

        if (!BACKUP_PATH.exists()) {
            BACKUP_PATH.mkdirs()
        }

        // Deleting and recreating the temp folder means each backup starts from an empty staging
        // area instead of mixing in files from an earlier run.
        if (tempDir.exists()) {
            tempDir.deleteRecursively()
        }

        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }

        // Both title folders live inside the temp folder and are passed to BackupTask.
        val internalTitleDir = File(tempDir, "internal_titles")
        val externalTitleDir = File(tempDir, "external_titles")

        if (!internalTitleDir.exists()) {
            internalTitleDir.mkdirs()
        }

        if (!externalTitleDir.exists()) {
            externalTitleDir.mkdirs()
        }

        val builder = MaterialDialog.Builder(this)

        builder.title("Backup in process")

        builder.content("Please Wait...")

        builder.progress(true, 100)

        val d = builder.build()

        d.show()

        TaskRunner.execute(BackupTask(this, internalTitleDir, externalTitleDir,  d))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {


        if (requestCode == fileChooserRequestCode) {

            // resultCode is not checked; a null result from getResult returns early, which also
            // skips the super call.
            val backupFile = FileChooserActivity.getResult(data) ?: return

            val backupFilePath = File(backupFile.path)

            confirmRestore(backupFilePath)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    fun openFileChooser() {

        val state = Environment.getExternalStorageState()

        // Reading a backup only needs mounted storage, read-only included; any other state shows a
        // notice instead of the chooser.
        if (Environment.MEDIA_MOUNTED != state && Environment.MEDIA_MOUNTED_READ_ONLY != state) {
            val myDialog = MaterialDialog.Builder(this)
            myDialog.content("No SD Card found.")
            myDialog.positiveText("OK")

            myDialog.show()
        } else {

            val builder = FileChooserConfig()
            builder.mode = FileChooserConfig.Mode.Open
            builder.initialPath = BACKUP_PATH.absolutePath
            builder.title = "Choose Bible File"
            // Matches any name ending in .zip regardless of case, so backup.ZIP is listed too.
            builder.filter = ".*\\.(?i:zip)"

            val intent = FileChooserActivity.createIntent(App.instance, builder)

            startActivityForResult(intent, fileChooserRequestCode)
        }
    }

    fun findCachedView(value: Int): View {

        if (viewCache == null) {
            viewCache = hashMapOf()
        }

        return viewCache!![value] ?: findViewById<View>(value).also {

            viewCache!![value] = it
        }
    }

    /**
     * Dismisses whichever dialog invokes this callback.
     */
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }
}
