// Small working replacement for the audio streamer's state listener: what the player stand-in (h_2) tells its registered listener,
// always on the main thread. States (PlaybackState numbers): 0 idle, 1 stopped, 2 paused, 3 playing, 6 buffering, 7 error.
package dm.audiostreamer

interface CurrentSessionCallback {

    fun updatePlaybackState(state: Int)

    fun currentSeekBarPosition(percent: Int) {}
}
