/*
 * Comparator that ranks programmes by startMs, earliest start first.
 */
package space.renlenia.player

import java.util.Comparator

import space.renlenia.player.data.Programme

class LoadGuideDaySortedBy3 : Comparator<Programme> {
    override fun compare(a: Programme, b: Programme): Int = compareValues(a.startMs, b.startMs)
}
