// Small working replacement for the Anko view and context helpers the code uses: textColor, clipboardManager, share(text).
@file:JvmName("ViewsKt")

package org.jetbrains.anko

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import i.b.a.a

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

val Context.clipboardManager: ClipboardManager
    get() = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

fun Context.share(text: String, subject: String = ""): Boolean = a(text, subject)
