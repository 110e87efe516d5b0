/*
 * Receives a row action, RESTORE or SHARE from BackupFilesAdapter, with the backup file it applies
 * to.
 */
package com.raltetra.bible

import java.io.File

interface BackupFileListener {
    fun onEvent(event: Src_Event, data: File)
}
