/*
 * A clickable span that draws its text in a fixed colour with no underline and reports clicks to
 * an optional listener. Strong's note spans pass only their text. Notes and cross references pass
 * their text together with the span type.
 */
package com.raltetra.bible

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class StrongSpan(
    val text: String,
    private val color: Int,
    private val listener: StrongSpanListener?,
    val ari: Int,
    val type: SpanType,
    val start: Int,
    val end: Int
) : ClickableSpan() {

    enum class SpanType {
        TYPE_NOTE_STRONG,
        TYPE_NOTE,
        TYPE_CROSS_REFERENCE
    }

    /**
     * Both callbacks do nothing by default, so a listener overrides only the one it needs.
     */
    abstract class StrongSpanListener {
        open fun onSpanClick(text: CharSequence, spanType: SpanType) {}
        open fun onSpanClick(num: String) {}
    }

    override fun onClick(widget: View) {
        val l = listener ?: return
        if (type == SpanType.TYPE_NOTE_STRONG) {
            l.onSpanClick(text)
        } else {
            l.onSpanClick(text, type)
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
        ds.isUnderlineText = false
    }
}
