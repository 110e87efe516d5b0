/*
 * Lets the user browse directories on the device and pick one file, returning its absolute path to
 * the caller. A caller builds the launch intent with createIntent and a serializable
 * FileChooserConfig. onCreate reads that config back, picks the start directory and calls show.
 * show rebuilds the shown list and the adapter's rows together, so a click position maps straight
 * to a File. Picking a regular file sets RESULT_OK with the path extra and finishes, and the
 * caller decodes that extra with getResult.
 */
package com.raltetra.bible.filechooser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.raltetra.bible.R
import java.io.File

class FileChooserActivity : AppCompatActivity() {

    /**
     * path is the chosen file's absolute path; firstFilename is only its last name segment, taken
     * in getResult.
     */
    class Result(val path: String, val firstFilename: String)

    private lateinit var config: FileChooserConfig
    private var current: File = Environment.getExternalStorageDirectory()
    /**
     * Kept in step with the adapter rows built in show, so click positions index it directly; a
     * null entry stands for the '..' parent row.
     */
    private val shown = ArrayList<File?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_chooser)
        // A missing or wrongly typed extra falls back to a default config, so onCreate doesn't
        // fail on a bare intent.
        config = intent.getSerializableExtra(configKey) as? FileChooserConfig ?: FileChooserConfig()
        config.title?.let { title = it }
        val start = config.initialPath?.let { File(it) }
        // A path that doesn't exist or isn't a directory is ignored, and the external storage root
        // stays as the start.
        if (start != null && start.isDirectory) current = start
        findViewById<ListView>(R.id.chooser_list).setOnItemClickListener { _, _, position, _ ->
            val file = shown[position]
            when {
                // This is the '..' row; show adds it only when the directory has a parent, so
                // parentFile is normally non-null here.
                file == null -> current.parentFile?.let { show(it) }
                file.isDirectory -> show(file)
                else -> {
                    setResult(Activity.RESULT_OK, Intent().putExtra(pathKey, file.absolutePath))
                    finish()
                }
            }
        }
        show(current)
    }

    private fun show(dir: File) {
        current = dir
        findViewById<TextView>(R.id.chooser_path).text = dir.absolutePath
        val filter = config.filter?.toRegex()
        // listFiles returns null for an unreadable directory, and that case shows an empty listing
        // instead of failing.
        val children = dir.listFiles()?.toList() ?: emptyList()
        val dirs = children.filter { it.isDirectory }.sortedBy { it.name.lowercase() }
        val files = children.filter { it.isFile && (filter == null || filter.matches(it.name)) }.sortedBy { it.name.lowercase() }
        shown.clear()
        // Row order is '..', then directories, then files, each group sorted case-insensitively.
        if (dir.parentFile != null) shown.add(null)
        shown.addAll(dirs)
        shown.addAll(files)
        val names = shown.map { if (it == null) ".." else if (it.isDirectory) it.name + "/" else it.name }
        findViewById<ListView>(R.id.chooser_list).adapter =
                ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
    }

    companion object {
        private const val configKey = "filechooser.config"
        private const val pathKey = "filechooser.path"

        fun createIntent(context: Context, config: FileChooserConfig): Intent =
                Intent(context, FileChooserActivity::class.java).putExtra(configKey, config)

        /**
         * Returns null when the activity was cancelled or the result carries no path extra.
         */
        fun getResult(data: Intent?): Result? {
            val path = data?.getStringExtra(pathKey) ?: return null
            return Result(path, File(path).name)
        }
    }
}
