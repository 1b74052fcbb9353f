package space.renlenia.player.ui

import androidx.compose.runtime.k0_2
import androidx.compose.runtime.l0_2
import androidx.compose.runtime.n0_2
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.Programme

/** Lambda shell for [openEpgRow]. */
internal class EpgRowFocusAction(
    private val rowIndex: Int,
    private val programme: Programme,
    private val epgIndex: k0_2,
    private val epgFocusMs: l0_2,
    private val lookMs: Long,
    private val vm: RenleNiaViewModel,
    private val ch: Channel,
    private val epgChoiceMs: l0_2,
    private val epgChoiceIdx: k0_2,
    private val osd: n0_2<Osd?>,
    private val archiveHint: n0_2<String?>,
) : () -> Unit {
    override operator fun invoke() {
        // A negative row index is stored as 0, so the EPG index never drops below the first row.
        setEpgIndex(epgIndex, if (rowIndex < 0) 0 else rowIndex)
        // Index and focus time are both set before openEpgRow runs, so it sees the updated values.
        setEpgFocusMs(epgFocusMs, programme.startMs)
        openEpgRow(lookMs, vm, ch, epgChoiceMs, epgChoiceIdx, osd, archiveHint, programme)
    }
}
