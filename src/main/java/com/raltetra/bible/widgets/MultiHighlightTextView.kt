package com.raltetra.bible.widgets

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import com.raltetra.bible.HighlightSpannableFactory

class MultiHighlightTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        setSpannableFactory(HighlightSpannableFactory())
        setText(text, BufferType.SPANNABLE)
    }

}
