/*
 * Holds the app-wide state as one Application object. onCreate stores it in the companion's
 * instance, and the companion's static accessors, preference-key getters and theme shortcuts all
 * go through that instance. prepare() is the usual entry point: it loads Bibles into bibleManager
 * and, once per process, the recent list and saved titles. initNavigator() rebuilds the reading
 * position from the last_* preferences. randomVerse() and lastVerse() pick and remember a daily
 * verse by reading one chapter's text through chapterVerses(), while notes and highlights share
 * one lazily opened user database.
 */
package com.raltetra.bible

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.preference.PreferenceManager
import com.raltetra.bible.util.DensityUtil
import com.squareup.picasso.Picasso
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Collections
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList

class App : Application() {

    companion object {

        /**
         * Assigned at the start of onCreate; any companion accessor that touches preferences or
         * context before that throws UninitializedPropertyAccessException.
         */
        lateinit var instance: App

        const val DATABASE_NAME = "user_data.db"

        const val titleFont = "title.ttf"

        /**
         * Reading-position keys read by initNavigator: bookKey holds a Book.number rather than a
         * list index, chapterKey falls back to 1 and verseKey to 0, and bibleKey is resolved with
         * getBible.
         */
        const val bookKey = "last_book"
        const val chapterKey = "last_chapter"
        const val verseKey = "last_verse"
        const val bibleKey = "last_bible"

        /**
         * Holds a preset name; AppSettings.currentTheme() reads it and setTheme() writes it.
         */
        const val themeKey = "theme_preset"
        const val introShownKey = "intro_shown"
        /**
         * Checked by AudioQueueItem.startDownload(), which holds back a download when this is true
         * and the active network is not Wi-Fi.
         */
        const val wifiOnlyPrefKey = "audio_wifi_only"
        const val splitOrientationKey = "split_orientation"
        private const val FONT_SIZE = "font_size"
        private const val LINE_SPACING = "line_spacing"
        private const val FONT_NAME = "font_name"
        private const val INDENT_VERSE = "indent_verse"
        private const val BOTTOM_ON_SCROLL = "hide_bottom_on_scroll"
        private const val RED_LETTER = "red_letter"
        private const val INLINE_NOTES = "inline_notes"
        private const val CROSS_REFERENCES = "cross_references"
        private const val SPLIT = "split_view"
        private const val SPLIT_RATIO = "split_ratio"
        private const val FULLSCREEN = "fullscreen"
        /**
         * currentBibleKey() hands out this key, while loadBibles() reads PRIMARY_BIBLE to choose
         * the default Bible.
         */
        private const val PARALLEL_BIBLE = "parallel_bible"
        private const val PRIMARY_BIBLE = "primary_bible"
        private const val TUTORIAL = "tutorial_shown"
        private const val TRANSLATIONS = "verse_translations"
        /**
         * verseIndexKey() and scrollPositionKey() both return this key, so they read and write the
         * same stored value.
         */
        private const val VERSE_INDEX = "verse_index"
        private const val RECENTS = "recents"
        /**
         * JSON written by randomVerse(remember = true) and read back by lastVerse().
         */
        private const val DAILY_VERSE = "daily_verse"
        private const val PLAN_VERSION = "plan_version"

        @JvmStatic
        fun context(): Context = instance

        /**
         * The one AppSettings object; settings, settings(), getSettings(), themeSettings and the
         * theme shortcuts below all return or use it.
         */
        @JvmField
        val colors: AppSettings = AppSettings()

        /**
         * Renamed on the JVM because the default getter name getSettings would clash with the
         * getSettings() function below.
         */
        @get:JvmName("settingsValue")
        val settings: AppSettings
            get() = colors

        @JvmStatic
        fun settings(): AppSettings = colors

        @JvmStatic
        fun getSettings(): AppSettings = colors

        val themeSettings: AppSettings
            get() = colors

        /**
         * Reads the theme preference on every call, so it reflects the latest setTheme() without
         * caching.
         */
        @JvmStatic
        fun theme(): ThemePreset = colors.currentTheme()

        @JvmStatic
        fun currentTheme(): ThemePreset = theme()

        @JvmStatic
        fun getCurrentTheme(): ThemePreset = theme()

        @JvmStatic
        fun setTheme(theme: ThemePreset) {
            colors.setTheme(theme)
        }

        /**
         * True whenever DensityUtil.backgroundImage() returns anything other than 0.
         */
        @JvmStatic
        fun hasCustomBackground(): Boolean = DensityUtil.backgroundImage() != 0

        @JvmStatic fun fontSizeKey(): String = FONT_SIZE
        @JvmStatic fun getFontSizeKey(): String = FONT_SIZE
        @JvmStatic fun lineSpacingKey(): String = LINE_SPACING
        @JvmStatic fun getLineSpaceKey(): String = LINE_SPACING
        @JvmStatic fun getFontKey(): String = FONT_NAME
        @JvmStatic fun getIndentVerseKey(): String = INDENT_VERSE
        @JvmStatic fun getBottomOnScrollKey(): String = BOTTOM_ON_SCROLL
        @JvmStatic fun getRedLetterKey(): String = RED_LETTER
        @JvmStatic fun getInlineNoteKey(): String = INLINE_NOTES
        @JvmStatic fun getCrossReferenceKey(): String = CROSS_REFERENCES
        @JvmStatic fun splitKey(): String = SPLIT
        @JvmStatic fun splitRatioKey(): String = SPLIT_RATIO
        @JvmStatic fun splitOrientationKey(): String = splitOrientationKey
        @JvmStatic fun fullscreenKey(): String = FULLSCREEN
        @JvmStatic fun currentBibleKey(): String = PARALLEL_BIBLE
        @JvmStatic fun primaryBibleKey(): String = PRIMARY_BIBLE
        @JvmStatic fun tutorialKey(): String = TUTORIAL
        @JvmStatic fun translationsPrefKey(): String = TRANSLATIONS

        @JvmStatic fun verseIndexKey(): String = VERSE_INDEX
        @JvmStatic fun scrollPositionKey(): String = VERSE_INDEX

        @JvmStatic
        fun defaultFullscreen(): Boolean = instance.preferences.getBoolean(FULLSCREEN, false)

        /**
         * Falls back to an empty string when unset, which loadTypeface() turns into
         * Typeface.DEFAULT.
         */
        @JvmStatic
        fun fontName(): String = instance.preferences.getString(FONT_NAME, "") ?: ""

        @JvmStatic
        fun typefaceName(): String = fontName()
    }

    val preferences: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    fun preferences(): SharedPreferences = preferences

    val planVersionKey: String = PLAN_VERSION

    val bibleManager = BibleManager()

    fun bibleManager(): BibleManager = bibleManager

    val bibleSource: BibleManager
        get() = bibleManager

    val bibles: MutableList<Bible>
        get() = bibleManager.bibles

    val appState: AppState by lazy { AppState(this) }

    /**
     * Set only by initNavigator(); reading it before that throws, which getNavigator() avoids by
     * initializing on demand. The JVM getter is renamed because getNavigator would clash with the
     * function below.
     */
    @get:JvmName("navigatorValue")
    lateinit var navigator: Navigator
        private set

    /**
     * Copy-on-write lists: saveRecents() and other loops walk a snapshot, so adds from another
     * thread during iteration don't throw ConcurrentModificationException.
     */
    val recents: MutableList<RecentData> = CopyOnWriteArrayList()

    val titles: MutableList<Title> = CopyOnWriteArrayList()

    val selectionPopup = SelectionPopup()

    /**
     * selectVerse() replaces the contents with a single verse and selectedVerse() returns the
     * first entry, or null when empty.
     */
    private val selection: MutableList<Verse> = CopyOnWriteArrayList()
    private val cache: MutableMap<String, Any?> = Collections.synchronizedMap(HashMap())
    private val typefaces = HashMap<String, Typeface>()
    private val random = Random()

    /**
     * Opened on first use by userDatabase() and dropped by reloadUserData(), so the next use opens
     * a new one.
     */
    private var database: UserDatabase? = null
    /**
     * The stores get a function rather than a database, so each call of it returns whatever
     * userDatabase() holds at that moment, including a new database after reloadUserData().
     */
    private val noteStore = NoteStore { userDatabase() }
    private val highlightStore = HighlightStore { userDatabase() }

    /**
     * Set before the first loadRecents()/loadTitles() in prepare(), so those loads run once per
     * process.
     */
    private var userDataLoaded = false

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Picasso throws IllegalStateException when a singleton already exists; catching it keeps
        // a repeated setup from crashing.
        try {
            Picasso.setSingletonInstance(Picasso.Builder(this).build())
        } catch (e: IllegalStateException) {
        }
    }

    @JvmOverloads
    @Synchronized
    fun loadBibles(force: Boolean = false) {
        if (force || bibleManager.bibles.isEmpty()) {
            val loaded = BibleStore.loadAll(this)
            bibleManager.bibles.clear()
            bibleManager.bibles.addAll(loaded)
            bibleManager.currentBible = null
        }
        val current = bibleManager.currentBible
        // After a reload the old current Bible is not in the new list unless it compares equal, so
        // the primary-Bible preference (string resource as default) is resolved again; if that
        // matches nothing the first Bible is used, or null when the list is empty.
        if (current == null || !bibleManager.bibles.contains(current)) {
            bibleManager.currentBible = getBible(preferences.getString(PRIMARY_BIBLE, getString(R.string.default_primary)))
                    ?: bibleManager.bibles.firstOrNull()
        }
    }

    /**
     * Cheap to call repeatedly: loadBibles(false) changes nothing while Bibles are loaded and the
     * current one is in the list, and user data loads only the first time.
     */
    @Synchronized
    fun prepare() {
        loadBibles(false)
        if (!userDataLoaded) {
            userDataLoaded = true
            loadRecents()
            loadTitles()
        }
    }

    /** The Bibles loaded; the current Bible stays the one the person chose last. */
    fun refresh() {
        prepare()
    }

    /**
     * Tries bibleId, then key, then name, each over the whole list; for code "X" where one Bible's
     * key is "X" and an earlier Bible's name is "X", the key match is returned. Null gives null.
     */
    fun getBible(code: String?): Bible? {
        if (code == null) return null
        return bibles.firstOrNull { it.bibleId == code }
                ?: bibles.firstOrNull { it.key == code }
                ?: bibles.firstOrNull { it.name == code }
    }

    /**
     * Unlike getBible(), tries the display name first, loading Bibles if none are loaded yet.
     */
    fun findBible(name: String?): Bible? {
        if (name == null) return null
        if (bibles.isEmpty()) loadBibles(false)
        return bibles.firstOrNull { it.name == name } ?: getBible(name)
    }

    fun bibleNames(): List<String> {
        if (bibles.isEmpty()) loadBibles(false)
        return bibles.map { it.name }
    }

    /**
     * Part and book indexes come from scanning every book of the chosen Bible for the stored book
     * number; they stay 0 and 0 when no Bible is found, no book is stored (-1) or nothing matches,
     * and with duplicate numbers the last match wins.
     */
    @Synchronized
    fun initNavigator() {
        prepare()
        val bible = getBible(preferences.getString(bibleKey, null)) ?: bibleManager.currentBible
        var partIndex = 0
        var bookIndex = 0
        val bookNumber = preferences.getInt(bookKey, -1)
        if (bible != null && bookNumber >= 0) {
            bible.parts.forEachIndexed { p, part ->
                part.books.forEachIndexed { b, book ->
                    if (book.number == bookNumber) {
                        partIndex = p
                        bookIndex = b
                    }
                }
            }
        }
        // The reader's Bible is the app's current Bible: one for every screen.
        if (bible != null) bibleManager.currentBible = bible
        val nav = Navigator.from(bibleManager)
        nav.move(partIndex, bookIndex, preferences.getInt(chapterKey, 1))
        val verse = preferences.getInt(verseKey, 0)
        // Only a stored verse above 0 moves the chapter onto that verse; 0 means none was saved.
        if (verse > 0) {
            nav.refreshChapter(false, false, verse)
        }
        // Assigned after move() and refreshChapter(), so the field only ever holds a positioned
        // navigator.
        navigator = nav
    }

    fun getNavigator(): Navigator {
        if (!this::navigator.isInitialized) initNavigator()
        return navigator
    }

    fun recentList(): MutableList<RecentData> = recents

    fun recentItems(): MutableList<RecentData> = recents

    /**
     * The JSON field names here must stay in step with loadRecents().
     */
    fun saveRecents() {
        val array = JSONArray()
        for (r in recents) {
            array.put(JSONObject()
                    .put("bible", r.bibleName)
                    .put("book", r.bookName)
                    .put("verse", r.verseIndex)
                    .put("chapter", r.chapter)
                    .put("part", r.partIndex)
                    .put("bookIndex", r.bookIndex))
        }
        preferences.edit().putString(RECENTS, array.toString()).apply()
    }

    /**
     * A missing preference leaves the list empty; on malformed JSON the entries parsed before the
     * bad one are kept. Absent fields become "" for strings, 0 for ints and 1 for chapter.
     */
    private fun loadRecents() {
        recents.clear()
        val json = preferences.getString(RECENTS, null) ?: return
        try {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                recents.add(RecentData(o.optString("bible"), o.optString("book"), o.optInt("verse"),
                        o.optInt("chapter", 1), o.optInt("part"), o.optInt("bookIndex")))
            }
        } catch (e: org.json.JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * BackupTask copies both of these directories.
     */
    fun titleDir(internal: Boolean): File =
            if (internal) File(filesDir, "titles") else File(MainActivity.lifeBibleDir, "titles")

    /**
     * Writes the title as {name, verses} JSON in the chosen directory, skipping null verses, and
     * adds it to titles unless an equal one is already there.
     */
    fun saveTitle(title: Title, oldName: String?, internal: Boolean) {
        val dir = titleDir(internal)
        dir.mkdirs()
        // Deletes the file under the old name after a rename, then the file in the old directory
        // when the title moves between internal and external storage; both use title.internal
        // before it is reassigned, so this order matters.
        if (oldName != null && oldName != title.name) titleFile(titleDir(title.internal), oldName).delete()
        if (title.internal != internal) titleFile(titleDir(title.internal), title.name).delete()
        title.internal = internal
        val verses = JSONArray()
        for (v in title.verses) {
            if (v != null) verses.put(verseToJson(v))
        }
        val json = JSONObject().put("name", title.name).put("verses", verses)
        titleFile(dir, title.name).writeText(json.toString())
        if (!titles.contains(title)) titles.add(title)
    }

    fun deleteTitle(title: Title) {
        titleFile(titleDir(title.internal), title.name).delete()
        titles.remove(title)
    }

    /**
     * Reads internal titles first, then external, each sorted by file name; an unreadable file is
     * skipped and a missing name falls back to the file name without ".json". The result is built
     * apart and swapped into titles at the end.
     */
    fun loadTitles() {
        val loaded = ArrayList<Title>()
        for (internal in booleanArrayOf(true, false)) {
            val files = titleDir(internal).listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: continue
            for (f in files.sortedBy { it.name }) {
                try {
                    val o = JSONObject(f.readText())
                    val verses = ArrayList<Verse?>()
                    val array = o.optJSONArray("verses") ?: JSONArray()
                    for (i in 0 until array.length()) verses.add(verseFromJson(array.getJSONObject(i)))
                    loaded.add(Title(o.optString("name", f.name.removeSuffix(".json")), verses).also { it.internal = internal })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        titles.clear()
        titles.addAll(loaded)
    }

    /**
     * Replaces each of \ / : * ? " < > | with "_", so "John 3:16" is stored as "John 3_16.json";
     * names differing only in those characters share a file.
     */
    private fun titleFile(dir: File, name: String): File =
            File(dir, name.replace(Regex("[\\\\/:*?\"<>|]"), "_") + ".json")

    /**
     * The verse number is written as a string; with org.json, putting a null note removes the key,
     * which verseFromJson() reads back as null through isNull().
     */
    private fun verseToJson(v: Verse): JSONObject = JSONObject()
            .put("bible", v.bibleName)
            .put("part", v.partIndex)
            .put("book", v.bookIndex)
            .put("chapter", v.chapter)
            .put("verse", v.verseNum.toString())
            .put("text", v.verse)
            .put("color", v.highlightColor)
            .put("note", v.note)

    /**
     * Rebuilds the verse from the stored text via makeVerse() without opening the Bible text; a
     * missing color becomes 0.
     */
    private fun verseFromJson(o: JSONObject): Verse {
        val ref = VerseRef(o.optString("bible"), o.optInt("part"), o.optInt("book"), o.optInt("chapter"), o.optString("verse"))
        val v = makeVerse(ref, o.optString("text"))
        v.highlightColor = o.optInt("color")
        v.note = if (o.isNull("note")) null else o.optString("note")
        return v
    }

    /**
     * Synchronized so concurrent first callers open only one database.
     */
    @Synchronized
    private fun userDatabase(): UserDatabase {
        return database ?: UserDatabase(this).also { database = it }
    }

    fun notes(): NoteStore = noteStore

    fun highlights(): HighlightStore = highlightStore

    /**
     * Closes and forgets the database, then has both stores refresh; the next store access reopens
     * it through userDatabase().
     */
    @Synchronized
    fun reloadUserData() {
        database?.close()
        database = null
        noteStore.refresh()
        highlightStore.refresh()
    }

    fun verseSelection(): MutableList<Verse> = selection

    fun selectVerse(verse: Verse) {
        selection.clear()
        selection.add(verse)
    }

    fun setSelectedVerse(verse: Verse) = selectVerse(verse)

    fun selectedVerse(): Verse? = selection.firstOrNull()

    fun getCache(): MutableMap<String, Any?> = cache

    /**
     * Blank names give Typeface.DEFAULT; otherwise the asset "fonts/<name>" is loaded once and
     * cached, and a failed load caches DEFAULT under that name so it is not retried.
     */
    @Synchronized
    fun getTypeface(name: String?): Typeface {
        if (name.isNullOrBlank()) return Typeface.DEFAULT
        typefaces[name]?.let { return it }
        val typeface = try {
            Typeface.createFromAsset(assets, "fonts/$name")
        } catch (e: RuntimeException) {
            Typeface.DEFAULT
        }
        typefaces[name] = typeface
        return typeface
    }

    fun loadTypeface(name: String?): Typeface = getTypeface(if (name.isNullOrBlank()) fontName() else name)

    /**
     * Picks a random part that has books, then a book, chapter and verse with text, so verses are
     * not equally likely: a short chapter's verses come up more often than a long chapter's.
     * Returns null when any level is empty.
     */
    fun randomVerse(remember: Boolean): Verse? {
        prepare()
        val bible = bibleManager.currentBible ?: bibles.firstOrNull() ?: return null
        val parts = bible.parts.withIndex().filter { it.value.books.isNotEmpty() }
        if (parts.isEmpty()) return null
        val part = parts[random.nextInt(parts.size)]
        val bookIndex = random.nextInt(part.value.books.size)
        val book = part.value.books[bookIndex]
        val chapterCount = book.chapterCount
        if (chapterCount <= 0) return null
        // nextInt(n) gives 0..n-1, so for chapterCount 5 the chapter is 1..5.
        val chapter = random.nextInt(chapterCount) + 1
        val verses = chapterVerses(bible, part.index, bookIndex, chapter).filter { !it.verse.isNullOrBlank() && it.verseNum.toString().isNotEmpty() }
        if (verses.isEmpty()) return null
        val verse = verses[random.nextInt(verses.size)]
        // Stores the Bible name, indexes, chapter and verse-number string so lastVerse() can find
        // the same verse again.
        if (remember) {
            preferences.edit().putString(DAILY_VERSE, JSONObject()
                    .put("bible", bible.name).put("part", part.index).put("book", bookIndex)
                    .put("chapter", chapter).put("verse", verse.verseNum.toString()).toString()).apply()
        }
        return verse
    }

    /**
     * Unless renew is set, returns the remembered daily verse when its Bible and verse still
     * resolve; otherwise draws and remembers a new one, returning null only after 5 draws all come
     * back null.
     */
    fun lastVerse(renew: Boolean): Verse? {
        prepare()
        if (!renew) {
            val json = preferences.getString(DAILY_VERSE, null)
            if (json != null) {
                try {
                    val o = JSONObject(json)
                    val bible = findBible(o.optString("bible"))
                    if (bible != null) {
                        val num = o.optString("verse")
                        val found = chapterVerses(bible, o.optInt("part"), o.optInt("book"), o.optInt("chapter"))
                                .firstOrNull { it.verseNum.toString() == num }
                        if (found != null) return found
                    }
                } catch (e: org.json.JSONException) {
                    e.printStackTrace()
                }
            }
        }
        for (i in 0 until 5) {
            randomVerse(true)?.let { return it }
        }
        return null
    }

    /**
     * Callers pass a 1-based chapter while Navigator gets chapter - 1. Text is read from the app
     * assets unless the Bible is downloaded, then from the file at that path; an IOException
     * yields an empty list.
     */
    private fun chapterVerses(bible: Bible, partIndex: Int, bookIndex: Int, chapter: Int): List<Verse> {
        val nav = Navigator(bible, partIndex, bookIndex, chapter - 1)
        val lines: String? = try {
            if (!bible.settings().isDownloaded()!!) {
                assets.open(nav.pathOf(bible)).use { Storage.readText(it) }
            } else {
                Storage.readText(File(nav.pathOf(bible)))
            }
        } catch (e: java.io.IOException) {
            e.printStackTrace()
            null
        }
        if (lines == null) return emptyList()
        return if (bible.isEncoded()) {
            Helpers.parseVerses(TextDecoder.decode(lines), nav, this, bible)
        } else {
            Helpers.parseVerses(lines, nav, this, bible)
        }
    }

    /**
     * Never returns null: when the Bible or verse number isn't found, a verse with empty text is
     * built from the reference.
     */
    fun verseAt(ref: VerseRef): Verse {
        val bible = findBible(ref.bibleName)
        if (bible != null) {
            chapterVerses(bible, ref.partIndex, ref.bookIndex, ref.chapter)
                    .firstOrNull { it.verseNum.toString() == ref.verseNum }?.let { return it }
        }
        return makeVerse(ref, "")
    }

    /**
     * When the Bible, part or book index does not resolve, the verse gets book number 0 and a null
     * book name.
     */
    private fun makeVerse(ref: VerseRef, text: String): Verse {
        val book = findBible(ref.bibleName)?.parts?.getOrNull(ref.partIndex)?.books?.getOrNull(ref.bookIndex)
        val v = Verse(ref.verseNum, text, book?.number ?: 0, false, ref.chapter, ref.partIndex, ref.bibleName, book?.name)
        v.bookIndex = ref.bookIndex
        return v
    }
}
