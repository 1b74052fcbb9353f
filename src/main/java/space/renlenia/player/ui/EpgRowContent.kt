/*
 * Draws one programme row of the EPG list and acts as the item lambda: it takes the item scope, an
 * index, the composer and a changed mask. It picks the programme from items by index and
 * classifies it against lookMs and the archive playhead. It then emits an optional day header, a
 * highlighted row with the start time, the title and a status line, and, below that row, an inline
 * pair of choices. Focus, choice and OSD state is shared with the rest of the screen through the
 * delegate fields. Those fields are read here to decide the highlight and the panel, and the click
 * actions built here write back through them.
 */
package space.renlenia.player.ui

import R.V_2
import R.x_2
import androidx.compose.foundation.lazy.d_2
import androidx.compose.foundation.layout.f_2
import androidx.compose.material3.l1_2
import androidx.compose.runtime.T0_2
import androidx.compose.runtime.k_2
import androidx.compose.runtime.k0_2
import androidx.compose.runtime.l0_2
import androidx.compose.runtime.n0_2
import androidx.compose.runtime.u_2
import androidx.compose.ui.c_2
import androidx.compose.ui.h_2
import androidx.compose.ui.i_2
import androidx.compose.ui.text.font.A_2
import g0.g_2
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.Programme
import space.renlenia.player.data.displayTitle
import t.M_2
import t.b_2
import t.n_2

/**
 * Three programme lists are kept apart. items supplies the row for each index, epgRows gives the
 * index compared with the focused index, and epgDisplayRows gives the previous row for the
 * day-header test. lookMs is the time that rows are classified against, while playheadAbs only
 * marks the row that archive playback sits in.
 */
internal class EpgRowContent(
    private val items: List<Programme>,
    private val epgRows: List<Programme>,
    private val lookMs: Long,
    private val vm: RenleNiaViewModel,
    private val playheadAbs: Long,
    private val channel: Channel,
    private val epgDisplayRows: List<Programme>,
    private val epgIndexDelegate: k0_2,
    private val epgFocusMsDelegate: l0_2,
    private val palette: TapPalette,
    private val epgChoiceMsDelegate: l0_2,
    private val epgChoiceIdxDelegate: k0_2,
    private val osdDelegate: n0_2,
    private val archiveHintDelegate: n0_2,
) : (d_2, Int, k_2, Int) -> Unit {
    /**
     * Builds the whole row in one pass. The dirty mask decides whether anything is emitted; then
     * the row state is computed once and reused by the background, the texts, the status line and
     * the choices panel.
     */
    override fun invoke(
        itemScope: d_2,
        index: Int,
        composer: k_2,
        changed: Int,
    ) {
        // The low bits of changed say what is already known about the two arguments. When bits 6
        // are clear, 4 or 2 is recorded from composer.H(itemScope); when bits 0x30 are clear, 32
        // or 16 is recorded from composer.h(index).
        var dirty = changed
        if ((dirty and 6) == 0) {
            dirty = dirty or (if (composer.H(itemScope)) 4 else 2)
        }
        if ((dirty and 0x30) == 0) {
            dirty = dirty or (if (composer.h(index)) 32 else 16)
        }
        // Masking with 147 keeps bits 1, 2, 16 and 128, and equality with 146 needs 2, 16 and 128
        // set and 1 clear. For example, changed = 128 with both checks false gives dirty =
        // 128|2|16 = 146, so the composer.s() branch runs when composer.q() is true. changed = 0
        // with the item check true gives 4|16 = 20, and 20 and 147 = 16, so the row is built.
        if ((dirty and 147) == 146 && composer.q()) {
            composer.s()
        } else {
            val item = items.get(index)
            composer.I(1500566902)
            // indexOf returns the first equal entry, or -1 when the programme is not in epgRows; a
            // -1 row can then only be focused through the focus-time match.
            val epgRowIndex = epgRows.indexOf(item)
            // The interval is half-open. With startMs 1000 and stopMs 2000, lookMs 1999 is in
            // progress, while lookMs 2000 is aired and no longer in progress. A row is never both.
            val inProgress = lookMs >= item.startMs && lookMs < item.stopMs
            val aired = lookMs >= item.stopMs
            // Only true while vm.archiveTs is set, and it uses playheadAbs rather than lookMs, so
            // the marked row can differ from the in-progress row.
            val isArchivePlayingRow =
                vm.archiveTs != null && playheadAbs >= item.startMs && playheadAbs < item.stopMs
            val canWatch = vm.canWatchFromStart(channel, item, lookMs)
            // Rows that are neither on air nor watchable from the start get no click handler
            // below. Future rows and past rows without an archive are therefore inert.
            val selectable = inProgress || canWatch
            // Either rule is enough: matching the stored focus index, or matching the stored focus
            // start time. Two rows that share a startMs can both show as focused.
            val isFocused =
                epgRowIndex == readEpgIndex(epgIndexDelegate) || item.startMs == readEpgFocusMs(
                    epgFocusMsDelegate,
                )
            val dayLabel = epgDayHeader(vm.epgShowMs(item.startMs))
            // For index 0, getOrNull(-1) yields null, so the first row's label differs from
            // prevDayLabel and it gets a header. The comparison expects items and epgDisplayRows
            // to share indexing.
            val prevDayLabel =
                epgDisplayRows.getOrNull(index - 1)?.let { epgDayHeader(vm.epgShowMs(it.startMs)) }
            // The same setup sequence repeats for every nested layout block below. It takes the
            // key hash and current locals, materialises the block's modifier, calls x(nodeFactory)
            // or y() depending on l(), sets the three g_2.a_2 properties, and calls s_2.j when l()
            // is true or the stored value differs from the hash.
            val columnMeasurePolicy =
                n_2.a(
                    b_2.c,
                    c_2.a_2.m,
                    composer,
                    0
                )
            val columnKeyHash = composer.C()
            val currentCompositeLocals = composer.w()
            val materialize = h_2.c(composer, i_2.a_2.a)
            val nodeFactory = g_2.a_2.b_4
            if (composer.r() == null) {
                T0_2.f()
            }
            composer.p()
            if (composer.l()) {
                composer.x(nodeFactory)
            } else {
                composer.y()
            }
            u_2.s(g_2.a_2.e, composer, columnMeasurePolicy)
            u_2.s(g_2.a_2.d_4, composer, currentCompositeLocals)
            val setCompositeKeyHash = g_2.a_2.f
            if (composer.l() || composer.f() != columnKeyHash) {
                androidx.media3.exoplayer.analytics.s_2.j(
                    columnKeyHash,
                    composer,
                    columnKeyHash,
                    setCompositeKeyHash
                )
            }
            u_2.s(g_2.a_2.c_4, composer, materialize)
            composer.I(-68275764)
            // Day header only when the day changes from the previous row
            if (dayLabel != prevDayLabel) {
                // The top padding is 2 for the first list entry and 12 for later headers, which
                // separates a new day from the previous row.
                l1_2.b(
                    dayLabel,
                    androidx.compose.foundation.layout.e_2.k(
                        i_2.a_2.a,
                        10f,
                        if (index == 0) 2f else 12f,
                        0.0f,
                        4f,
                        4
                    ),
                    palette.accent,
                    r2.b_2.s(13),
                    null,
                    A_2.k,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    199680,
                    0,
                    131024
                )
            }
            composer.A()
            val fullWidth = f_2.e(i_2.a_2.a, 1.0f)
            val clipped = O.k_2.a(fullWidth, v.f_2.a(10.0f))
            // The checks apply in order: focus wins, then the archive-playing row at 0.28f, then
            // the on-air row at 0.3f, otherwise x_2.f. For example, a focused row that is also on
            // air still gets the plain accent.
            val rowBackground = if (isFocused) palette.accent
                else if (isArchivePlayingRow) x_2.c(palette.accent, 0.28f)
                else if (inProgress) x_2.c(palette.accent, 0.3f)
                else x_2.f
            val rectangleShape = V_2.a
            val backgroundModifier = androidx.compose.foundation.b_2.b(clipped, rowBackground, rectangleShape)
            composer.I(-68239815)
            // EpgRowFocusChange takes no row inputs, so it is stored once when the slot holds
            // k_2.a_2.a and the same value is reused on every later pass.
            var focusHandler = composer.f()
            val empty = k_2.a_2.a
            if (focusHandler == empty) {
                focusHandler = EpgRowFocusChange
                composer.B(focusHandler)
            }
            composer.A()
            val focusModifier =
                androidx.compose.ui.focus.g_2.a(backgroundModifier, focusHandler as (Any?) -> Unit)
            composer.I(-68236484)
            val clickModifier =
                if (selectable) {
                    composer.I(-68235506)
                    // A new EpgRowClickAction is built only when the row index, item, lookMs, vm
                    // or channel changes, or when no action is stored yet. The delegates are not
                    // part of this check, so the stored action keeps the delegates it was built
                    // with.
                    val inputsChanged = composer.h(epgRowIndex) or composer.H(item) or composer.i(lookMs) or
                        composer.k(vm) or composer.H(channel)
                    var onClick = composer.f()
                    if (inputsChanged || onClick == empty) {
                        val clickAction = EpgRowClickAction(epgRowIndex, item, epgIndexDelegate, epgFocusMsDelegate, lookMs, vm, channel, epgChoiceMsDelegate, epgChoiceIdxDelegate, osdDelegate, archiveHintDelegate)
                        composer.B(clickAction)
                        onClick = clickAction
                    }
                    composer.A()
                    androidx.compose.foundation.r_2.c(
                        i_2.a_2.a,
                        false,
                        null,
                        onClick as () -> Unit,
                        7
                    )
                } else {
                    // Non-selectable rows still carry the background and focus modifiers, so they
                    // can take focus without reacting to clicks.
                    i_2.a_2.a
                }
            composer.A()
            // The padding of 10 sits inside the clipped background, so the highlight covers the
            // padding as well.
            val rowModifier = androidx.compose.foundation.layout.e_2.g(focusModifier.then(clickModifier), 10.0f)
            val rowMeasurePolicy =
                M_2.a(
                    b_2.a,
                    c_2.a_2.j,
                    composer,
                    0
                )
            val rowKeyHash = composer.C()
            val currentCompositeLocals2 = composer.w()
            val materialize2 = h_2.c(composer, rowModifier)
            if (composer.r() == null) {
                T0_2.f()
            }
            composer.p()
            if (composer.l()) {
                composer.x(nodeFactory)
            } else {
                composer.y()
            }
            u_2.s(g_2.a_2.e, composer, rowMeasurePolicy)
            u_2.s(g_2.a_2.d_4, composer, currentCompositeLocals2)
            if (composer.l() || composer.f() != rowKeyHash) {
                androidx.media3.exoplayer.analytics.s_2.j(
                    rowKeyHash,
                    composer,
                    rowKeyHash,
                    g_2.a_2.f
                )
            }
            u_2.s(g_2.a_2.c_4, composer, materialize2)
            // Two more blocks with plain modifiers nest inside the row. The innermost one holds
            // the time label and the title side by side.
            val columnMeasurePolicy2 =
                n_2.a(
                    b_2.c,
                    c_2.a_2.m,
                    composer,
                    0
                )
            val columnKeyHash2 = composer.C()
            val currentCompositeLocals3 = composer.w()
            val materialize3 = h_2.c(composer, i_2.a_2.a)
            if (composer.r() == null) {
                T0_2.f()
            }
            composer.p()
            if (composer.l()) {
                composer.x(nodeFactory)
            } else {
                composer.y()
            }
            u_2.s(g_2.a_2.e, composer, columnMeasurePolicy2)
            u_2.s(g_2.a_2.d_4, composer, currentCompositeLocals3)
            if (composer.l() || composer.f() != columnKeyHash2) {
                androidx.media3.exoplayer.analytics.s_2.j(
                    columnKeyHash2,
                    composer,
                    columnKeyHash2,
                    g_2.a_2.f
                )
            }
            u_2.s(g_2.a_2.c_4, composer, materialize3)
            val rowMeasurePolicy2 = M_2.a(b_2.a, c_2.a_2.j, composer, 0)
            val rowKeyHash2 = composer.C()
            val currentCompositeLocals4 = composer.w()
            val materialize4 =
                h_2.c(
                    composer,
                    i_2.a_2.a
                )
            if (composer.r() == null) {
                T0_2.f()
            }
            composer.p()
            if (composer.l()) {
                composer.x(nodeFactory)
            } else {
                composer.y()
            }
            u_2.s(g_2.a_2.e, composer, rowMeasurePolicy2)
            u_2.s(g_2.a_2.d_4, composer, currentCompositeLocals4)
            if (composer.l() || composer.f() != rowKeyHash2) {
                androidx.media3.exoplayer.analytics.s_2.j(
                    rowKeyHash2,
                    composer,
                    rowKeyHash2,
                    g_2.a_2.f
                )
            }
            u_2.s(g_2.a_2.c_4, composer, materialize4)
            // The start time goes through vm.epgShowMs before hhmm formats it, matching the
            // conversion used for the day labels. The two trailing spaces separate the time from
            // the title.
            val timeLabel =
                hhmm(
                    vm.epgShowMs(
                        item.startMs
                    )
                ) + "  "
            l1_2.b(
                timeLabel,
                null,
                if (isFocused) x_2.c else palette.accent,
                0L,
                null,
                A_2.k,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                196608,
                0,
                131034
            )
            // The translated no_programme text is passed to displayTitle for rows without a usable
            // title. Only past rows that are not selectable and not focused get the x_2.c(x_2.c,
            // 0.6f) colour.
            l1_2.b(
                displayTitle(item, vm.tr("no_programme")),
                null,
                if (isFocused || selectable || !aired) x_2.c else x_2.c(x_2.c, 0.6f),
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                2,
                false,
                2,
                0,
                null,
                null,
                composer,
                0,
                3120,
                120826
            )
            composer.G()
            // A focused row uses x_2.c(x_2.c, 0.9f) so the status text still contrasts with the
            // accent-filled background.
            val statusColor = if (isFocused) x_2.c(x_2.c, 0.9f) else palette.accent
            // Only the first matching case shows. Archive playback outranks on-air, and on-air
            // with a start-over option outranks plain on-air. A row that is both the
            // archive-playing row and in progress therefore shows the archive label.
            if (isArchivePlayingRow) {
                composer.I(-2113598351)
                l1_2.b(
                    vm.tr("playing") + " · " + vm.tr("archive"),
                    null,
                    statusColor,
                    r2.b_2.s(12),
                    null,
                    A_2.k,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    199680,
                    0,
                    131026
                )
                composer.A()
            } else if (inProgress && canWatch) {
                composer.I(-2113591617)
                l1_2.b(
                    vm.tr("on_air_now") + " · " + vm.tr("watch_from_start"),
                    null,
                    statusColor,
                    r2.b_2.s(12),
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    3072,
                    0,
                    131058
                )
                composer.A()
            } else if (inProgress) {
                composer.I(-2113585989)
                l1_2.b(
                    vm.tr("on_air_now"),
                    null,
                    statusColor,
                    r2.b_2.s(12),
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    3072,
                    0,
                    131058
                )
                composer.A()
            } else if (aired && canWatch) {
                composer.I(-2113580906)
                l1_2.b(
                    "▶ " + vm.tr("archive"),
                    null,
                    if (isFocused) x_2.c(x_2.c, 0.9f) else palette.muted,
                    r2.b_2.s(12),
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    3072,
                    0,
                    131058
                )
                composer.A()
            } else {
                // Future programmes and past ones without an archive show no status line, but the
                // branch still passes through composer.I and composer.A like the others.
                composer.I(-1096354401)
                composer.A()
            }
            composer.G()
            composer.G()
            composer.I(-68168429)
            // Inline "from start / live" choices under the chosen on-air row
            if (readEpgChoiceMs(epgChoiceMsDelegate) == item.startMs && inProgress) {
                // Both conditions are required: if the programme stops airing while the stored
                // choice time still equals its startMs, the panel is no longer drawn.
                val choicesModifier =
                    androidx.compose.foundation.layout.e_2.k(
                        f_2.e(
                            i_2.a_2.a,
                            1.0f
                        ),
                        18f,
                        6.0f,
                        0.0f,
                        4f,
                        4
                    )
                val choicesMeasurePolicy = n_2.a(b_2.h(6.0f), c_2.a_2.m, composer, 6)
                val choicesKeyHash = composer.C()
                val currentCompositeLocals5 = composer.w()
                val materialize5 =
                    h_2.c(
                        composer,
                        choicesModifier
                    )
                if (composer.r() == null) {
                    T0_2.f()
                }
                composer.p()
                if (composer.l()) {
                    composer.x(nodeFactory)
                } else {
                    composer.y()
                }
                u_2.s(
                    g_2.a_2.e,
                    composer,
                    choicesMeasurePolicy
                )
                u_2.s(g_2.a_2.d_4, composer, currentCompositeLocals5)
                if (composer.l() || composer.f() != choicesKeyHash) {
                    androidx.media3.exoplayer.analytics.s_2.j(
                        choicesKeyHash,
                        composer,
                        choicesKeyHash,
                        g_2.a_2.f
                    )
                }
                u_2.s(g_2.a_2.c_4, composer, materialize5)
                composer.I(400045499)
                // The list order fixes the index meaning: 0 is watch-from-start and 1 is
                // watch-live. EpgChoiceClickAction receives only that index, so reordering the
                // labels changes what each click does.
                val iterator = listOf(vm.tr("watch_from_start"), vm.tr("watch_live")).iterator()
                var choiceIndex = 0
                while (iterator.hasNext()) {
                    val label = iterator.next()
                    val nextChoiceIndex = choiceIndex + 1
                    // The selection is compared with the value read through readEpgChoiceIdx, so
                    // at most one of the two labels is selected.
                    val selected =
                        choiceIndex == readEpgChoiceIdx(epgChoiceIdxDelegate)
                    val choiceWidth =
                        f_2.e(
                            i_2.a_2.a,
                            1.0f
                        )
                    val choiceBackground =
                        androidx.compose.foundation.b_2.b(
                            O.k_2.a(choiceWidth, v.f_2.a(10.0f)),
                            if (selected) palette.accent else x_2.c(x_2.c, 0.1f),
                            V_2.a
                        )
                    // Only the selected choice gets a 2f border with the same 10f rounding as its
                    // background; the other choice keeps the plain modifier.
                    val choiceBorder =
                        if (selected) {
                            androidx.compose.foundation.h_2.a(
                                i_2.a_2.a,
                                2f,
                                x_2.c,
                                v.f_2.a(10.0f)
                            )
                        } else {
                            i_2.a_2.a
                        }
                    val choiceModifier = choiceBackground.then(choiceBorder)
                    composer.I(-2113534025)
                    var choiceFocusHandler = composer.f()
                    val emptyValue = k_2.a_2.a
                    if (choiceFocusHandler == emptyValue) {
                        choiceFocusHandler = EpgChoiceFocusChange
                        composer.B(choiceFocusHandler)
                    }
                    composer.A()
                    val choiceFocusModifier =
                        androidx.compose.ui.focus.g_2.a(
                            choiceModifier,
                            choiceFocusHandler as (Any?) -> Unit
                        )
                    composer.I(-2113531436)
                    // A new EpgChoiceClickAction is built when the choice index, vm, channel or
                    // item changes, or when nothing is stored yet. Because choiceIndex is part of
                    // the check, each loop pass keeps its own action.
                    val choiceInputsChanged =
                        composer.h(choiceIndex) or composer.k(vm) or composer.H(channel) or composer.H(item)
                    var onChoiceClick = composer.f()
                    if (choiceInputsChanged || onChoiceClick == emptyValue) {
                        val choiceAction =
                            EpgChoiceClickAction(choiceIndex, item, epgChoiceIdxDelegate, vm, channel, epgChoiceMsDelegate, osdDelegate)
                        composer.B(choiceAction)
                        onChoiceClick = choiceAction
                    }
                    composer.A()
                    // The click modifier wraps the focus and background modifiers, so the padding
                    // added in the Text call falls inside the clickable, highlighted area.
                    val choiceClickModifier = androidx.compose.foundation.r_2.c(choiceFocusModifier, false, null, onChoiceClick as () -> Unit, 7)
                    l1_2.b(
                        label,
                        androidx.compose.foundation.layout.e_2.h(
                            choiceClickModifier,
                            14f,
                            10.0f
                        ),
                        x_2.c,
                        0L,
                        null,
                        if (selected) A_2.k else A_2.i,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        384,
                        0,
                        131032
                    )
                    // The index advances after the label is drawn, so the first label is 0 and the
                    // second is 1, matching readEpgChoiceIdx.
                    choiceIndex = nextChoiceIndex
                }
                composer.A()
                composer.G()
            }
            composer.A()
            composer.G()
            composer.A()
        }
    }
}
