/*
 * A Runnable that makes the reader's download button and status label match one download's state;
 * it touches views, so it must run on the main thread. A completed download shows the done icon
 * with no tint and the text "offline". Any other status, or no download at all, shows the download
 * icon and "streaming online". That icon is tinted red when the saved mode is 1 or the requested
 * flag is set.
 */
package com.raltetra.bible

import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import android.widget.TextView
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Status

internal class DownloadStatusUpdater(private val host:ReaderFragment, private val download: Download?) : Runnable {

    override fun run() {
            when(download?.status)
            {
                Status.COMPLETED -> {
                    host.controller.screen.findViewById<ImageView>(R.id.download_audio).setImageResource(R.drawable.ic_cloud_done_black_24dp)
                    // Records the drawable id on the view under the download_audio key, matching
                    // the icon just set.
                    host.controller.screen.findViewById<ImageView>(R.id.download_audio).setTag(R.id.download_audio,R.drawable.ic_cloud_done_black_24dp)

                    host.controller.screen.findViewById<ImageView>(R.id.download_audio).clearColorFilter()
                    val status = host.controller.screen.findViewById<TextView>(R.id.download_status)
                    status.text="offline"
                }
                else -> {
                    host.controller.screen.findViewById<ImageView>(R.id.download_audio).setImageResource(R.drawable.ic_cloud_download_black_24dp)
                    host.controller.screen.findViewById<ImageView>(R.id.download_audio).setTag(R.id.download_audio,R.drawable.ic_cloud_download_black_24dp)

                    // Reads the mode from the reader's preferences. It falls back to 2 both when
                    // the preferences are missing and when the key is unset.
                    val currentMode = host.controller.screen.readerPreferences()?.getInt(host.modeKey,2)?:2

                    if ( currentMode == 1 ||  App.instance.preferences().getBoolean(host.requestedKey,false) )
                        host.controller.screen.findViewById<ImageView>(R.id.download_audio).setColorFilter(
                            ContextCompat.getColor(App.instance, R.color.red), PorterDuff.Mode.SRC_IN)
                    else
                        host.controller.screen.findViewById<ImageView>(R.id.download_audio).clearColorFilter()

                    val status = host.controller.screen.findViewById<TextView>(R.id.download_status)
                    status.text="streaming online"
                }
            }
    }
}
