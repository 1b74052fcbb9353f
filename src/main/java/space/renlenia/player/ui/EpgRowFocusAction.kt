/*
 * Focuses one EPG row, then opens it. A negative rowIndex is stored as 0, so -1 becomes 0, and
 * epgFocusMs takes programme.startMs. Only after both writes does openEpgRow run with lookMs, vm,
 * ch, the choice state, osd, archiveHint and programme.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.Programme

/** Lambda shell for [openEpgRow]. */
internal class EpgRowFocusAction(
    private val rowIndex: Int,
    private val programme: Programme,
    private val epgIndex: MutableIntState,
    private val epgFocusMs: MutableLongState,
    private val lookMs: Long,
    private val vm: RenleNiaViewModel,
    private val ch: Channel,
    private val epgChoiceMs: MutableLongState,
    private val epgChoiceIdx: MutableIntState,
    private val osd: MutableState<Osd>,
    private val archiveHint: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        epgIndex.intValue = if (rowIndex < 0) 0 else rowIndex
        epgFocusMs.longValue = programme.startMs
        openEpgRow(lookMs, vm, ch, epgChoiceMs, epgChoiceIdx, osd, archiveHint, programme)
    }
}
