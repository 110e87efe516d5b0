package com.raltetra.bible

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class SearchResultAdapter(private val context: Context, results: ArrayList<Verse>) :
    RecyclerView.Adapter<SearchResultAdapter.Holder>() {

    interface OnItemClickListener {
        fun onItemClick(verse: Verse, position: Int)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val reference: TextView = itemView.findViewById(R.id.result_reference)
        val text: TextView = itemView.findViewById(R.id.result_text)
    }

    val verses: ArrayList<Verse> = results
    private var listener: OnItemClickListener? = null
    private var typeface: Typeface? = null
    private var query: String? = null
    private val main = Handler(Looper.getMainLooper())

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    fun setTheme(fontName: String) {
        typeface = App.instance.getTypeface(fontName)
        notifyDataSetChanged()
    }

    fun setQuery(q: String?) {
        query = q
        notifyDataSetChanged()
    }

    fun clear() {
        onMain {
            verses.clear()
            notifyDataSetChanged()
        }
    }

    fun add(verse: Verse) {
        onMain {
            verses.add(verse)
            notifyItemInserted(verses.size - 1)
        }
    }

    fun addAll(list: List<Verse>) {
        if (list.isEmpty()) return
        onMain {
            val start = verses.size
            verses.addAll(list)
            notifyItemRangeInserted(start, list.size)
        }
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    override fun getItemCount(): Int = verses.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false)
        val holder = Holder(view)
        view.setOnClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION && position < verses.size) {
                listener?.onItemClick(verses[position], position)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val verse = verses[position]
        val theme = try {
            App.currentTheme()
        } catch (e: Exception) {
            null
        }
        val textColor = theme?.textColor() ?: Color.BLACK
        val accent = theme?.accentColor() ?: Color.parseColor("#3F51B5")
        holder.reference.text = verseLabel(verse) + if (verse.bibleName.isNotEmpty()) " (${verse.bibleName})" else ""
        holder.reference.setTextColor(accent)
        holder.text.typeface = typeface ?: Typeface.DEFAULT
        holder.text.setTextColor(textColor)
        val plain = textFormatter().format(verse.verse, "")
        val spannable = SpannableString(plain)
        val q = query
        if (!q.isNullOrEmpty()) {
            var from = plain.indexOf(q, 0, true)
            while (from >= 0) {
                spannable.setSpan(BackgroundColorSpan((accent and 0x00FFFFFF) or 0x50000000), from, from + q.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                from = plain.indexOf(q, from + q.length, true)
            }
        }
        holder.text.text = spannable
    }
}
