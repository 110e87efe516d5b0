/*
 * Shows one row per AudioQueueItem with its book name, status text, progress bar and a done or
 * download icon, and starts a download when an unfinished row is tapped. The queue list, Bible and
 * context are set from outside. AudioDownloadListener reads the same list object through
 * getAudioDlQue() and the Bible through getBibleRef(), so row positions there match the adapter's.
 */
package com.raltetra.bible

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.tonyodev.fetch2.Status

class AudioDownloadAdapter : RecyclerView.Adapter<AudioDownloadAdapter.Holder>() {

    private var bibleRef: Bible? = null
    private var context: Context? = null
    private var audioDlQue: ArrayList<AudioQueueItem>? = null

    fun setBibleRef(bible: Bible?) {
        bibleRef = bible
    }

    fun getBibleRef(): Bible? = bibleRef

    fun setContext(context: Context?) {
        this.context = context
    }

    /**
     * Keeps the given list itself and redraws every row; null shows no rows.
     */
    fun setAudioDlQue(queue: ArrayList<AudioQueueItem>?) {
        audioDlQue = queue
        notifyDataSetChanged()
    }

    fun getAudioDlQue(): List<AudioQueueItem> = audioDlQue ?: emptyList()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.audio_book_name)
        val status: TextView = view.findViewById(R.id.audio_status)
        val progress: ProgressBar = view.findViewById(R.id.audio_progress)
        val icon: ImageView = view.findViewById(R.id.audio_icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(context ?: parent.context).inflate(R.layout.item_audio_download, parent, false))

    override fun getItemCount(): Int = audioDlQue?.size ?: 0

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = audioDlQue?.getOrNull(position) ?: return
        holder.name.text = item.book.name()
        // A non-empty statusText wins; otherwise the status is mapped, other values showing their
        // name in sentence case, e.g. DOWNLOADING becomes "Downloading".
        holder.status.text = if (item.statusText.isNotEmpty()) item.statusText else when (item.status) {
            Status.COMPLETED -> "Downloaded"
            Status.QUEUED -> "Queued"
            null, Status.NONE -> "Not downloaded"
            else -> item.status.toString().lowercase().replaceFirstChar { it.uppercase() }
        }
        holder.progress.progress = item.progress
        // INVISIBLE rather than GONE keeps the row layout unchanged while the bar is hidden.
        holder.progress.visibility = if (item.hasStarted && !item.isFullyDownloaded) View.VISIBLE else View.INVISIBLE
        holder.icon.setImageResource(if (item.isFullyDownloaded) R.drawable.ic_cloud_done_black_24dp else R.drawable.ic_cloud_download_black_24dp)
        // The row is redrawn even when startDownload() returns early, e.g. under Wi-Fi only
        // without Wi-Fi.
        holder.itemView.setOnClickListener {
            if (!item.isFullyDownloaded) {
                item.startDownload()
                notifyItemChanged(holder.adapterPosition)
            }
        }
    }
}
