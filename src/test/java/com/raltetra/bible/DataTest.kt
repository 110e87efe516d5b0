package com.raltetra.bible

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.*
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.*
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.appwidget.Widget
import com.raltetra.bible.appwidget.WidgetUpdateService
import com.raltetra.bible.dev.DeveloperTools
import com.raltetra.bible.filechooser.FileChooserActivity
import com.raltetra.bible.model.VersionsActivity
import org.joda.time.DateTime
import org.joda.time.chrono.EthiopicChronology
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import yuku.alkitab.util.Ari
import java.io.File
import java.time.LocalDate
import java.util.Locale
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class DataTest {

    private fun <T : android.app.Activity> open(cls: Class<T>, intent: Intent = Intent()): T {
        App.instance.prepare()
        return Starts.open(cls, intent).get()
    }

    private fun ListView.texts() = (0 until adapter.count).map { adapter.getItem(it).toString() }
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun backupDir() = BackupActivity.BACKUP_PATH.apply { deleteRecursively(); mkdirs() }

    @Test
    fun backupIsListedSharedAndRestoreBringsBackNotesHighlightsTitles() {
        App.instance.prepare()
        backupDir()
        val app = App.instance
        val ref = VerseRef("KJV", 1, 1, 3, "16")
        app.notes().put(ref, "kept note")
        app.highlights().put(ref, listOf(intArrayOf(0, -1, Color.YELLOW)))
        val title = Title("Kept", mutableListOf(app.verseAt(ref)))
        app.saveTitle(title, null, true)
        val backup = open(BackupActivity::class.java)
        backup.findViewById<View>(R.id.backup_button).performClick()
        Starts.settle()
        val zip = BackupActivity.BACKUP_PATH.listFiles()!!.single()
        assertTrue(ZipFile(zip).use { z -> z.getEntry(App.DATABASE_NAME) != null && z.getEntry("internal_titles/Kept.json") != null })
        val row = backup.findViewById<RecyclerView>(R.id.backup_files_rv).row(0)
        assertEquals(zip.name, row.findViewById<TextView>(R.id.backup_file_name).text)
        row.findViewById<View>(R.id.backup_share).performClick()
        val sent = shadowOf(backup).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(zip.name, sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)

        app.notes().put(ref, "changed")
        app.highlights().put(ref, emptyList())
        app.deleteTitle(title)
        row.findViewById<View>(R.id.backup_restore).performClick()
        assertEquals("Confirm restore", dialog().titleView.text.toString())
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        Starts.settle()
        assertEquals("kept note", app.notes().get(ref))
        assertEquals(Color.YELLOW, app.highlights().colorOf(ref))
        assertEquals(listOf("Kept"), app.titles.map { it.name })
    }

    @Test
    fun backupsNewestFirstAndChooserRestoreNeedsStorageAndWarning() {
        val dir = backupDir()
        listOf("a.zip" to 1000L, "b.zip" to 3000L, "c.zip" to 3000L).forEach { (name, time) -> File(dir, name).apply { writeText("x"); setLastModified(time) } }
        val backup = open(BackupActivity::class.java)
        val rows = backup.findViewById<RecyclerView>(R.id.backup_files_rv)
        assertEquals(listOf("c.zip", "b.zip", "a.zip"), (0..2).map { rows.row(it).findViewById<TextView>(R.id.backup_file_name).text.toString() })

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        backup.findViewById<View>(R.id.restor_fromfile).performClick()
        assertEquals("No SD Card found.", dialog().contentView!!.text.toString())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        backup.findViewById<View>(R.id.restor_fromfile).performClick()
        val request = shadowOf(backup).nextStartedActivity
        val chooser = open(FileChooserActivity::class.java, request)
        val list = chooser.findViewById<ListView>(R.id.chooser_list)
        shadowOf(list).performItemClick(list.texts().indexOf("c.zip"))
        shadowOf(backup).receiveResult(request, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        assertEquals("Confirm restore", dialog().titleView.text.toString())
    }

    @Test
    fun versionsImportZblThroughTheReaderNotTxtAndChooseItForReading() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val text = App.instance.assets.open("bibles/pes.txt").reader().readText().replace("\tpes", "\timp").replace("Plain English", "Imported")
        listOf("mine.ZBL", "other.yes", "notes.txt").forEach { File(Environment.getExternalStorageDirectory(), it).writeText(text) }
        val reader = open(MainActivity::class.java)
        shadowOf(reader).clickMenuItem(R.id.action_add_version)
        val request = shadowOf(reader).nextStartedActivity
        var versions = open(VersionsActivity::class.java, request)
        assertTrue("King James Version" in versions.findViewById<ListView>(R.id.versions_list).texts())
        versions.findViewById<View>(R.id.versions_import).performClick()
        shadowOf(reader).receiveResult(request, shadowOf(versions).resultCode, null)
        val choose = shadowOf(reader).nextStartedActivity
        val chooser = open(FileChooserActivity::class.java, choose)
        val list = chooser.findViewById<ListView>(R.id.chooser_list)
        assertEquals(listOf("mine.ZBL", "other.yes"), list.texts().filter { !it.endsWith("/") && it != ".." })
        shadowOf(list).performItemClick(list.texts().indexOf("mine.ZBL"))
        shadowOf(reader).receiveResult(choose, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        Starts.settle()
        assertTrue(App.instance.getBible("imp")!!.chapterSource!!.loadChapter(0, 1)!!.a(0)!!.contains("In the beginning"))
        versions = open(VersionsActivity::class.java, request)
        val bibles = versions.findViewById<ListView>(R.id.versions_list)
        shadowOf(bibles).performItemClick(bibles.texts().indexOf("Imported Sample"))
        Starts.settle()
        assertEquals("imp", App.instance.preferences.getString(App.primaryBibleKey(), null))
        assertEquals("imp", App.instance.bibleManager.currentBible!!.key)
        assertTrue(reader.primaryVerseAdapter!!.verses.any { it.verse.contains("God made the sky") })
        assertTrue(versions.isFinishing)
        BibleInfoDialogCallback(reader).invoke(App.instance.getBible("kjv")!!)
        assertEquals("kjv", App.instance.bibleManager.currentBible!!.key)
    }

    @Test
    fun aboutShowsTextsAndRateTranslateShareSendTheStorePage() {
        val about = open(About::class.java)
        assertTrue(about.findViewById<TextView>(R.id.information).text.contains("Privacy Policy"))
        assertTrue(about.findViewById<TextView>(R.id.version).text.contains("v 1.1.9"))
        val page = "play.google.com/store/apps/details?id=" + about.packageName
        for (id in intArrayOf(R.id.rate_btn, R.id.translate)) {
            about.findViewById<View>(id).performClick()
            assertEquals("market://details?id=" + about.packageName, shadowOf(about).nextStartedActivity.dataString)
        }
        about.findViewById<View>(R.id.share_btn).performClick()
        assertEquals("http://$page", shadowOf(about).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://$page"))
        shadowOf(about.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "web"; name = "Web" } })
        shadowOf(about.application).checkActivities(true)
        about.findViewById<View>(R.id.rate_btn).performClick()
        assertEquals("http://$page", shadowOf(about).nextStartedActivity.dataString)
    }

    @Test
    fun widgetShowsVerseAndDateRenewsOnTapAndOpensItsVerse() {
        App.instance.prepare()
        val manager = shadowOf(AppWidgetManager.getInstance(App.instance))
        val id = manager.createWidget(Widget::class.java, R.layout.widget)
        Starts.settle()
        val view = manager.getViewFor(id)
        val label = view.findViewById<TextView>(R.id.widgetLabel).text.toString()
        assertTrue(view.findViewById<TextView>(R.id.dateLabel).text.contains(LocalDate.now().year.toString()))
        view.findViewById<View>(R.id.card).performClick()
        val opened = shadowOf(App.instance).nextStartedActivity
        val at = opened.getBundleExtra("bundle")!!.getIntArray(MainActivity.bundleKey)!!
        assertTrue(label.endsWith(" ${at[2]}:${at[3]}"))
        view.findViewById<TextView>(R.id.todayText).text = ""
        RuntimeEnvironment.setQualifiers("am")
        view.findViewById<View>(R.id.withenya).performClick()
        Starts.settle()
        assertTrue(manager.getViewFor(id).findViewById<TextView>(R.id.todayText).text.isNotBlank())
        assertTrue(manager.getViewFor(id).findViewById<TextView>(R.id.dateLabel).text.contains(DateTime(EthiopicChronology.getInstance()).year.toString()))
    }

    @Test
    fun ethiopicChronologyOnlyForAmharicOromoTigrinya() {
        for (language in listOf("am", "om", "ti")) assertTrue(WidgetUpdateService.forLocale(Locale(language, "ET")) is EthiopicChronology)
        for (locale in listOf(Locale.US, Locale("ar"), Locale("en", "ET"))) assertNull(WidgetUpdateService.forLocale(locale))
    }

    @Test
    fun developerToolsExportParagraphPositionsOfEveryBookOnlyForParagraphBible() {
        val text = App.instance.assets.open("bibles/pes.txt").reader().readText().replace("\tpes", "\tpar") + "V\t4\t1\t@^John 4.\n"
        File(BibleStore.dir(App.instance).apply { mkdirs() }, "par.txt").writeText(text)
        App.instance.prepare()
        App.instance.bibleManager().currentBible = App.instance.getBible("par")
        val tools = open(DeveloperTools::class.java)
        tools.findViewById<View>(R.id.exportParagraph).performClick()
        var book = 0
        val expected = text.lines().map { it.split('\t') }.mapNotNull {
            if (it[0] == "B") book = it[1].toInt()
            if (it[0] == "V" && it[3].startsWith("@^")) Ari.encode(book, it[1].toInt(), it[2].toInt()) else null
        }
        val found = File(tools.filesDir, "para_ari.txt").readText().trim('[', ']').split(", ").map { it.toInt() }
        assertEquals(expected.sorted(), found.sorted())
        assertEquals("Paragraphes found : ${expected.size}", ShadowToast.getTextOfLatestToast())
        App.instance.bibleManager().currentBible = App.instance.getBible("kjv")
        tools.findViewById<View>(R.id.exportParagraph).performClick()
        assertEquals("NOT ZBL Bible...", ShadowToast.getTextOfLatestToast())
    }
}
