/*
 * Builds a syllable keyboard out of plain TextViews that types into one attached EditText.
 * Consonant keys insert a base code point from CONSONANTS and remember it in lastBase. The seven
 * order keys then show and type lastBase + order, replacing the character before the cursor when
 * it already belongs to that base, so tapping orders changes the last syllable in place. attachTo
 * gives the keys a target and turns off the system soft keyboard, and release gives that keyboard
 * back and removes every key. Delete, space and attaching clear lastBase, which disables the order
 * keys.
 */
package com.raltetra.bible.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.raltetra.bible.ThemePreset

class CustomKeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var target: EditText? = null
    /**
     * -1 means no consonant is pending, and the order keys stay disabled.
     */
    private var lastBase = -1
    private val density = context.resources.displayMetrics.density
    private val keys = ArrayList<TextView>()
    private val vowelKeys = ArrayList<TextView>()
    private var keyColor = Color.parseColor("#EEEEEE")
    private var keyTextColor = Color.BLACK

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.parseColor("#CFD8DC"))
        val pad = (3 * density).toInt()
        setPadding(pad, pad, pad, pad)
        buildKeys()
    }

    fun attachTo(editText: EditText?, hint: String?, enabled: Boolean) {
        val old = target
        // The previously attached field gets its system soft keyboard back when this view moves to
        // a different field.
        if (old != null && old !== editText) old.showSoftInputOnFocus = true
        target = editText
        lastBase = -1
        updateVowels()
        if (editText != null) {
            if (hint != null) editText.hint = hint
            // While enabled, the system keyboard is kept from showing on focus, so it doesn't
            // cover this view.
            editText.showSoftInputOnFocus = !enabled
            // Tapping or focusing the field brings the keyboard back while it is attached.
            editText.setOnClickListener { if (target === editText && enabled) visibility = View.VISIBLE }
            editText.setOnFocusChangeListener { _, focused -> if (focused && target === editText && enabled) visibility = View.VISIBLE }
        }
        // The view is hidden whenever it is disabled or has no target.
        visibility = if (enabled && editText != null) View.VISIBLE else View.GONE
    }

    fun attach(editText: EditText?, hint: String?, enabled: Boolean) = attachTo(editText, hint, enabled)

    /**
     * Removes every key view and its listener; only init builds keys, so after this the view stays
     * empty.
     */
    fun release() {
        target?.showSoftInputOnFocus = true
        target = null
        for (k in keys) k.setOnClickListener(null)
        keys.clear()
        vowelKeys.clear()
        removeAllViews()
    }

    fun applyTheme(theme: ThemePreset) {
        val bg = theme.getBackgroundColor()
        // Dark themes get a lighter keyboard background (factor 1.3) and light themes a darker one
        // (0.85), while the keys take the theme background itself.
        setBackgroundColor(shade(bg, if (theme.isDark()) 1.3f else 0.85f))
        keyColor = bg
        keyTextColor = theme.textColor()
        // Existing keys are restyled in place, because styleKey reads keyColor and keyTextColor
        // each time it runs.
        for (k in keys) styleKey(k)
    }

    private fun typeConsonant(base: Int) {
        lastBase = base
        insert(String(Character.toChars(base)))
        updateVowels()
    }

    private fun typeOrder(order: Int) {
        val field = target ?: return
        if (lastBase < 0) return
        val editable = field.text ?: return
        // With no selection, selectionEnd is -1; it is raised to 0, so nothing is replaced and the
        // syllable is inserted instead.
        val end = field.selectionEnd.coerceAtLeast(0)
        val syllable = String(Character.toChars(lastBase + order))
        // With lastBase 0x1200 and 0x1203 before the cursor, order 5 replaces that character with
        // 0x1205 instead of adding a second syllable.
        if (end > 0 && isSyllableOf(editable[end - 1].code, lastBase)) {
            editable.replace(end - 1, end, syllable)
        } else {
            insert(syllable)
        }
    }

    private fun insert(s: String) {
        val field = target ?: return
        val editable = field.text ?: return
        // start and end are put in order because a selection can run backwards; when
        // selectionStart is negative the text is appended at the end.
        val start = Math.max(0, Math.min(field.selectionStart, field.selectionEnd))
        val end = Math.max(field.selectionStart, field.selectionEnd).coerceAtLeast(0)
        if (field.selectionStart < 0) editable.append(s) else editable.replace(start, end, s)
    }

    private fun delete() {
        val field = target ?: return
        val editable = field.text ?: return
        val start = Math.min(field.selectionStart, field.selectionEnd)
        val end = Math.max(field.selectionStart, field.selectionEnd)
        // With no cursor, the last character is removed; a selection is deleted as a whole, and a
        // bare cursor deletes the single char before it.
        if (start < 0) {
            if (editable.isNotEmpty()) editable.delete(editable.length - 1, editable.length)
        } else if (start != end) {
            editable.delete(start, end)
        } else if (start > 0) {
            editable.delete(start - 1, start)
        }
        lastBase = -1
        updateVowels()
    }

    private fun search() {
        target?.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /**
     * Accepts the eight values base through base + 7, so base 0x1208 accepts 0x1208 up to 0x120F.
     */
    private fun isSyllableOf(code: Int, base: Int): Boolean = code >= base && code <= base + 7

    private fun buildKeys() {
        val rowSize = 9
        // Rows hold nine keys, so the 34 consonants give three full rows and a fourth row of
        // seven.
        for (rowStart in CONSONANTS.indices step rowSize) {
            val row = newRow()
            for (base in CONSONANTS.subList(rowStart, Math.min(rowStart + rowSize, CONSONANTS.size))) {
                addKey(row, String(Character.toChars(base)), 1f) { typeConsonant(base) }
            }
        }
        val vowels = newRow()
        for (order in 0 until 7) {
            // Order keys start blank; the updateVowels call at the end of buildKeys labels them
            // and disables them.
            val key = addKey(vowels, "", 1f) { typeOrder(order) }
            vowelKeys.add(key)
        }
        val bottom = newRow()
        addKey(bottom, "፣", 1f) { insert("፣") }
        // The space clears the pending consonant, so the next order key can't change the syllable
        // before the space.
        addKey(bottom, "space", 4f) {
            insert(" ")
            lastBase = -1
            updateVowels()
        }
        addKey(bottom, "⌫", 1.5f) { delete() }
        addKey(bottom, "🔍", 1.5f) { search() }
        updateVowels()
    }

    private fun updateVowels() {
        for ((order, key) in vowelKeys.withIndex()) {
            if (lastBase >= 0) {
                // Enabled keys show the actual syllable, so base 0x1218 with order 3 shows 0x121B.
                key.text = String(Character.toChars(lastBase + order))
                key.isEnabled = true
                key.alpha = 1f
            } else {
                // With no pending base, the keys show the VOWEL_NAMES labels and are dimmed and
                // disabled.
                key.text = VOWEL_NAMES[order]
                key.isEnabled = false
                key.alpha = 0.5f
            }
        }
    }

    private fun newRow(): LinearLayout {
        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        return row
    }

    private fun addKey(row: LinearLayout, label: String, weight: Float, action: () -> Unit): TextView {
        val key = TextView(context)
        key.text = label
        key.gravity = Gravity.CENTER
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        key.minHeight = (40 * density).toInt()
        key.isClickable = true
        key.setOnClickListener { action() }
        styleKey(key)
        // A width of 0 plus a weight splits the row by weight, so the space key (weight 4) is four
        // times as wide as a weight-1 key.
        val lp = LayoutParams(0, LayoutParams.WRAP_CONTENT, weight)
        val m = (2 * density).toInt()
        lp.setMargins(m, m, m, m)
        row.addView(key, lp)
        keys.add(key)
        return key
    }

    private fun styleKey(key: TextView) {
        val bg = GradientDrawable()
        bg.cornerRadius = 4 * density
        bg.setColor(keyColor)
        key.background = bg
        key.setTextColor(keyTextColor)
    }

    private fun shade(color: Int, factor: Float): Int {
        // Each channel is scaled and clamped to 0..255, so factor 1.3 on white stays white; the
        // result is always opaque because alpha is dropped.
        val r = (Color.red(color) * factor).toInt().coerceIn(0, 255)
        val g = (Color.green(color) * factor).toInt().coerceIn(0, 255)
        val b = (Color.blue(color) * factor).toInt().coerceIn(0, 255)
        return Color.rgb(r, g, b)
    }

    companion object {
        /**
         * Base code points; each consonant's syllables are typed as base + 0 to base + 6 by the
         * order keys.
         */
        private val CONSONANTS = listOf(
            0x1200, 0x1208, 0x1210, 0x1218, 0x1220, 0x1228, 0x1230, 0x1238, 0x1240,
            0x1260, 0x1268, 0x1270, 0x1278, 0x1280, 0x1290, 0x1298, 0x12A0, 0x12A8,
            0x12B8, 0x12C8, 0x12D0, 0x12D8, 0x12E0, 0x12E8, 0x12F0, 0x1300, 0x1308,
            0x1320, 0x1328, 0x1330, 0x1338, 0x1340, 0x1348, 0x1350
        )
        private val VOWEL_NAMES = listOf("ä", "u", "i", "a", "e", "ə", "o")
    }
}
