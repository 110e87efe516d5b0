/*
 * Strong's concordance screen: it shows a number's definition and lists the verses where the
 * number occurs. A number such as G26 or H430 can arrive by intent extra, the search field, the
 * keyboard action, a clicked number inside a definition or the back stack. search normalises it
 * and asks FetchProvider for the definition, which buildSpannedDescription renders with clickable
 * numbers that feed back into search. Occurrences are found and their verses loaded on background
 * threads, then handed to the ConcordanceAdapter on the UI thread. currentText, history and
 * occurrences are the shared state: history holds numbers the user moved away from, back pops
 * them, and choosing another Bible reruns the current number.
 */
package com.raltetra.bible

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.expand.ConcordanceAdapter
import org.jetbrains.anko.clipboardManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.share
import org.jetbrains.anko.uiThread

class StrongsActivity : BaseActivity() {
    /**
     * Numbers that were on screen when a user search moved away from them, newest last. Only the
     * definition callback adds to it, and only back removes from it.
     */
    val history = ArrayList<String>()

    private val repository = Navigator.from(App.instance.bibleManager())
    /**
     * Created in onCreate and handed to every span in a definition. A text click shows that text
     * in the verse area, while a number click starts a user search.
     */
    private var concordanceListener: StrongSpan.StrongSpanListener?=null

    var verseText: VerseTextView? = null
        private set
    var titleView: TextView? = null
        private set
    private var searchField: EditText? = null
    private lateinit var adapter: ConcordanceAdapter
    private lateinit var hexColor: String
    private var hebrewSearch: Boolean = false

    /**
     * Result of the last findOccurrences call, replaced on the UI thread and read by
     * loadConcordance.
     */
    private val occurrences = mutableMapOf<Int, ArrayList<Int>>()
    /**
     * The normalised number last shown, such as "G26"; empty until a definition arrives.
     */
    private var currentText = ""

    /**
     * Back first closes the open occurrence panel, then steps back through history, and finishes
     * the screen only when both are done.
     */
    override fun onBackPressed() {
        if(findViewById<View>(R.id.occ_panel).visibility==View.VISIBLE){
            findViewById<View>(R.id.occ_panel).visibility = View.GONE
        }
        else if (history.size>0){
            val mostRecent = this.history.removeAt(this.history.size-1)
            // Searched with fromUser false, so going back never pushes the number being left.
            this.search(mostRecent)
        } else
            super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_concordance, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_strongs)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        history.clear()
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener() {_:View->
            finish()
        }

        concordanceListener = object : StrongSpan.StrongSpanListener() {
            override fun onSpanClick(text: CharSequence, spanType: StrongSpan.SpanType) {
                titleView?.text = ""
                verseText?.text = text
            }
            override fun onSpanClick(num: String) {
                search(num, true)
            }
        }

        searchField = findViewById(R.id.search)
        // Only action id 3 runs a user search and consumes the event; any other action returns
        // false so default handling goes on.
        searchField?.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
            if (actionId == 3) {
                search(v.text.toString(), true)
                true
            } else false

        }
        findViewById<View>(R.id.searchBtn).apply {
            // Gives the keyboard a search action; the button beside the field also runs a user
            // search with the field's text.
            searchField?.imeOptions = EditorInfo.IME_ACTION_SEARCH
            setOnClickListener {
                search(searchField?.text.toString(), true)
            }
        }

        verseText = findViewById<View>(R.id.verse_text) as VerseTextView
        titleView = findViewById<View>(R.id.verse_title) as TextView
        verseText?.movementMethod = LinkMovementMethod.getInstance()
        titleView?.text = ""

        // Help text that stays until the first definition replaces it.
        verseText?.text = HtmlText.parse(  "How to search Strong's Dictionary<br>" +
                "- for Greek use <b>Gxxxx</b><br>" +
                "- for Hebrew <b>Hxxxx</b><br>" +
                "where <b><i>xxxx</b></i> indicate numeric digits")

        val recyclerView = findViewById<RecyclerView>(R.id.strongs_occurance_rv)

        recyclerView.layoutManager = LinearLayoutManager(applicationContext,
                LinearLayoutManager.VERTICAL,
                false)

        // Starts with no data; search and loadConcordance fill it later.
        adapter = ConcordanceAdapter(null)
        val verseDescription = findViewById<TextView>(R.id.strongs_description)
        val verseVrs = findViewById<TextView>(R.id.verse_versions)
        val verseLayout = findViewById<CardView>(R.id.occ_panel)
        findViewById<Button>(R.id.okDone).setOnClickListener {
            verseLayout.visibility = View.GONE
        }
        // A picked occurrence shows its text in the panel and its reference (v s, then o) in the
        // title. It then opens the panel, which back or the OK button closes.
        adapter.setSelectListener(object : ConcordanceAdapter.ConcordanceSelectListener {
            override fun onSelected(text: String, o: String, v: String, s:String){
                titleView?.text = "$v $s\n$o"
                verseVrs?.text = "$v $s"
                verseDescription?.text = text
                verseLayout.visibility = View.VISIBLE
            }
        })

        // Stretches the list to the screen height minus the toolbar's height at this moment.
        val params = recyclerView.layoutParams
        if (params != null) {
            val resources = resources
            val displayMetrics = resources.displayMetrics
            params.height = (displayMetrics.heightPixels)-toolbar.height
            recyclerView.layoutParams = params
        }
        recyclerView.adapter = adapter

        val selectedBible = findViewById<AppCompatTextView>(R.id.biblechange)
        selectedBible.apply {
            val bible = App.instance.bibleManager().currentBible()
            text = bible?.title()
        }
        selectedBible.setOnClickListener {
            showListSelect(ReaderFragment.ListType.BIBLE, selectedBible)
        }

        // Runs last because search uses the adapter and the views set up above; reading the
        // lateinit adapter earlier would throw.
        handleIntent(intent)
    }

    /**
     * Lets the user pick the list's item: for BIBLE one of App's Bibles, which becomes App's
     * current Bible (the one the concordance searches and the reader shows); the view shows its
     * title and the shown number is searched again in it.
     */
    private fun showListSelect(type: ReaderFragment.ListType, view: TextView) {
        // Only the BIBLE type is handled.
        when (type) {
            ReaderFragment.ListType.BIBLE -> {
                // A fixed list, so the position the dialog reports maps to the same Bible whose
                // title was shown.
                val bibles = App.instance.bibles.toList()
                MaterialDialog.Builder(this)
                        .items(bibles.map { it.title() })
                        .itemsCallback { _, _, position, _ ->
                            val bible = bibles[position]
                            App.instance.getNavigator().choose(bible)
                            view.text = bible.title()
                            // Reruns the shown number in the newly chosen Bible; fromUser is
                            // false, so history is unchanged.
                            if (currentText.isNotEmpty()) search(currentText)
                        }
                        .show()
            }
        }
    }

    /**
     * A missing intent or an empty extra leaves the screen as it is; otherwise the extra is
     * searched without touching history.
     */
    fun handleIntent(intent: Intent?) {
        if (intent == null) return
        val sn = intent.getStringExtra(numberExtraKey)
        if (TextUtils.isEmpty(sn)) return
        search(sn)
    }

    private fun loadConcordance() {
        // With no hits the adapter gets null and ConcordanceHideTask runs in the background.
        if (occurrences.isEmpty()) {
            adapter.a(null)
            doAsync(task = ConcordanceHideTask(this))
        } else {
            val progress = findViewById<View>(R.id.concordance_progress)
            progress.visibility = View.VISIBLE
            // Copies the map so the background load reads a fixed snapshot, even if a later search
            // clears occurrences in the meantime.
            val hits = occurrences.toMap()
            doAsync {
                val verses = repository.loadVerses(hits)
                uiThread {
                    adapter.a(verses)
                    findViewById<View>(R.id.concordance_progress).visibility = View.GONE
                }
            }
        }
    }

    // 1 for Greek (New Testament) lookups, 0 for Hebrew
    private fun computeTypeIndex() = if (!hebrewSearch) 1 else 0

    /**
     * Releases the verse view and drops both view references before the base class tears down.
     */
    override fun onDestroy() {
        verseText?.release()
        verseText = null
        titleView = null
        super.onDestroy()
    }

    @SuppressLint("SetTextI18n")
    private fun search(s: String, fromUser: Boolean = false) {
        adapter.a(null)
        var found = false
        // Any H or h anywhere in the text means Hebrew: "h430" is Hebrew, while "G26" and "26" are
        // Greek. This is set before the digit check, so it changes even when no search starts.
        hebrewSearch = s.indexOf('H', 0, true) >= 0
        // Takes the first run of digits only. "H0430" gives "0430", so leading zeros are kept in
        // strongsNumber. Text without digits starts no search.
        val sn = Regex("(\\d+)").find(s, 0)?.groupValues?.get(1) ?: return
        // Prefix plus digits: "h430" becomes "H430" and "26" becomes "G26".
        val strongsNumber = "${if (hebrewSearch) "H" else "G"}$sn"
        Log.d("STrongs Activity", "Updating Strongs concordance for : $s")
        FetchProvider.getInstance(App.instance).load(strongsNumber,
                object : FetchProvider.BibleNavigationListener {
                    override fun onValueChanged(value: MutableList<String>?) {
                        // Null or empty results are ignored, and found lets only the first usable
                        // definition through.
                        val definition = value?.firstOrNull() ?: return
                        if (found) return
                        found = true
                        runOnUiThread {
                            // Pushes the old number only when a user search moves to a different
                            // one. While G26 is shown, searching H430 pushes G26, but searching
                            // G26 again pushes nothing.
                            if (fromUser && currentText.isNotEmpty() && currentText != strongsNumber) history.add(currentText)
                            currentText = strongsNumber
                            titleView?.text = "$strongsNumber ($sn)"
                            // The title's text colour as #RRGGBB with alpha dropped, so 0xFF212121
                            // gives "#212121"; it colours the headings in the description.
                            hexColor = String.format("#%06X", 0xFFFFFF and (titleView?.currentTextColor ?: 0))
                            verseText?.text = buildSpannedDescription(definition, hexColor, concordanceListener)
                        }
                    }
                }
        )
        // Shown here; loadConcordance's non-empty path hides it once the verses are loaded.
        findViewById<View>(R.id.concordance_progress).visibility = View.VISIBLE
        doAsync {
            // The map is refilled on the UI thread, just before loadConcordance reads it.
            val hits = repository.findOccurrences(strongsNumber, computeTypeIndex())
            uiThread {
                occurrences.clear()
                occurrences.putAll(hits)
                loadConcordance()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Share sends the number, title and verse text around a dashed line; copy puts the same
        // parts on the clipboard and confirms with a toast.
        return if (item?.itemId == R.id.action_share) {
            (currentText+'\n'+titleView?.text+" \n ----------\n "+verseText?.text).run {
                share(this)
            }
            true
        } else if (item?.itemId == R.id.action_copy) {
            clipboardManager.text = "$currentText${titleView?.text} \n ----------\n ${verseText?.text}"
            Toast.makeText(this,"Copied...", Toast.LENGTH_SHORT).show()

            true
        } else super.onOptionsItemSelected(item)
    }

    companion object {
        private val numberExtraKey = "strongs.number.extra"

        /**
         * Public name of the intent extra that handleIntent reads.
         */
        val extraKey: String
            get() = numberExtraKey

        /**
         * Lets outside code reach the activity's private adapter; it must only be called after
         * onCreate has set it.
         */
        fun getAdapter(activity: StrongsActivity): ConcordanceAdapter = activity.adapter

        /**
         * Returns null for null or blank input. Otherwise it adds a coloured Description heading
         * and turns "KJV Usage::" into a coloured heading on a new line. Every "--" becomes a
         * Translation heading and every "+" gets a line break before it, so "love--charity" ends
         * with "love<br/><b>Translation: </b>charity".
         */
        fun buildDescriptionHtml(input: String?, hexColor:String): String? {
            return if (input == null || input.isBlank()) {
                null
            } else {
                val description = ("<font color='$hexColor' ><b> Description: </b></font>" +
                        "${input.replace("KJV Usage::", "<font color='$hexColor' ><b><br>KJV usage: </b></font> ")}")
                        .replace("--", "<br/><b>Translation: </b>")
                        .replace("+", "<br>+")
                description
            }
        }

        /**
         * Builds the same HTML as buildDescriptionHtml and renders it to text. Every Strong's
         * number found in the raw input becomes a clickable StrongSpan in the link colour.
         */
        fun buildSpannedDescription(input: String?, hexColor:String, listener: StrongSpan.StrongSpanListener?): SpannableString? {
            return if (input == null || input.isBlank()) {
                null
            } else {
                // Matches a tag pair around one character and digits, such as
                // "<strong>H430</strong>". groupValues then holds the whole tag pair first and
                // "H430" second, and both are searched for in the rendered text.
                val regexp = "<strong>(.\\d*)</strong>".toRegex()
                val matches = regexp.findAll(input)

                val description = ("<font color='$hexColor' ><b> Description: </b></font>" +
                        "${input.replace("KJV Usage::", "<font color='$hexColor' ><b><br>KJV usage: </b></font> ")}")
                        .replace("--", "<br/><b>Translation: </b>")
                        .replace("+", "<br>+")
                // Spans are placed by positions in this rendered text, not in the raw input.
                val ss1 = SpannableString(ChapterIndexer.fromHtml(description))
                for (m in matches) {
                    var fromIndex = 0
                    for (gV in m.groupValues){
                        // Marks every occurrence. fromIndex moves past each hit, so a hit at 10
                        // for "H430" spans 10 to 14 and the next search starts at 14.
                        while(true){
                            fromIndex = ss1.toString().indexOf(gV, fromIndex)
                            if (fromIndex >= 0) {
                                fromIndex += gV.length
                                ss1.setSpan(
                                    StrongSpan(gV,App.settings().linkColor(), listener,
                                    -1, StrongSpan.SpanType.TYPE_NOTE_STRONG, -1, -1),
                                    fromIndex-gV.length, fromIndex,
                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                            } else break
                        }
                    }
                }
                return ss1
            }
        }
    }
}
