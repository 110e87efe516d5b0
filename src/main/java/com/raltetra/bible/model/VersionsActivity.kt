package com.raltetra.bible.model

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.App
import com.raltetra.bible.Bible
import com.raltetra.bible.ImportBibleTask
import com.raltetra.bible.R
import com.raltetra.bible.filechooser.FileChooserActivity
import com.raltetra.bible.filechooser.FileChooserConfig

class VersionsActivity : AppCompatActivity() {

    private val bibles = ArrayList<Bible>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_versions)
        findViewById<ListView>(R.id.versions_list).setOnItemClickListener { _, _, position, _ ->
            choose(bibles[position])
        }
        findViewById<View>(R.id.versions_import).setOnClickListener { openImport() }
        showBibles()
    }

    fun showBibles() {
        bibles.clear()
        bibles.addAll(App.instance.bibles)
        val list = findViewById<ListView>(R.id.versions_list)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, bibles.map { it.title() })
        val current = App.instance.getNavigator().bible
        val index = bibles.indexOfFirst { it.key == current?.key }
        if (index >= 0) list.setItemChecked(index, true)
    }

    private fun choose(bible: Bible) {
        App.instance.preferences.edit().putString(App.primaryBibleKey(), bible.key).apply()
        App.instance.bibleManager().currentBible = bible
        App.instance.getNavigator().setBible(bible)
        finish()
    }

    private fun openImport() {
        val config = FileChooserConfig()
        config.mode = FileChooserConfig.Mode.Open
        config.initialPath = Environment.getExternalStorageDirectory().absolutePath
        config.title = "Choose Bible File"
        config.filter = ".*\\.(?i:yes|zbl)"
        startActivityForResult(FileChooserActivity.createIntent(this, config), RequestCodes.IMPORT_FILE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.IMPORT_FILE) {
            val result = FileChooserActivity.getResult(data) ?: return
            MaterialDialog.Builder(this)
                    .title("Importing ...")
                    .content("Please Wait...")
                    .progress(true, 100)
                    .show()
                    .also { progressDialog -> Background.execute(ImportBibleTask(this, result, progressDialog)) }
        }
    }

    companion object {
        fun createIntent(): Intent = Intent(App.instance, VersionsActivity::class.java)
    }
}
