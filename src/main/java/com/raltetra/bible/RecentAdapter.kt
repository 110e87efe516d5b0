package com.raltetra.bible

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class RecentAdapter(private val context: Context, private val items: MutableList<RecentData>) :
    RecyclerView.Adapter<RecentAdapter.Holder>() {

    interface OnItemClickListener {
        fun onItemClick(item: RecentData, position: Int)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.recent_title)
        val subtitle: TextView = itemView.findViewById(R.id.recent_subtitle)
    }

    private var listener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    fun setListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recent, parent, false)
        val holder = Holder(view)
        view.setOnClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION && position < items.size) {
                listener?.onItemClick(items[position], position)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = "${item.bookName} ${item.chapter}"
        holder.subtitle.text = if (item.verseIndex > 0) "${item.bibleName} · verse ${item.verseIndex}" else item.bibleName
        val color = try {
            App.currentTheme().textColor()
        } catch (e: Exception) {
            Color.BLACK
        }
        holder.title.setTextColor(color)
        holder.subtitle.setTextColor((color and 0x00FFFFFF) or 0xA0000000.toInt())
    }
}
