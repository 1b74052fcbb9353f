/*
 * Click action for one EPG choice. It writes ci into epgChoiceIdx before calling runEpgChoice.
 * That call then gets the state already holding the new index, along with vm, ch, epgChoiceMs, osd
 * and programme.
 */
package space.renlenia.player.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.Programme

/** Lambda shell for [runEpgChoice]. */
internal class EpgChoiceAction(
    private val ci: Int,
    private val programme: Programme,
    private val epgChoiceIdx: MutableIntState,
    private val vm: RenleNiaViewModel,
    private val ch: Channel,
    private val epgChoiceMs: MutableLongState,
    private val osd: MutableState<Osd>,
) : () -> Unit {
    override operator fun invoke() {
        epgChoiceIdx.intValue = ci
        runEpgChoice(vm, ch, epgChoiceMs, epgChoiceIdx, osd, programme)
    }
}
