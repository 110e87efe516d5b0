/*
 * A text view whose release() removes every span from spannable text, clears its movement method
 * and click listeners, and empties the text. After that the view no longer holds listeners or span
 * objects.
 */
package com.raltetra.bible

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.text.Spannable
import android.util.AttributeSet

class VerseTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    fun release() {
        val t = text
        if (t is Spannable) {
            for (span in t.getSpans(0, t.length, Any::class.java)) {
                t.removeSpan(span)
            }
        }
        movementMethod = null
        setOnClickListener(null)
        setOnLongClickListener(null)
        text = ""
    }
}
