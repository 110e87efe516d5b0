package com.raltetra.bible.util

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.raltetra.bible.App

class FontChangerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface OnActionListener {
        fun onFontSelected(fontName: String)
    }

    private val density = context.resources.displayMetrics.density
    private val header = TextView(context)
    private val scroll = HorizontalScrollView(context)
    private val row = LinearLayout(context)
    private val fontNames = ArrayList<String>()
    private var selected: String? = null
    private var listener: OnActionListener? = null
    private var expanded = false

    init {
        orientation = VERTICAL
    }

    fun setup() {
        removeAllViews()
        row.removeAllViews()
        fontNames.clear()
        val pad = (8 * density).toInt()

        header.setPadding(pad, pad, pad, pad)
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        header.isClickable = true
        header.setOnClickListener { setExpanded(!expanded) }
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        row.orientation = HORIZONTAL
        scroll.isHorizontalScrollBarEnabled = false
        scroll.addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        fontNames.add("")
        val files = try {
            context.assets.list("fonts")
        } catch (e: Exception) {
            null
        }
        files?.filter { it.endsWith(".ttf", true) || it.endsWith(".otf", true) }
            ?.filter { it != App.titleFont }
            ?.sorted()
            ?.forEach { fontNames.add(it) }

        for (name in fontNames) {
            val sample = TextView(context)
            sample.text = displayName(name)
            sample.typeface = typefaceOf(name)
            sample.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            sample.gravity = Gravity.CENTER
            sample.setPadding(pad * 2, pad, pad * 2, pad)
            sample.isClickable = true
            sample.tag = name
            sample.setOnClickListener { v ->
                val fontName = v.tag as String
                select(fontName)
                listener?.onFontSelected(fontName)
            }
            row.addView(sample, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        select(selected)
        setExpanded(expanded)
    }

    fun setOnActionListner(listener: OnActionListener?) {
        this.listener = listener
    }

    fun select(fontName: String?) {
        selected = if (fontName != null && fontNames.contains(fontName)) fontName else ""
        header.text = "Font: " + displayName(selected ?: "") + if (expanded) "  ▲" else "  ▼"
        header.typeface = typefaceOf(selected ?: "")
        for (i in 0 until row.childCount) {
            val v = row.getChildAt(i) as TextView
            val on = v.tag == selected
            v.setBackgroundColor(if (on) Color.argb(60, 0, 0, 0) else Color.TRANSPARENT)
            v.paintFlags = if (on) v.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
            else v.paintFlags and android.graphics.Paint.UNDERLINE_TEXT_FLAG.inv()
        }
    }

    fun setExpanded(expand: Boolean) {
        expanded = expand
        scroll.visibility = if (expand) View.VISIBLE else View.GONE
        header.text = "Font: " + displayName(selected ?: "") + if (expanded) "  ▲" else "  ▼"
    }

    private fun displayName(name: String): String {
        if (name.isEmpty()) return "Default"
        return name.substringBeforeLast('.').replace('_', ' ').replace('-', ' ')
    }

    private fun typefaceOf(name: String): Typeface {
        if (name.isEmpty()) return Typeface.DEFAULT
        return try {
            App.instance.getTypeface(name)
        } catch (e: Exception) {
            Typeface.DEFAULT
        }
    }
}
