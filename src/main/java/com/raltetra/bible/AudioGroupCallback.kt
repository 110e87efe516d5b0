/*
 * Copies the state of one download group into its AudioQueueItem and redraws that item's row in
 * the activity's adapter.
 */
package com.raltetra.bible

import android.content.SharedPreferences
import com.tonyodev.fetch2.Func
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2.FetchGroup

class AudioGroupCallback(
        private val item: AudioQueueItem,
        private val activity: AudioDownloadActivity,
        private val book: Book,
        private val part: Part,
        private val bible: Bible,
        private val settings: SharedPreferences,
        private val audioDlQue: List<AudioQueueItem>
) : Func<FetchGroup> {

    override fun call(result: FetchGroup) {
        val status = AudioDownloadActivity.resolveStatus(result)
        val all = result.g().size
        // A null status keeps the item's previous status and started flag.
        if (status != null) {
            item.status = status
            item.hasStarted = true
        }
        // Whole-number percentage from the sizes of d() and g(): with 3 and 4 entries it is 3 *
        // 100 / 4 = 75, and an empty group gives 0 instead of dividing by zero.
        item.progress = if (all == 0) 0 else result.d().size * 100 / all
        item.statusText = when (item.status) {
            Status.COMPLETED -> "Downloaded"
            Status.DOWNLOADING -> "Downloading ${item.progress}%"
            Status.QUEUED -> "Queued"
            Status.PAUSED -> "Paused"
            Status.CANCELLED, Status.FAILED -> "Failed (${result.d().size}/$all)"
            else -> if (item.hasStarted) "Requested" else "Not downloaded"
        }
        // audioDlQue is the adapter's own list, so this index is the row position.
        val index = audioDlQue.indexOf(item)
        if (index >= 0) activity.adapter?.notifyItemChanged(index)
    }
}
