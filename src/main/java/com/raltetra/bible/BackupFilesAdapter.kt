/*
 * Lists backup files by name, each row with restore and share buttons that report the file to the
 * registered BackupFileListener as Src_Event.RESTORE or Src_Event.SHARE. add() puts a new file at
 * the top, matching newest-first order, and BackupTask uses it to show a finished backup.
 */
package com.raltetra.bible

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File

class BackupFilesAdapter(private val context: Context, files: MutableList<File>?) :
        RecyclerView.Adapter<BackupFilesAdapter.Holder>() {

    /**
     * A null list becomes an empty one; otherwise the caller's list is used and changed by add().
     */
    private val files: MutableList<File> = files ?: ArrayList()
    private var listener: BackupFileListener? = null

    fun setListener(listener: BackupFileListener?) {
        this.listener = listener
    }

    fun add(file: File) {
        files.add(0, file)
        notifyItemInserted(0)
    }

    override fun getItemCount(): Int = files.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(context).inflate(R.layout.item_backup_file, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val file = files[position]
        holder.name.text = file.name
        // With no listener set, taps do nothing.
        holder.restore.setOnClickListener { listener?.onEvent(Src_Event.RESTORE, file) }
        holder.share.setOnClickListener { listener?.onEvent(Src_Event.SHARE, file) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.backup_file_name)
        val restore: View = view.findViewById(R.id.backup_restore)
        val share: View = view.findViewById(R.id.backup_share)
    }
}
