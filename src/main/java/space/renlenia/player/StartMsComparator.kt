/*
 * Orders programmes by start time, earliest first, using compareValues on startMs.
 */
package space.renlenia.player

import space.renlenia.player.data.Programme

class StartMsComparator : Comparator<Programme> {
    override fun compare(left: Programme, right: Programme): Int = compareValues(left.startMs, right.startMs)
}
