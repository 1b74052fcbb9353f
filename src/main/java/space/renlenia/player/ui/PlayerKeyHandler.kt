/*
 * Turns remote-control and keyboard key events on the player screen into changes of shared Compose
 * state and calls into the view model and player. The single invoke method first handles OK in the
 * channel list across both key-down and key-up, so that a short press and a hold can be told
 * apart. It then drops every other key-up and routes key-downs by which overlay (osd) is showing
 * and whether the info panel, track picker, scrub row or action bar holds focus. The mutable
 * states are shared with whoever builds the handler, so each write here is visible there; the
 * plain lists and values are fixed for the handler's life. A true result marks the event as
 * consumed.
 */
package space.renlenia.player.ui

import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import androidx.media3.exoplayer.ExoPlayer
import space.renlenia.player.FolderSel
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.DecoderPolicy
import space.renlenia.player.data.Programme

/**
 * Implements a function from a Compose key event to Boolean, so an instance can be passed wherever
 * such a key callback is expected. Public mutable-state parameters are written by the handler;
 * private ones are only read or handed on to the helper functions it calls.
 */
internal class PlayerKeyHandler(
    val osd: MutableState<Osd>,
    val overlayMenuFor: MutableState<Channel?>,
    val col: MutableIntState,
    val catIndex: MutableIntState,
    val chIndex: MutableIntState,
    val listOkDownAt: MutableLongState,
    val listOkArmed: MutableState<Boolean>,
    val listOkLongPressed: MutableState<Boolean>,
    val hudGen: MutableIntState,
    val showInfo: MutableState<Boolean>,
    val trackPick: MutableState<String?>,
    val numBuf: MutableState<String>,
    val barFocus: MutableState<Boolean>,
    val scrubFocus: MutableState<Boolean>,
    val barIndex: MutableIntState,
    val epgIndex: MutableIntState,
    val epgFocusMs: MutableLongState,
    val epgChoiceIdx: MutableIntState,
    val epgChoiceMs: MutableLongState,
    val epgSnap: MutableState<Boolean>,
    val epgTab: MutableIntState,
    val menuIndex: MutableIntState,
    val userPaused: MutableState<Boolean>,
    val liveState: MutableState<LiveState>,
    val archiveHint: MutableState<String>,
    val archivePreviewFrac: MutableFloatState,
    val archiveDragging: MutableState<Boolean>,
    private val overlayList: List<Channel>,
    private val cats: List<Pair<FolderSel, String>>,
    private val vm: RenleNiaViewModel,
    private val ch: Channel,
    private val player: ExoPlayer,
    private val seekStepMs: Long,
    private val hasArchiveScrub: Boolean,
    private val epgDisplayRows: List<Programme>,
    private val epgRows: List<Programme>,
    private val barActs: List<Pair<String, () -> Unit>>,
    private val menuActs: List<Pair<String, () -> Unit>>,
    private val nowP: Programme?,
    private val lookMs: Long,
    private val decoderSel: DecoderPolicy.Selection,
    private val durMs: MutableLongState,
    private val scrubSession: MutableIntState,
    private val archCurTs: MutableLongState,
    private val archBase: MutableLongState,
    private val clockMs: MutableLongState,
    private val archPlayAt: MutableLongState,
    private val pendingArchiveSeekStart: MutableState<Boolean>,
) : (ComposeKeyEvent) -> Boolean {

    // The order of checks matters: list OK comes first because it needs key-up, then all non-down
    // events return false, then the info panel, track picker and digit keys catch keys before the
    // general dispatch. Returning false leaves the event for other handlers.
    override fun invoke(ev: ComposeKeyEvent): Boolean {
        val nativeEv = ev.nativeKeyEvent
        val codNow = nativeEv.keyCode

        val isListOk = codNow == KeyEvent.KEYCODE_DPAD_CENTER ||
                codNow == KeyEvent.KEYCODE_ENTER ||
                codNow == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                codNow == KeyEvent.KEYCODE_BUTTON_A ||
                codNow == KeyEvent.KEYCODE_BUTTON_SELECT
        // OK in the channel list: a short press acts on release, a long hold on a channel opens its menu
        if (osd.value == Osd.List && isListOk && overlayMenuFor.value == null) {
            // On release, armed means a first key-down was seen, and heldOk means at least 550 ms
            // passed since it. For example, down at 10000 and up at 10600 gives 600 ≥ 550, so in
            // the channel column the focused channel's menu opens. If a hold already opened the
            // menu during repeats, neither branch runs.
            if (nativeEv.action == KeyEvent.ACTION_UP) {
                val armed = listOkArmed.value
                // A stamp of 0 means no recorded press, so heldOk stays false.
                val heldOk = listOkDownAt.longValue > 0L && SystemClock.uptimeMillis() - listOkDownAt.longValue >= 550L
                // Arming and the stamp are cleared before acting, so a later stray key-up does
                // nothing.
                listOkArmed.value = false
                listOkDownAt.longValue = 0L
                if (armed && !listOkLongPressed.value && heldOk && col.intValue == 1) {
                    overlayList.getOrNull(chIndex.intValue)?.let { overlayMenuFor.value = it }
                } else if (armed && !listOkLongPressed.value) {
                    // Column 0 is the category column. Focus moves to the channel column only when
                    // openFolder returns true and the folder has visible entries; otherwise it
                    // stays in column 0.
                    if (col.intValue == 0) {
                        val folder = cats.getOrNull(catIndex.intValue)?.first
                        if (folder != null && vm.openFolder(folder, false)) {
                            col.intValue = if (vm.visible(folder, false).isNotEmpty()) 1 else 0
                        }
                    } else {
                        overlayList.getOrNull(chIndex.intValue)?.let {
                            // Playing a channel also closes the overlay and clears bar and scrub
                            // focus.
                            vm.playChannel(it); osd.value = Osd.Off; barFocus.value = false; scrubFocus.value = false
                        }
                    }
                }
                // Cleared so the next press starts without the long-press mark.
                listOkLongPressed.value = false
                return true
            }
            // Actions other than down and up are not consumed.
            if (nativeEv.action != KeyEvent.ACTION_DOWN) return false
            hudGen.intValue++
            val now = SystemClock.uptimeMillis()
            val downAt = listOkDownAt.longValue
            // A repeat counts as a hold once 550 ms have passed since the first down, even when
            // the event is not flagged isLongPress.
            val repeatHold = nativeEv.repeatCount > 0 && downAt > 0L &&
                (now - downAt) >= 550L
            // The listOkLongPressed flag makes the menu open only once per hold, and it stops the
            // following key-up from also acting. In the category column a hold does nothing here,
            // so it acts as a short press on release.
            if ((nativeEv.isLongPress || repeatHold) && col.intValue == 1) {
                if (!listOkLongPressed.value) {
                    listOkLongPressed.value = true
                    overlayList.getOrNull(chIndex.intValue)?.let { overlayMenuFor.value = it }
                }
            } else if (nativeEv.repeatCount == 0) {
                listOkLongPressed.value = false
                listOkArmed.value = true
                listOkDownAt.longValue = now
            }
            return true
        }

        // From here on, only key-downs are handled, and each one bumps hudGen.
        if (nativeEv.action != KeyEvent.ACTION_DOWN) return false
        val cod = nativeEv.keyCode
        hudGen.intValue++
        if (showInfo.value) {
            return when (cod) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_BUTTON_SELECT,
                KeyEvent.KEYCODE_INFO -> {
                    showInfo.value = false; true
                }
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_PAGE_UP,
                KeyEvent.KEYCODE_PAGE_DOWN,
                KeyEvent.KEYCODE_CHANNEL_UP,
                KeyEvent.KEYCODE_CHANNEL_DOWN -> false
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_ESCAPE -> {
                    showInfo.value = false; true
                }
                else -> true
            }
        }
        // While a track pick is open, only Back or Escape is handled, by clearing it; all other
        // keys return false unconsumed.
        trackPick.value?.let { _ ->
            if (cod == KeyEvent.KEYCODE_BACK || cod == KeyEvent.KEYCODE_ESCAPE) {
                trackPick.value = null
                return true
            }
            return false
        }
        // Digit keys collect a channel number
        if (cod in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
            // The digit is appended as text: KEYCODE_7 minus KEYCODE_0 is 7, so "12" becomes
            // "127". The buffer is not cleared here.
            numBuf.value = numBuf.value + (cod - KeyEvent.KEYCODE_0)
            return true
        }
        when (cod) {
            // OK outside the list is decided by the first state that matches, in this order. The
            // menu runs its selected action. The EPG with a pending choice runs that choice;
            // without one, it opens the focused row. The scrub row commits its position. The bar
            // runs its selected action. Otherwise Info opens with focus on the scrub row when
            // archive scrub exists, or else on the first bar action.
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_SELECT -> {
                if (osd.value == Osd.Menu) menuActs.getOrNull(menuIndex.intValue)?.second?.invoke()
                else if (osd.value == Osd.Epg && epgChoiceMs.longValue > 0L)
                    // A positive epgChoiceMs marks a pending choice. The row passed is the one
                    // with that start time, or null if none matches.
                    runEpgChoice(vm, ch, epgChoiceMs, epgChoiceIdx, osd, epgRows.find { it.startMs == epgChoiceMs.longValue })
                else if (osd.value == Osd.Epg) {
                    // Fallbacks run in order. The first is an exact start match in the displayed
                    // rows. The second is the first displayed row, because indexOfFirst gives -1
                    // on no match and that is raised to 0. The last is epgRows at epgIndex.
                    val row = epgDisplayRows.find { it.startMs == epgFocusMs.longValue }
                        ?: epgDisplayRows.getOrNull(epgFocusMs.longValue.let { t -> epgDisplayRows.indexOfFirst { it.startMs == t } }.coerceAtLeast(0))
                        ?: epgRows.getOrNull(epgIndex.intValue)
                    if (row != null) openEpgRow(lookMs, vm, ch, epgChoiceMs, epgChoiceIdx, osd, archiveHint, row)
                }
                else if (scrubFocus.value) {
                    // A preview fraction of 0 or more is a position already chosen; a negative
                    // value means none, so the current position is computed instead.
                    val frac = if (archivePreviewFrac.floatValue >= 0f) archivePreviewFrac.floatValue
                        else currentArchiveFrac(nowP, vm, archivePreviewFrac, durMs, clockMs, archPlayAt, userPaused, archBase)
                    commitArchiveFraction(nowP, vm, archiveDragging, archivePreviewFrac, ch, decoderSel, player, durMs, scrubSession, liveState, archCurTs, archBase, userPaused, archPlayAt, pendingArchiveSeekStart, frac)
                    // After committing, focus moves to the first bar action.
                    barFocus.value = true; scrubFocus.value = false; barIndex.intValue = 0
                }
                else if (barFocus.value) barActs.getOrNull(barIndex.intValue)?.second?.invoke()
                else { osd.value = Osd.Info; if (hasArchiveScrub) { scrubFocus.value = true; barFocus.value = false } else { barFocus.value = true; scrubFocus.value = false; barIndex.intValue = 0 } }
                return true
            }
            // Left in the channel column returns to categories, and in the category column it
            // closes the list. On the scrub row it steps back by seekStepMs, and on the bar it
            // moves left with wrap. In the EPG it cancels a choice, then closes. It closes any
            // other overlay except Info. With nothing else matching, it opens the channel list.
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT -> {
                if (osd.value == Osd.List && col.intValue == 1) { col.intValue = 0; return true }
                if (osd.value == Osd.List) { osd.value = Osd.Off; return true }
                if (scrubFocus.value) { skipBy(ch, vm, nowP, clockMs, archPlayAt, userPaused, archBase, decoderSel, player, durMs, scrubSession, liveState, archCurTs, pendingArchiveSeekStart, -seekStepMs); return true }
                // Wraps around: with 4 actions, (0 - 1 + 4) % 4 = 3. coerceAtLeast(1) keeps the
                // modulus nonzero when the bar is empty, which leaves the index at 0.
                if (barFocus.value) { barIndex.intValue = (barIndex.intValue - 1 + barActs.size) % barActs.size.coerceAtLeast(1); return true }
                if (osd.value == Osd.Epg && epgChoiceMs.longValue > 0L) { epgChoiceMs.longValue = 0L; return true }
                if (osd.value == Osd.Epg) { osd.value = Osd.Off; return true }
                if (osd.value != Osd.Off && osd.value != Osd.Info) { osd.value = Osd.Off; return true }
                openList(cats, overlayList, vm, catIndex, ch, chIndex, col, listOkArmed, barFocus, scrubFocus, osd)
                return true
            }
            // Right mirrors Left, but it opens the EPG instead of the list, and only for a channel
            // with catch-up days; otherwise it sets the archive_absent hint.
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (osd.value == Osd.List && col.intValue == 0) { if (overlayList.isNotEmpty()) col.intValue = 1; return true }
                if (scrubFocus.value) { skipBy(ch, vm, nowP, clockMs, archPlayAt, userPaused, archBase, decoderSel, player, durMs, scrubSession, liveState, archCurTs, pendingArchiveSeekStart, seekStepMs); return true }
                if (barFocus.value) { barIndex.intValue = (barIndex.intValue + 1) % barActs.size.coerceAtLeast(1); return true }
                if (osd.value == Osd.Epg && ch.catchupDays > 0 && epgRows.isNotEmpty()) {
                    epgChoiceMs.longValue = 0L
                    // Inside the EPG, focus jumps to the last programme that ended at or before
                    // lookMs. For example, with stop times 100, 200, 300 and lookMs 250, it lands
                    // on index 1. If no programme qualifies, nothing moves.
                    val nowIdx = epgRows.indexOfLast { it.stopMs <= lookMs }.takeIf { it >= 0 }
                    if (nowIdx != null) { epgIndex.intValue = nowIdx; epgFocusMs.longValue = epgRows[nowIdx].startMs }
                    return true
                }
                if (osd.value != Osd.Off && osd.value != Osd.Info) { osd.value = Osd.Off; return true }
                if (ch.catchupDays > 0) openEpg(ch, vm, epgTab, epgSnap, epgChoiceMs, osd, true)
                else archiveHint.value = vm.tr("archive_absent")
                return true
            }
            // This differs from DPAD_RIGHT only in the EPG, where it searches the displayed rows
            // and maps the hit back to its epgRows index, using 0 if it is absent.
            KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT -> {
                if (osd.value == Osd.List && col.intValue == 0) { if (overlayList.isNotEmpty()) col.intValue = 1; return true }
                if (scrubFocus.value) { skipBy(ch, vm, nowP, clockMs, archPlayAt, userPaused, archBase, decoderSel, player, durMs, scrubSession, liveState, archCurTs, pendingArchiveSeekStart, seekStepMs); return true }
                if (barFocus.value) { barIndex.intValue = (barIndex.intValue + 1) % barActs.size.coerceAtLeast(1); return true }
                if (osd.value == Osd.Epg && ch.catchupDays > 0 && epgDisplayRows.isNotEmpty()) {
                    epgChoiceMs.longValue = 0L
                    val nowIdx = epgDisplayRows.indexOfLast { it.stopMs <= lookMs }.takeIf { it >= 0 }
                    if (nowIdx != null) { epgIndex.intValue = epgRows.indexOf(epgDisplayRows[nowIdx]).coerceAtLeast(0); epgFocusMs.longValue = epgDisplayRows[nowIdx].startMs }
                    return true
                }
                if (osd.value != Osd.Off && osd.value != Osd.Info) { osd.value = Osd.Off; return true }
                if (ch.catchupDays > 0) openEpg(ch, vm, epgTab, epgSnap, epgChoiceMs, osd, true)
                else archiveHint.value = vm.tr("archive_absent")
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_SYSTEM_NAVIGATION_UP -> {
                // In the list, Up moves one row up in the current column and wraps from the top to
                // the bottom.
                if (osd.value == Osd.List) {
                    if (col.intValue == 0) catIndex.intValue = (catIndex.intValue - 1 + cats.size) % cats.size.coerceAtLeast(1)
                    else chIndex.intValue = (chIndex.intValue - 1 + overlayList.size.coerceAtLeast(1)) % overlayList.size.coerceAtLeast(1)
                    return true
                }
                // With a pending choice, the two options swap: 1 - 0 = 1 and 1 - 1 = 0.
                if (osd.value == Osd.Epg && epgChoiceMs.longValue > 0L) { epgChoiceIdx.intValue = 1 - epgChoiceIdx.intValue; return true }
                if (osd.value == Osd.Epg) { moveEpg(epgDisplayRows, epgRows, epgSnap, epgChoiceMs, epgFocusMs, epgIndex, -1); return true }
                if (osd.value == Osd.Menu) { moveMenu(menuActs, menuIndex, -1); return true }
                // Up from the scrub row zaps upward and shows Info. From the bar it goes to the
                // scrub row when archive scrub exists, and otherwise it zaps.
                if (scrubFocus.value) { scrubFocus.value = false; vm.zapFromDpad(true); osd.value = Osd.Info; return true }
                if (barFocus.value) { if (hasArchiveScrub) { scrubFocus.value = true; barFocus.value = false } else { barFocus.value = false; vm.zapFromDpad(true); osd.value = Osd.Info }; return true }
                vm.zapFromDpad(true); osd.value = Osd.Info; return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_SYSTEM_NAVIGATION_DOWN -> {
                if (osd.value == Osd.List) {
                    if (col.intValue == 0) catIndex.intValue = (catIndex.intValue + 1) % cats.size.coerceAtLeast(1)
                    else chIndex.intValue = (chIndex.intValue + 1) % overlayList.size.coerceAtLeast(1)
                    return true
                }
                if (osd.value == Osd.Epg && epgChoiceMs.longValue > 0L) { epgChoiceIdx.intValue = 1 - epgChoiceIdx.intValue; return true }
                if (osd.value == Osd.Epg) { moveEpg(epgDisplayRows, epgRows, epgSnap, epgChoiceMs, epgFocusMs, epgIndex, 1); return true }
                if (osd.value == Osd.Menu) { moveMenu(menuActs, menuIndex, 1); return true }
                // Down from the scrub row focuses the first bar action. In any other unmatched
                // state, Down clears focus and zaps downward.
                if (scrubFocus.value) { scrubFocus.value = false; barFocus.value = true; barIndex.intValue = 0; return true }
                barFocus.value = false; scrubFocus.value = false; vm.zapFromDpad(false); osd.value = Osd.Info; return true
            }
            // Channel keys page the list and move the EPG 8 rows. In other states they zap and
            // show Info, except in the menu, where the key is consumed with no action.
            KeyEvent.KEYCODE_CHANNEL_UP -> {
                if (osd.value == Osd.List) { pageList(cats, overlayList, col, catIndex, chIndex, up = true); return true }
                if (osd.value == Osd.Epg) moveEpg(epgDisplayRows, epgRows, epgSnap, epgChoiceMs, epgFocusMs, epgIndex, -8)
                else if (osd.value != Osd.Menu) { barFocus.value = false; scrubFocus.value = false; vm.zapFromDpad(true); osd.value = Osd.Info }
                return true
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                if (osd.value == Osd.List) { pageList(cats, overlayList, col, catIndex, chIndex, up = false); return true }
                if (osd.value == Osd.Epg) moveEpg(epgDisplayRows, epgRows, epgSnap, epgChoiceMs, epgFocusMs, epgIndex, +8)
                else if (osd.value != Osd.Menu) { barFocus.value = false; scrubFocus.value = false; vm.zapFromDpad(false); osd.value = Osd.Info }
                return true
            }
            // Fast-forward and rewind always seek by one step and show Info, whatever holds focus.
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                skipBy(ch, vm, nowP, clockMs, archPlayAt, userPaused, archBase, decoderSel, player, durMs, scrubSession, liveState, archCurTs, pendingArchiveSeekStart, seekStepMs)
                osd.value = Osd.Info
                return true
            }
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                skipBy(ch, vm, nowP, clockMs, archPlayAt, userPaused, archBase, decoderSel, player, durMs, scrubSession, liveState, archCurTs, pendingArchiveSeekStart, -seekStepMs)
                osd.value = Osd.Info
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { togglePlay(player, userPaused); return true }
            // In the list, these keys page up, and Home sets the extra flag passed to pageList. In
            // the EPG, Home focuses the first displayed row and the others move 8 rows. Elsewhere
            // the key is consumed without effect.
            KeyEvent.KEYCODE_PAGE_UP,
            KeyEvent.KEYCODE_MOVE_HOME,
            KeyEvent.KEYCODE_NAVIGATE_PREVIOUS -> {
                if (osd.value == Osd.List) { pageList(cats, overlayList, col, catIndex, chIndex, up = true, cod == KeyEvent.KEYCODE_MOVE_HOME); return true }
                if (osd.value == Osd.Epg) {
                    if (cod == KeyEvent.KEYCODE_MOVE_HOME) {
                        if (epgDisplayRows.isNotEmpty()) {
                            // indexOf gives -1 when the row is not in epgRows; that is raised to
                            // 0.
                            epgIndex.intValue = epgRows.indexOf(epgDisplayRows.first()).coerceAtLeast(0)
                            epgFocusMs.longValue = epgDisplayRows.first().startMs
                        }
                    } else moveEpg(epgDisplayRows, epgRows, epgSnap, epgChoiceMs, epgFocusMs, epgIndex, -8)
                }
                return true
            }
            // These keys mirror the previous case downward; End focuses the last displayed row.
            KeyEvent.KEYCODE_PAGE_DOWN,
            KeyEvent.KEYCODE_MOVE_END,
            KeyEvent.KEYCODE_NAVIGATE_NEXT -> {
                if (osd.value == Osd.List) { pageList(cats, overlayList, col, catIndex, chIndex, up = false, cod == KeyEvent.KEYCODE_MOVE_END); return true }
                if (osd.value == Osd.Epg) {
                    if (cod == KeyEvent.KEYCODE_MOVE_END) {
                        if (epgDisplayRows.isNotEmpty()) {
                            epgIndex.intValue = epgRows.indexOf(epgDisplayRows.last()).coerceAtLeast(0)
                            epgFocusMs.longValue = epgDisplayRows.last().startMs
                        }
                    } else moveEpg(epgDisplayRows, epgRows, epgSnap, epgChoiceMs, epgFocusMs, epgIndex, +8)
                }
                return true
            }
            // Guide closes an open EPG; otherwise it opens the EPG with false as the last
            // argument, whereas Right passes true.
            KeyEvent.KEYCODE_GUIDE -> {
                if (osd.value == Osd.Epg) {
                    osd.value = Osd.Off
                    return true
                }
                openEpg(ch, vm, epgTab, epgSnap, epgChoiceMs, osd, false)
                return true
            }
            KeyEvent.KEYCODE_INFO -> {
                // The panel is normally closed by the check above, because an open panel catches
                // Info before it reaches this branch.
                showInfo.value = !showInfo.value
                return true
            }
            KeyEvent.KEYCODE_MENU -> {
                // Menu replaces any other overlay with the menu, and a second press closes it.
                osd.value = if (osd.value == Osd.Menu) Osd.Off else Osd.Menu
                return true
            }
            else -> return false
        }
    }
}
