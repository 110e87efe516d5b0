/*
 * Shows a chapter's verse and heading rows in a RecyclerView, with tap-to-select, highlight
 * colors, inline notes, red-letter text and tappable Strong's numbers. Each verse row is built by
 * render into a Spannable and cached on the verse's htmled field. Any change to what render would
 * produce (style, preferences, highlights, a new list) must null that cache before the adapter is
 * notified. Notes and highlights come from App's stores through loadHighlights, and
 * setHighlightColor writes them back. Selection lives in selectedItems, keyed by adapter position,
 * and each toggle, clear or highlight change reports the new count to the SelectListener.
 */
package com.raltetra.bible

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.SparseBooleanArray
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.raltetra.bible.util.fromHtml

/**
 * Keeps the Context for resources and for starting the Strong's screen; a null verse list starts
 * the adapter empty.
 */
class HighlightListAdapter(private val context: Context, verses: ArrayList<Verse>?) :
    RecyclerView.Adapter<HighlightListAdapter.Holder>() {

    /**
     * Called after the tap has already toggled the row's selection; heading rows never reach it.
     */
    interface ClickListener {
        fun onVerseClick(adapter: HighlightListAdapter, position: Int, verse: Verse)
    }

    /**
     * The return value becomes the long-click result; with no listener set, the long click is not
     * consumed.
     */
    interface LongClickListener {
        fun onVerseLongClick(adapter: HighlightListAdapter, position: Int, verse: Verse): Boolean
    }

    /**
     * Receives the number of selected rows after each change, which is 0 after a clear.
     */
    interface SelectListener {
        fun onSelectionChanged(adapter: HighlightListAdapter, count: Int)
    }

    /**
     * Both views are looked up once per holder; onBindViewHolder shows at most one of them per
     * row.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val heading: TextView = itemView.findViewById(R.id.verse_heading)
        val text: VerseTextView = itemView.findViewById(R.id.verse_text)
    }

    /**
     * Replaced only through setVerses, which also resets the selection, the flash and each verse's
     * render cache.
     */
    var verses: ArrayList<Verse> = verses ?: ArrayList()
        private set

    /**
     * Keyed by adapter position and holding only true values, because toggleSelection deletes a
     * key instead of storing false. Positions are not shifted when the list changes, so readers
     * skip keys at or past verses.size.
     */
    val selectedItems = SparseBooleanArray()

    private var clickListener: ClickListener? = null
    private var longClickListener: LongClickListener? = null
    private var selectListener: SelectListener? = null

    /**
     * Rendering settings read by render and onBindViewHolder; these initial values stand until
     * updateStyle or applyStyle overwrites them.
     */
    private var textSize = 15f
    private var typeface: Typeface? = null
    private var lineSpacing = 1.0f
    private var indent = false
    private var redLetter = true
    private var inlineNotes = true
    private var crossReferences = true
    private var textColor = Color.BLACK
    private var accentColor = Color.parseColor("#3F51B5")
    private var darkTheme = false
    /**
     * Position of the row currently tinted by flash, or -1 when none is.
     */
    private var flashPosition = -1
    /**
     * Main-looper handler, so the delayed flash reset runs on the main thread, where RecyclerView
     * notifications belong.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Loads preference and theme styling at construction; no rows are bound yet, so nothing is
     * notified.
     */
    init {
        updateStyle(notify = false)
    }

    fun setListener(listener: ClickListener?) {
        clickListener = listener
    }

    fun setListener(listener: LongClickListener?) {
        longClickListener = listener
    }

    fun setSelectListener(listener: SelectListener?) {
        selectListener = listener
    }

    /**
     * Each incoming verse gets its render cache dropped and its note and highlights loaded before
     * the list is swapped in, so the first bind already shows them. Selection and flash are
     * cleared because their positions referred to the old list.
     */
    fun setVerses(list: ArrayList<Verse>) {
        for (v in list) {
            v.htmled = null
            loadHighlights(v)
        }
        verses = list
        selectedItems.clear()
        flashPosition = -1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = verses.size

    /**
     * Ids equal positions, so an id follows the slot rather than the verse in it.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    fun selectedCount(): Int = selectedItems.size()

    val selectionCount: Int
        get() = selectedCount()

    /**
     * SparseBooleanArray keeps its keys in ascending order. This therefore returns the selected
     * verse with the lowest position, or null when nothing is selected or every key lies past the
     * list.
     */
    fun selectedVerse(): Verse? {
        for (i in 0 until selectedItems.size()) {
            val position = selectedItems.keyAt(i)
            if (selectedItems.valueAt(i) && position < verses.size) return verses[position]
        }
        return null
    }

    val selectedVerse: Verse?
        get() = selectedVerse()

    /**
     * Returns early on an empty selection, so there is no redraw and no listener call.
     */
    fun clearSelection() {
        if (selectedItems.size() == 0) return
        selectedItems.clear()
        notifyDataSetChanged()
        selectListener?.onSelectionChanged(this, 0)
    }

    /**
     * Adds the position when it is absent and removes it when present, then redraws only that row.
     * For example, tapping row 4 twice restores the earlier selection and reports the count both
     * times.
     */
    private fun toggleSelection(position: Int) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position)
        } else {
            selectedItems.put(position, true)
        }
        notifyItemChanged(position)
        selectListener?.onSelectionChanged(this, selectedCount())
    }

    /**
     * Collects the selected positions that are still inside the list, sorted ascending.
     */
    private fun selectedPositions(): List<Int> {
        val positions = ArrayList<Int>()
        for (i in 0 until selectedItems.size()) {
            if (selectedItems.valueAt(i) && selectedItems.keyAt(i) < verses.size) positions.add(selectedItems.keyAt(i))
        }
        positions.sort()
        return positions
    }

    /**
     * Builds copyable text: a header of book name, the first selected verse's chapter and the
     * compressed verse numbers, then one "number text" line per verse with markup stripped.
     * Nothing selected gives an empty string. For example, verses 1, 2, 3 and 5 of chapter 3 give
     * the header "Book 3:1-3, 5". A missing book yields a header that starts with a space.
     */
    fun buildText(navigator: Navigator, bible: Bible): String {
        val positions = selectedPositions()
        if (positions.isEmpty()) return ""
        val first = verses[positions[0]]
        val bookName = navigator.getBookFor(bible)?.b ?: ""
        // Verse numbers that don't parse as integers are left out of the header but still get
        // their own text line below.
        val numbers = positions.mapNotNull { verses[it].verseNum.toString().toIntOrNull() }
        val sb = StringBuilder()
        sb.append(bookName).append(' ').append(first.chapter).append(':').append(compressRanges(numbers))
        for (p in positions) {
            val v = verses[p]
            sb.append('\n').append(v.verseNum).append(' ').append(plainText(v.verse))
        }
        return sb.toString()
    }

    fun getSelectionText(navigator: Navigator, bible: Bible): String = buildText(navigator, bible)

    /**
     * Sorts the numbers, then collapses runs of consecutive numbers into "start-end". For example,
     * [7, 1, 2, 3, 5, 8] gives "1-3, 5, 7-8"; an empty list gives an empty string.
     */
    private fun compressRanges(numbers: List<Int>): String {
        if (numbers.isEmpty()) return ""
        val sorted = numbers.sorted()
        val parts = ArrayList<String>()
        var start = sorted[0]
        var prev = sorted[0]
        for (n in sorted.drop(1)) {
            if (n == prev + 1) {
                prev = n
                continue
            }
            parts.add(if (start == prev) "$start" else "$start-$prev")
            start = n
            prev = n
        }
        parts.add(if (start == prev) "$start" else "$start-$prev")
        return parts.joinToString(", ")
    }

    /**
     * Sets a whole-verse color on each selected verse and saves it, keeping the verse's partial
     * highlights. The full set of ranges is written each time, because the store's put replaces
     * every row for that verse. A whole-verse color is stored as a range with end -1, which
     * loadHighlights turns back into highlightColor. Color 0 saves only the partial ranges, so any
     * whole-verse color is removed. Heading rows are skipped.
     */
    fun setHighlightColor(color: Int) {
        val positions = selectedPositions()
        if (positions.isEmpty()) return
        val store = App.instance.highlights()
        for (p in positions) {
            val v = verses[p]
            if (v.verseNum.toString().isEmpty()) continue
            v.highlightColor = color
            v.htmled = null
            val ranges = ArrayList<IntArray>()
            for (h in v.highlights) ranges.add(intArrayOf(h.start, h.end, h.color))
            if (color != 0) ranges.add(intArrayOf(0, -1, color))
            store.put(v, ranges)
        }
        // Clearing the selection afterwards also tells the SelectListener the count is now 0.
        clearSelection()
        notifyDataSetChanged()
    }

    /** Reads the verses' highlights and notes from the stores again (after a note or a restore). */
    fun reloadUserData() {
        // Both fields are reset first, because loadHighlights skips the store read for any verse
        // that already has a color or ranges.
        for (v in verses) {
            v.highlightColor = 0
            v.highlights.clear()
            v.htmled = null
            loadHighlights(v)
        }
        notifyDataSetChanged()
    }

    /**
     * Loads a verse's note and, unless the verse already has a color or ranges, its stored
     * highlights. Heading rows are skipped. Any exception from either store leaves the verse as it
     * is, though the note may already be set.
     */
    private fun loadHighlights(v: Verse) {
        if (v.verseNum.toString().isEmpty()) return
        val ranges = try {
            v.note = App.instance.notes().get(v)
            // The note is refreshed even when highlights are already present; only the range read
            // is skipped.
            if (v.highlightColor != 0 || v.highlights.isNotEmpty()) return
            App.instance.highlights().rangesOf(v)
        } catch (e: Exception) {
            return
        }
        for (r in ranges) {
            // A range with a negative end sets highlightColor, and among several such rows the
            // last one wins. Every other range becomes a Highlight; for example, [4, 9, c] colors
            // offsets 4 to 9 with c.
            if (r[1] < 0) v.highlightColor = r[2] else v.highlights.add(Highlight(r[0], r[1], r[2]))
        }
    }

    /**
     * Tints one row for 1200 ms and untints the previously flashed row at once. Positions outside
     * the list are ignored.
     */
    fun flash(position: Int) {
        if (position < 0 || position >= verses.size) return
        val old = flashPosition
        flashPosition = position
        if (old >= 0 && old < verses.size) notifyItemChanged(old)
        notifyItemChanged(position)
        // The reset acts only if no later flash has taken over. After flash(3) and then flash(5)
        // within the delay, the first callback finds flashPosition 5 and leaves it alone.
        handler.postDelayed({
            if (flashPosition == position) {
                flashPosition = -1
                if (position < verses.size) notifyItemChanged(position)
            }
        }, 1200)
    }

    /**
     * Overrides size, typeface and spacing directly without touching preferences; a later
     * updateStyle reads the preference values again.
     */
    fun applyStyle(size: Float, typeface: Typeface?, spacing: Float) {
        textSize = size
        this.typeface = typeface
        lineSpacing = spacing
        clearRendered()
        notifyDataSetChanged()
    }

    /**
     * Reloads display settings from preferences and the current theme, then drops every cached
     * render so rows are rebuilt with the new settings.
     */
    fun updateStyle(notify: Boolean = true) {
        // If an App lookup throws UninitializedPropertyAccessException, the fields set before it
        // keep their new values and the rest keep their old ones. The cache is cleared either way.
        try {
            val prefs = App.instance.preferences
            // The font size preference is stored as an Int, with the current size truncated as the
            // default, e.g. 15.
            textSize = prefs.getInt(App.fontSizeKey(), textSize.toInt()).toFloat()
            lineSpacing = prefs.getFloat(App.lineSpacingKey(), lineSpacing)
            typeface = App.instance.getTypeface(App.fontName())
            indent = prefs.getBoolean(App.getIndentVerseKey(), false)
            redLetter = prefs.getBoolean(App.getRedLetterKey(), true)
            inlineNotes = prefs.getBoolean(App.getInlineNoteKey(), true)
            crossReferences = prefs.getBoolean(App.getCrossReferenceKey(), true)
            val theme = App.currentTheme()
            textColor = theme.textColor()
            accentColor = theme.accentColor()
            darkTheme = theme.isDark()
        } catch (e: UninitializedPropertyAccessException) {
        }
        clearRendered()
        if (notify) notifyDataSetChanged()
    }

    fun fontSize(): Float = textSize

    fun textSize(): Float = textSize

    /**
     * Nulling htmled forces render on the next bind; this is needed after any change to a setting
     * that render reads.
     */
    private fun clearRendered() {
        for (v in verses) v.htmled = null
    }

    /**
     * Click handlers are attached once per holder and read holder.adapterPosition at click time,
     * so they act on the row the holder shows now.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_verse, parent, false)
        val holder = Holder(view)
        view.setOnClickListener {
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION || position >= verses.size) return@setOnClickListener
            val verse = verses[position]
            // Heading rows, which have an empty verse number, can't be selected and don't reach
            // the click listener.
            if (verse.verseNum.toString().isEmpty()) return@setOnClickListener
            toggleSelection(position)
            clickListener?.onVerseClick(this, position, verse)
        }
        view.setOnLongClickListener {
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION || position >= verses.size) return@setOnLongClickListener false
            val verse = verses[position]
            if (verse.verseNum.toString().isEmpty()) return@setOnLongClickListener false
            // Returns the listener's answer, or false when no listener is set.
            longClickListener?.onVerseLongClick(this, position, verse) ?: false
        }
        // The verse text view forwards its own clicks and long clicks to the row, so tapping the
        // text acts like tapping the row.
        holder.text.setOnClickListener { view.performClick() }
        holder.text.setOnLongClickListener { view.performLongClick() }
        return holder
    }

    /**
     * Colors, typeface and sizes are set on every bind, because holders are reused between heading
     * rows and verse rows.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val verse = verses[position]
        val isHeading = verse.verseNum.toString().isEmpty()

        holder.heading.setTextColor(textColor)
        holder.heading.typeface = Typeface.create(typeface ?: Typeface.DEFAULT, Typeface.BOLD)
        holder.heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 3)

        if (isHeading) {
            // A heading with no text is titled "book chapter" and trimmed. With neither a book nor
            // a positive chapter, the title is empty and the heading is hidden. For example, a
            // null book and chapter 3 give "3".
            val title: CharSequence = if (verse.verse.isEmpty()) {
                val book = verse.bookName ?: ""
                if (book.isEmpty() && verse.chapter <= 0) "" else "$book ${verse.chapter}".trim()
            } else {
                plainText(verse.verse)
            }
            holder.heading.text = title
            holder.heading.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
            holder.text.visibility = View.GONE
            holder.text.text = ""
        } else {
            holder.heading.visibility = View.GONE
            holder.text.visibility = View.VISIBLE
            holder.text.setTextColor(textColor)
            holder.text.typeface = typeface ?: Typeface.DEFAULT
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            holder.text.setLineSpacing(0f, lineSpacing)
            // Renders only when there is no cached result, and stores the result on the verse for
            // later binds.
            val rendered = verse.htmled ?: render(verse).also { verse.htmled = it }
            holder.text.text = rendered
            // LinkMovementMethod is set only when the text carries a StrongSpan. Otherwise it is
            // set to null, since a recycled holder may still carry it from an earlier row.
            holder.text.movementMethod = if (rendered is Spanned &&
                rendered.getSpans(0, rendered.length, StrongSpan::class.java).isNotEmpty()) LinkMovementMethod.getInstance() else null
        }

        // The selection tint (alpha 0x50) takes precedence over the flash tint (alpha 0x28). All
        // other rows are transparent, which also clears any tint left on a reused holder.
        val selected = selectedItems.get(position, false)
        holder.itemView.isSelected = selected
        holder.itemView.setBackgroundColor(
            when {
                selected -> withAlpha(accentColor, 0x50)
                position == flashPosition -> withAlpha(accentColor, 0x28)
                else -> Color.TRANSPARENT
            }
        )
    }

    /**
     * Builds a verse row: a small, bold, accent-colored number, a space and the verse text, then
     * optionally a Strong's line and an italic note line. Highlight spans are clamped to the verse
     * text between textStart and textEnd, so they never color the number, the Strong's line or the
     * note. For example, with the prefix "12 " (textStart 3), textEnd 20 and a stored range 2..30
     * in a Bible that isn't a yes Bible, the span covers 5..20.
     */
    private fun render(verse: Verse): CharSequence {
        val sb = SpannableStringBuilder()
        val num = verse.verseNum.toString()
        sb.append(num)
        sb.setSpan(RelativeSizeSpan(0.7f), 0, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(ForegroundColorSpan(accentColor), 0, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(StyleSpan(Typeface.BOLD), 0, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.append(' ')
        val textStart = sb.length

        appendMarkup(sb, verse.verse)
        val textEnd = sb.length

        // The whole-verse color is drawn at alpha 0x90, and partial ranges are drawn over it at
        // alpha 0xB0.
        if (verse.highlightColor != 0) {
            sb.setSpan(BackgroundColorSpan(withAlpha(verse.highlightColor, 0x90)), textStart, textEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // A yes Bible's offsets count the dialog's "num " prefix, which this list's own prefix matches.
        val base = if (verse.ISyesBible) 0 else textStart
        for (h in verse.highlights) {
            // Clamping keeps an oversized range inside the verse text; a range that collapses to
            // nothing gets no span.
            val s = (base + h.start).coerceIn(textStart, textEnd)
            val e = (base + h.end).coerceIn(textStart, textEnd)
            if (e > s) sb.setSpan(BackgroundColorSpan(withAlpha(h.color, 0xB0)), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Strong's numbers go on their own line and are left out for a verse whose dismissStrongs
        // is set.
        if (verse.kjvStrongs.isNotEmpty() && !verse.dismissStrongs) {
            sb.append('\n')
            appendStrongs(sb, verse.kjvStrongs)
        }

        val note = verse.note
        // The note is shown only when inline notes are on, prefixed with a pencil sign and dimmed
        // to alpha 0xA0 of the text color.
        if (inlineNotes && !note.isNullOrEmpty()) {
            sb.append('\n')
            val s = sb.length
            sb.append("✎ ").append(note)
            sb.setSpan(StyleSpan(Typeface.ITALIC), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(RelativeSizeSpan(0.85f), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(ForegroundColorSpan(withAlpha(textColor, 0xA0)), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (indent) {
            // Hanging indent: every line after the first starts textSize in sp times 1.2,
            // converted to pixels, from the edge. For example, 15 × 2.0 scaledDensity × 1.2 = 36
            // px.
            val margin = (textSize * context.resources.displayMetrics.scaledDensity * 1.2f).toInt()
            sb.setSpan(LeadingMarginSpan.Standard(0, margin), 0, sb.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
        return sb
    }

    private fun appendMarkup(sb: SpannableStringBuilder, raw: String) {
        var text = raw
        if (text.startsWith("@@")) text = text.substring(2)
        // Text containing both '<' and '>' is treated as HTML and appended whole, so any '@' codes
        // in it are not processed.
        if (text.contains('<') && text.contains('>')) {
            sb.append(fromHtml(text))
            return
        }
        var redStart = -1
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // A lone '@' as the last character has no code after it and is appended as is. Because
            // the builder already ends with the space after the verse number, "@^" at the very
            // start of a verse adds nothing.
            if (c == '@' && i + 1 < text.length) {
                when (text[i + 1]) {
                    '6' -> redStart = sb.length
                    '5' -> {
                        if (redStart >= 0 && redLetter && sb.length > redStart) {
                            sb.setSpan(ForegroundColorSpan(redColor()), redStart, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        redStart = -1
                    }
                    '^' -> if (sb.isNotEmpty() && !sb.endsWith(" ")) sb.append(' ')
                    else -> {}
                }
                i += 2
                continue
            }
            sb.append(c)
            i++
        }
        // A run still open at the end is colored through to the end of the text.
        if (redStart >= 0 && redLetter && sb.length > redStart) {
            sb.setSpan(ForegroundColorSpan(redColor()), redStart, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Splits the Strong's string on tags such as "<g25>". Text between tags is added dimmed. Each
     * number is uppercased and shrunk, and it becomes a StrongSpan only when cross references are
     * on. For example, "love <g25> him" appends "love ", "G25" and " him".
     */
    private fun appendStrongs(sb: SpannableStringBuilder, strongs: String) {
        val regex = Regex("<([GHgh]\\d+)>")
        var last = 0
        for (m in regex.findAll(strongs)) {
            appendPlain(sb, strongs.substring(last, m.range.first))
            val number = m.groupValues[1].uppercase()
            val s = sb.length
            sb.append(number)
            if (crossReferences) {
                sb.setSpan(StrongSpan(number, accentColor, strongsListener, -1, StrongSpan.SpanType.TYPE_NOTE_STRONG, s, sb.length),
                    s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            sb.setSpan(RelativeSizeSpan(0.75f), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Continues after the closing '>' of the match.
            last = m.range.last + 1
        }
        appendPlain(sb, strongs.substring(last))
    }

    /**
     * Empty pieces add nothing, so adjacent tags create no zero-length span.
     */
    private fun appendPlain(sb: SpannableStringBuilder, s: String) {
        if (s.isEmpty()) return
        val start = sb.length
        sb.append(s)
        sb.setSpan(ForegroundColorSpan(withAlpha(textColor, 0xC0)), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Opens the Strong's screen for the tapped number.
     */
    private val strongsListener = object : StrongSpan.StrongSpanListener() {
        override fun onSpanClick(num: String) {
            val intent = Intent(context, StrongsActivity::class.java)
            intent.putExtra(StrongsActivity.extraKey, num)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Red-letter color, with one fixed value for dark themes and another for light themes.
     */
    private fun redColor(): Int = if (darkTheme) Color.parseColor("#FF6E6E") else Color.parseColor("#C62828")

    /**
     * Replaces the top byte of an ARGB color; e.g. withAlpha(0xFF112233, 0x50) gives 0x50112233.
     */
    private fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha shl 24)

    private fun plainText(raw: String): String {
        var text = raw
        if (text.startsWith("@@")) text = text.substring(2)
        return text.replace(Regex("@[0-9^<>/]"), "").replace(Regex("<[^>]*>"), "").trim()
    }
}
