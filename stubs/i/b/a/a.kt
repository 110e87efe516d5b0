// Small working replacement for Anko's share helper (minified name i.b.a.a, imported by MainActivity.kt): a(text) sends the text
// to another app through the system chooser. False when no activity can take it.
@file:JvmName("ShareKt")

package i.b.a

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

fun Context.a(text: String, subject: String = ""): Boolean {
    return try {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(intent, null)
        if (this !is android.app.Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(chooser)
        true
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
        false
    }
}
