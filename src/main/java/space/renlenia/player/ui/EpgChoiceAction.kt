package space.renlenia.player.ui

import androidx.compose.runtime.k0_2
import androidx.compose.runtime.l0_2
import androidx.compose.runtime.n0_2
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.Programme

/** Lambda shell for [runEpgChoice]. */
internal class EpgChoiceAction(
    private val ci: Int,
    private val programme: Programme,
    private val epgChoiceIdx: k0_2,
    private val vm: RenleNiaViewModel,
    private val ch: Channel,
    private val epgChoiceMs: l0_2,
    private val osd: n0_2<Osd?>,
) : () -> Unit {
    override operator fun invoke() {
        // The choice index is stored first; runEpgChoice receives the same epgChoiceIdx holder and
        // so reads ci.
        setEpgChoiceIdx(epgChoiceIdx, ci)
        runEpgChoice(vm, ch, epgChoiceMs, epgChoiceIdx, osd, programme)
    }
}
