@file:JvmName("ActivityMainKt")

package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import com.flaviofaria.kenburnsview.KenBurnsView
import com.raltetra.bible.R
import com.raltetra.bible.audiostream.widgets.PlayPauseView
import com.raltetra.bible.widgets.AutoHideLinearLayout

val Activity.kenburns_view: KenBurnsView
    get() = findViewById(R.id.kenburns_view)

val Activity.playAudio: ImageButton
    get() = findViewById(R.id.playAudio)

val Activity.play_pause: PlayPauseView
    get() = findViewById(R.id.play_pause)

val Activity.download_audio: ImageView
    get() = findViewById(R.id.download_audio)

val Activity.audio_play_progress: SeekBar
    get() = findViewById(R.id.audio_play_progress)

val Activity.audio_control: AutoHideLinearLayout
    get() = findViewById(R.id.audio_control)
