package space.renlenia.player

import space.renlenia.player.data.PlaybackLog

/** Дописывает хвост к строке и пишет её событием tag в журнал воспроизведения. */
object PlaybackLogHelper {
    fun appendAndLogEvent(detail: StringBuilder, tail: String, log: PlaybackLog, tag: String) {
        detail.append(tail)
        log.event(tag, detail.toString())
    }
}
