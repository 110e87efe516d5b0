package com.raltetra.bible

import android.widget.TextView

/** The panel showing one verse's text and its reference. */
class VersePanel(val textView: TextView?, val referenceView: TextView?)
