/*
 * Posts a ConcordanceHideCallback for the Strongs activity to the UI thread through Anko's
 * uiThread.
 */
package com.raltetra.bible

import i.b.a.ga
import org.jetbrains.anko.uiThread

internal class ConcordanceHideTask(val activity: StrongsActivity) : (ga<StrongsActivity>) -> Unit {

    override fun invoke(context: ga<StrongsActivity>) {
        context.uiThread(ConcordanceHideCallback(this))
    }
}
