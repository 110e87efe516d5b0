/*
 * Returns a Spannable source itself instead of copying it; any other text is wrapped, with null
 * treated as empty.
 */
package com.raltetra.bible

import android.text.Spannable
import android.text.SpannableString

class HighlightSpannableFactory : Spannable.Factory() {
    override fun newSpannable(source: CharSequence?): Spannable {
        return source as? Spannable ?: SpannableString(source ?: "")
    }
}
