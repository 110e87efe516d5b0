/*
 * Exposes fromHtml to Java callers as the static HtmlText.parse.
 */
package com.raltetra.bible

import android.text.Spanned

object HtmlText {

    @JvmStatic
    fun parse(html: String?): Spanned = com.raltetra.bible.util.fromHtml(html)
}
