/*
 * RecyclerView adapter that lists either the books of the navigator's current part or the chapter
 * numbers of its current book, depending on the books flag. A tap moves the navigator, then
 * refreshes every live adapter sharing that navigator through a weak registry, then tells the
 * listener. Binding marks the navigator's current book or chapter with bold text, the theme accent
 * colour and a translucent accent background.
 */
package com.raltetra.bible

import android.graphics.Color
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.lang.ref.WeakReference

class BookChapterAdapter @JvmOverloads constructor(
    private val navigator: Navigator,
    private val books: Boolean = true
) : RecyclerView.Adapter<BookChapterAdapter.Holder>() {

    interface Listener {
        fun onItemSelected(adapter: BookChapterAdapter, position: Int)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.item_name)
    }

    private var listener: Listener? = null
    private var typeface: Typeface? = null

    init {
        // Each instance joins the weak registry so refreshAll can reach it without keeping it
        // alive.
        register(this)
    }

    fun setOnItemClickListener(listener: Listener?) {
        this.listener = listener
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setTypeface(typeface: Typeface?) {
        this.typeface = typeface
        notifyDataSetChanged()
    }

    fun applyTypeface(typeface: Typeface?) = setTypeface(typeface)

    fun refresh() {
        notifyDataSetChanged()
    }

    private fun bookList(): List<Book> = navigator.currentPart()?.books() ?: emptyList()

    override fun getItemCount(): Int {
        // Shows nothing until the navigator has a Bible.
        if (navigator.bible() == null) return 0
        return if (books) bookList().size else navigator.getChapterCount()
    }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_book_chapter, parent, false)
        val holder = Holder(view)
        view.setOnClickListener {
            val position = holder.adapterPosition
            // Ignores clicks on a holder that has been removed, or whose position is out of range
            // after the list shrank.
            if (position != RecyclerView.NO_POSITION && position < itemCount) select(position)
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val selected: Boolean
        if (books) {
            holder.name.text = bookList().getOrNull(position)?.name ?: ""
            selected = position == navigator.bookIndex
        } else {
            // Chapters are shown one-based: position 0 is chapter 1.
            holder.name.text = (position + 1).toString()
            selected = position + 1 == navigator.chapter
        }
        holder.name.typeface = Typeface.create(typeface ?: Typeface.DEFAULT, if (selected) Typeface.BOLD else Typeface.NORMAL)
        // If the theme cannot be obtained, text falls back to black and the accent to a fixed
        // colour.
        val theme = try {
            App.currentTheme()
        } catch (e: Exception) {
            null
        }
        val textColor = theme?.textColor() ?: Color.BLACK
        val accent = theme?.accentColor() ?: Color.parseColor("#3F51B5")
        holder.name.setTextColor(if (selected) accent else textColor)
        holder.itemView.isSelected = selected
        // Keeps the accent's RGB and sets its alpha to 0x30, about 19% opacity; accent 0xFF3F51B5
        // becomes 0x303F51B5.
        holder.itemView.setBackgroundColor(if (selected) (accent and 0x00FFFFFF) or 0x30000000 else Color.TRANSPARENT)
    }

    /**
     * A tapped book opens at its chapter 1 in the current part; a tapped chapter keeps the current
     * part and book.
     */
    private fun select(position: Int) {
        if (books) {
            navigator.goTo(navigator.partIndex, position, 1)
        } else {
            navigator.goTo(navigator.partIndex, navigator.bookIndex, position + 1)
        }
        // Other adapters on this navigator are refreshed as well before the listener runs.
        refreshAll(navigator)
        listener?.onItemSelected(this, position)
    }

    companion object {
        private val adapters = ArrayList<WeakReference<BookChapterAdapter>>()

        private fun register(adapter: BookChapterAdapter) {
            // Cleared references are pruned on each registration so dead adapters do not
            // accumulate.
            synchronized(adapters) {
                adapters.removeAll { it.get() == null }
                adapters.add(WeakReference(adapter))
            }
        }

        private fun refreshAll(navigator: Navigator) {
            // Takes a snapshot under the lock and notifies outside it.
            val bound = synchronized(adapters) { adapters.mapNotNull { it.get() } }
            for (a in bound) {
                // Identity comparison limits the refresh to adapters bound to this exact navigator
                // object.
                if (a.navigator === navigator) a.notifyDataSetChanged()
            }
        }
    }
}
