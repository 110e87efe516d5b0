/*
 * Exposes layout view ids as static Java fields, so Java code can read them as plain constants
 * such as ShareIds.search_ET.
 */
package com.raltetra.bible

object ShareIds {
    @JvmField val search_ET = R.id.search_input_field
    @JvmField val cd_parent = R.id.cd_parent
    @JvmField val play_pause = R.id.play_pause
    @JvmField val audio_loading_progress = R.id.audio_loading_progress
    @JvmField val audio_error = R.id.audio_error
    @JvmField val audio_progress_circular = R.id.audio_progress_circular
    @JvmField val audio_play_progress = R.id.audio_play_progress
}
