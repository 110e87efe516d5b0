/*
 * Shows concordance entries as reference-and-text rows in a RecyclerView and reports a tapped row
 * to the select listener. The adapter copies the list it is given. Later changes to the caller's
 * list do not show until a() or setEntries() replaces the contents and redraws every row.
 */
package com.raltetra.bible.expand

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.raltetra.bible.Entry
import com.raltetra.bible.R

class ConcordanceAdapter(list: List<Entry>?) : RecyclerView.Adapter<ConcordanceAdapter.Holder>() {

    interface ConcordanceSelectListener {
        fun onSelected(text: String, o: String, v: String, s: String)
    }

    private val entries = ArrayList<Entry>()
    private var selectListener: ConcordanceSelectListener? = null

    init {
        list?.let { entries.addAll(it) }
    }

    fun setSelectListener(listener: ConcordanceSelectListener?) {
        selectListener = listener
    }

    fun a(list: List<Entry>?) {
        entries.clear()
        list?.let { entries.addAll(it) }
        notifyDataSetChanged()
    }

    fun setEntries(list: List<Entry>?) = a(list)

    override fun getItemCount(): Int = entries.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_concordance, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val entry = entries[position]
        holder.ref.text = "${entry.bookName} ${entry.chapterVerse}"
        holder.text.text = entry.text
        // A new listener is set on every bind, so a recycled row reports the entry it currently
        // shows.
        holder.itemView.setOnClickListener {
            // Passes text, Bible name, book name and chapter-verse, in the order of the parameters
            // text, o, v and s.
            selectListener?.onSelected(entry.text, entry.bibleName, entry.bookName, entry.chapterVerse)
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val ref: TextView = view.findViewById(R.id.concordance_ref)
        val text: TextView = view.findViewById(R.id.concordance_text)
    }
}
