package space.renlenia.player.ui

import androidx.compose.foundation.b_2
import androidx.compose.foundation.layout.f_2
import androidx.compose.foundation.r_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.T0_2
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

/** Content of the channel action sheet: a scrim over the screen and a card listing either the
 *  channel's actions or, on the move page, where the channel can be moved to. */
internal class ChannelActionSheet4(
    private val tv: Boolean,
    private val movePage: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val pal: TapPalette,
    private val moveIn: (() -> Unit)?,
    private val vm: RenleNiaViewModel,
    private val firstFocus: FocusRequester,
    private val moveFolder: (() -> Unit)?,
    private val onRemoveFromFolder: (() -> Unit)?,
    private val ch: Channel,
    private val onMark: () -> Unit,
    private val onWatch: () -> Unit,
    private val onGuide: () -> Unit,
    private val onExternal: () -> Unit,
    private val onFav: () -> Unit,
    private val canMove: Boolean,
    private val onBlock: () -> Unit,
    private val onRename: () -> Unit,
) : Function2<Composer, Int, Unit> {
    companion object {
        internal fun disableFocusProperty(focusProperties: FocusProperties) {
            focusProperties.e(false)
        }

        internal fun disableFocusOnRow(focusProperties: FocusProperties) {
            focusProperties.e(false)
        }

        /** Leaves the move page if it is open, otherwise closes the sheet. */
        internal fun handleMoveDismiss(onDismiss: () -> Unit, movePage: MutableState<Boolean>) {
            // Scrim tap on the move page returns to the action list; only a tap on the action list
            // closes the sheet.
            if (`ChannelActionSheet$lambda$618`(movePage)) {
                `ChannelActionSheet$lambda$619`(movePage, false)
            } else {
                onDismiss.invoke()
            }
        }

        /** Opens the move page when both targets exist, otherwise runs the only one available. */
        internal fun handleMoveChoice(
            moveIn: (() -> Unit)?,
            moveFolder: (() -> Unit)?,
            movePage: MutableState<Boolean>
        ) {
            if (moveIn != null && moveFolder != null) {
                `ChannelActionSheet$lambda$619`(movePage, true)
            } else if (moveIn != null) {
                moveIn.invoke()
            } else {
                // Reached only when moveIn is null. If moveFolder is null too, nothing runs and
                // the move page stays closed.
                moveFolder?.invoke()
            }
        }

        internal fun disableFocusOnBackButton(focusProperties: FocusProperties) {
            focusProperties.e(false)
        }

        /**
         * Same rule as handleMoveDismiss, used by the title's back button: on the move page it
         * steps back to the action list instead of closing.
         */
        internal fun handleMoveBack(onDismiss: () -> Unit, movePage: MutableState<Boolean>) {
            if (`ChannelActionSheet$lambda$618`(movePage)) {
                `ChannelActionSheet$lambda$619`(movePage, false)
            } else {
                onDismiss.invoke()
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, i: Int) {
        // The body runs unless the low two bits of i equal 2 and composer.q() returns true; in
        // that case only composer.s() is called.
        if ((i and 3) != 2 || !composer.q()) {
            val modifier = androidx.compose.ui.i_2.a_2.a
            val fillMaxSize = f_2.c
            val center = androidx.compose.ui.c_2.a_2.e
            // Full-screen box holding the scrim and the card
            val boxPolicy = t.g_2.e(center, false)
            val boxKeyHash = composer.C()
            val boxLocals = composer.w()
            val boxModifier = androidx.compose.ui.h_2.c(composer, fillMaxSize)
            val nodeFactory = g0.g_2.a_2.b_4
            if (composer.r() == null) {
                T0_2.f()
                throw NullPointerException()
            }
            composer.p()
            if (composer.l()) {
                composer.x(nodeFactory)
            } else {
                composer.y()
            }
            val setMeasurePolicy = g0.g_2.a_2.e
            androidx.compose.runtime.u_2.s(setMeasurePolicy, composer, boxPolicy)
            val setLocals = g0.g_2.a_2.d_4
            androidx.compose.runtime.u_2.s(setLocals, composer, boxLocals)
            val setKeyHash = g0.g_2.a_2.f
            if (composer.l() || composer.f() != boxKeyHash) {
                androidx.media3.exoplayer.analytics.s_2.j(boxKeyHash, composer, boxKeyHash, setKeyHash)
            }
            val setModifier = g0.g_2.a_2.c_4
            androidx.compose.runtime.u_2.s(setModifier, composer, boxModifier)
            val scrimColor = R.U_2.c(2566914048L)
            val rectangle = R.V_2.a
            val scrim = b_2.b(fillMaxSize, scrimColor, rectangle)
            composer.I(607587414)
            // This focus lambda captures nothing, so it is stored once and reused on every pass.
            var scrimFocus = composer.f()
            val empty = Composer.a_2.a
            if (scrimFocus == empty) {
                scrimFocus = { focusProperties: FocusProperties -> disableFocusProperty(focusProperties) }
                composer.B(scrimFocus)
            }
            val scrimFocusProperties = scrimFocus as (FocusProperties) -> Unit
            composer.A()
            val focusedScrim = androidx.compose.ui.focus.g_2.a(scrim, scrimFocusProperties)
            composer.I(607592203)
            // On touch devices a tap on the scrim goes back or dismisses
            val scrimClick = if (!tv) {
                composer.I(607593057)
                // The click lambda captures movePage and onDismiss, so it is rebuilt when either
                // changes; a cached copy would otherwise call a stale callback.
                val dismissChanged = composer.H(movePage) or composer.H(onDismiss)
                var dismissCached = composer.f()
                if (dismissChanged || dismissCached == empty) {
                    dismissCached = { handleMoveDismiss(onDismiss, movePage) }
                    composer.B(dismissCached)
                }
                val onScrimClick = dismissCached as () -> Unit
                composer.A()
                // On TV the plain modifier is used, so the scrim takes no clicks there.
                r_2.c(modifier, false, null, onScrimClick, 7)
            } else {
                modifier
            }
            composer.A()
            t.g_2.a(focusedScrim.then(scrimClick), composer, 0)
            // Card column
            val cardPadding = androidx.compose.foundation.layout.e_2.i(modifier, 28f, 0.0f, 2)
            val corner = 18f
            val card = b_2.b(O.k_2.a(cardPadding, v.f_2.a(corner)), pal.card, rectangle)
            val lineWidth = 1f
            val cardModifier = f_2.e(androidx.compose.foundation.h_2.a(card, lineWidth, pal.line, v.f_2.a(corner)), 1.0f)
            val columnPolicy = t.n_2.a(t.b_2.c, androidx.compose.ui.c_2.a_2.m, composer, 0)
            val columnKeyHash = composer.C()
            val columnLocals = composer.w()
            val columnModifier = androidx.compose.ui.h_2.c(composer, cardModifier)
            if (composer.r() == null) {
                T0_2.f()
                throw NullPointerException()
            }
            composer.p()
            if (composer.l()) {
                composer.x(nodeFactory)
            } else {
                composer.y()
            }
            androidx.compose.runtime.u_2.s(setMeasurePolicy, composer, columnPolicy)
            androidx.compose.runtime.u_2.s(setLocals, composer, columnLocals)
            if (composer.l() || composer.f() != columnKeyHash) {
                androidx.media3.exoplayer.analytics.s_2.j(columnKeyHash, composer, columnKeyHash, setKeyHash)
            }
            androidx.compose.runtime.u_2.s(setModifier, composer, columnModifier)
            // Title row with the back button
            val titleWidth = f_2.e(modifier, 1.0f)
            val rowPadding = 8f
            val titlePadding = androidx.compose.foundation.layout.e_2.j(titleWidth, rowPadding, rowPadding, 16f, rowPadding)
            composer.I(-581042379)
            // Captures nothing, so it is created once and kept.
            var rowFocus = composer.f()
            if (rowFocus == empty) {
                rowFocus = { focusProperties: FocusProperties -> disableFocusOnRow(focusProperties) }
                composer.B(rowFocus)
            }
            val rowFocusProperties = rowFocus as (FocusProperties) -> Unit
            composer.A()
            val titleModifier = androidx.compose.ui.focus.g_2.a(titlePadding, rowFocusProperties)
            val centerVertically = androidx.compose.ui.c_2.a_2.k
            val rowPolicy = t.M_2.a(t.b_2.a, centerVertically, composer, 48)
            val rowKeyHash = composer.C()
            val rowLocals = composer.w()
            val rowModifier = androidx.compose.ui.h_2.c(composer, titleModifier)
            if (composer.r() == null) {
                T0_2.f()
                throw NullPointerException()
            }
            composer.p()
            if (composer.l()) {
                composer.x(nodeFactory)
            } else {
                composer.y()
            }
            androidx.compose.runtime.u_2.s(setMeasurePolicy, composer, rowPolicy)
            androidx.compose.runtime.u_2.s(setLocals, composer, rowLocals)
            if (composer.l() || composer.f() != rowKeyHash) {
                androidx.media3.exoplayer.analytics.s_2.j(rowKeyHash, composer, rowKeyHash, setKeyHash)
            }
            androidx.compose.runtime.u_2.s(setModifier, composer, rowModifier)
            val rowScope = t.Q_2.a
            composer.I(1336089831)
            // Rebuilt when movePage or onDismiss changes, for the same reason as the scrim click.
            val backChanged = composer.H(movePage) or composer.H(onDismiss)
            var backCached = composer.f()
            if (backChanged || backCached == empty) {
                backCached = { handleMoveBack(onDismiss, movePage) }
                composer.B(backCached)
            }
            val onBack = backCached as () -> Unit
            composer.A()
            composer.I(1336095028)
            var backFocus = composer.f()
            if (backFocus == empty) {
                backFocus = { focusProperties: FocusProperties -> disableFocusOnBackButton(focusProperties) }
                composer.B(backFocus)
            }
            val backFocusProperties = backFocus as (FocusProperties) -> Unit
            composer.A()
            androidx.compose.material3.M_2.a(onBack, androidx.compose.ui.focus.g_2.a(modifier, backFocusProperties), false, null, null, J.b_2.b(648253073, `ScreensKt$ChannelActionSheet$4$1$3$2$3`(vm, pal), composer), composer, 196608, 28)
            // The move page shows a fixed prompt; the action list shows the channel's own title.
            val title = if (`ChannelActionSheet$lambda$618`(movePage)) vm.tr("move_where") else vm.channelTitle(ch)
            val textColor = pal.text
            val titleWeight = androidx.compose.ui.text.font.A_2.k
            androidx.compose.material3.l1_2.b(title, rowScope.b(true), textColor, 0L, null, titleWeight, null, 0L, null, null, 0L, 2, false, 1, 0, null, null, composer, 196608, 3120, 120792)
            composer.G()
            t.g_2.a(b_2.b(f_2.g(f_2.e(modifier, 1.0f), lineWidth), pal.line, rectangle), composer, 0)
            if (`ChannelActionSheet$lambda$618`(movePage)) {
                composer.I(-831482354)
                composer.I(-581011520)
                // firstFocus goes to the first move row present. If only the remove row is shown,
                // no row on this page gets it.
                if (moveIn != null) {
                    ChannelSheetRow(vm.tr("move_in_category"), pal, moveIn, false, vm.tr("move_in_category_sub"), firstFocus, composer, 196608, 8)
                }
                composer.A()
                composer.I(-581000675)
                if (moveFolder != null) {
                    // The fourth argument is true only on the last row of a page. Here that holds
                    // when no remove row follows.
                    ChannelSheetRow(vm.tr("move_to_folder"), pal, moveFolder, onRemoveFromFolder == null, vm.tr("move_to_folder_sub"), if (moveIn == null) firstFocus else null, composer, 0, 0)
                }
                composer.A()
                if (onRemoveFromFolder != null) {
                    ChannelSheetRow(vm.tr("remove_from_this_folder"), pal, onRemoveFromFolder, true, null, null, composer, 3072, 48)
                }
                composer.A()
            } else {
                composer.I(-830390782)
                // firstFocus sits on the first row of the action list. The label flips with the
                // channel's current mark state.
                ChannelSheetRow(vm.tr(if (vm.isMarked(ch.url)) "unmark_ch" else "mark_ch"), pal, onMark, false, vm.tr("mark_ch_sub"), firstFocus, composer, 196608, 8)
                ChannelSheetRow(vm.tr("watch"), pal, onWatch, false, null, null, composer, 0, 56)
                ChannelSheetRow(vm.tr("programme"), pal, onGuide, false, null, null, composer, 0, 56)
                ChannelSheetRow(vm.tr("ext_player"), pal, onExternal, false, null, null, composer, 0, 56)
                // The label reflects whether the channel is already a favourite.
                ChannelSheetRow(vm.tr(if (vm.isFav(ch.url)) "remove_fav" else "add_fav"), pal, onFav, false, null, null, composer, 0, 56)
                composer.I(-580959068)
                // The move row appears only when canMove is set. Its action follows
                // handleMoveChoice: open the move page or run the single target.
                if (canMove) {
                    val moveLabel = vm.tr("move_item")
                    composer.I(-580956731)
                    // Rebuilt whenever moveIn, moveFolder or movePage changes, so the choice
                    // always sees current targets.
                    val moveChanged = composer.H(moveIn) or composer.H(moveFolder) or composer.H(movePage)
                    var moveCached = composer.f()
                    if (moveChanged || moveCached == empty) {
                        moveCached = { handleMoveChoice(moveIn, moveFolder, movePage) }
                        composer.B(moveCached)
                    }
                    val onMove = moveCached as () -> Unit
                    composer.A()
                    ChannelSheetRow(moveLabel, pal, onMove, false, null, null, composer, 0, 56)
                }
                composer.A()
                composer.I(-580944397)
                if (onRemoveFromFolder != null) {
                    // False here because the rename row still follows below.
                    ChannelSheetRow(vm.tr("remove_from_this_folder"), pal, onRemoveFromFolder, false, null, null, composer, 0, 56)
                }
                composer.A()
                // The hint about enabling parental control shows only while it is off and the
                // channel is not yet blocked.
                ChannelSheetRow(
                    vm.tr(if (vm.isChannelBlocked(ch.url)) "unblock_channel" else "block_channel"), pal, onBlock, false,
                    if (!vm.parentalOn && !vm.isChannelBlocked(ch.url)) vm.tr("parental_enable_ask_sub") else null,
                    null, composer, 0, 40
                )
                // Rename is always last on the action list, so it takes true.
                ChannelSheetRow(vm.tr("rename_channel"), pal, onRename, true, null, null, composer, 3072, 48)
                composer.A()
            }
            composer.G()
            composer.G()
            return
        }
        composer.s()
    }
}
