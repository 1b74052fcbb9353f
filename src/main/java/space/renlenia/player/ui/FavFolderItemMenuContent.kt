/*
 * Draws the context menu for one favourite folder: a full-size dimmed layer, and over it a
 * bordered, rounded card with three rows for move, rename and delete. Each row's action calls the
 * view model with this folder's id and then onDismiss, so any choice also closes the menu. The two
 * layout nodes are opened and closed in nested order. Each click lambda is read from composer.f()
 * and rebuilt only when composer.k/composer.H report a changed model, id or onDismiss, or when the
 * slot equals k_2.a_2.a. The caller's firstFocus is given to the first row.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.b_2
import androidx.compose.foundation.layout.f_2
import androidx.compose.foundation.r_2
import androidx.compose.runtime.T0_2
import androidx.compose.runtime.k_2
import androidx.compose.runtime.u_2
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.c_2
import space.renlenia.player.FavFolderUi
import space.renlenia.player.RenleNiaViewModel

/**
 * Holds everything the menu needs. tv switches off tap-to-dismiss on the dimmed layer, and id is
 * the folder that all three actions act on.
 */
internal class FavFolderItemMenuContent(
    private val tv: Boolean,
    private val onDismiss: () -> Unit,
    private val palette: TapPalette,
    private val model: RenleNiaViewModel,
    private val id: String,
    private val firstFocus: FocusRequester,
) : (k_2, Int) -> Unit {
    /**
     * The whole body runs unless the low two bits of changed equal 2 and composer.q() returns
     * true. In that case only composer.s() is called. For example, changed = 6 gives 6 and 3 = 2,
     * so the body is skipped if q() is true, while changed = 1 always runs the body.
     */
    override fun invoke(composer: k_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.q()) {
            val modifiers = androidx.compose.ui.i_2.a_2.a
            val fillMax = f_2.c
            val boxMeasurePolicy = t.g_2.e(androidx.compose.ui.c_2.a_2.e, false)
            val compKeyHash = composer.C()
            val localMap = composer.w()
            val bodyMaterialized = androidx.compose.ui.h_2.c(composer, fillMax)
            val factory = g0.g_2.a_2.b_4
            // When composer.r() is null, T0_2.f() is called before the node is opened; the same
            // check guards the card node below.
            if (composer.r() == null) {
                T0_2.f()
            }
            composer.p()
            // composer.l() chooses between creating the node with factory through x and calling y.
            // This choice is repeated for the card.
            if (composer.l()) {
                composer.x(factory)
            } else {
                composer.y()
            }
            val setMeasurePolicy = g0.g_2.a_2.e
            u_2.s(setMeasurePolicy, composer, boxMeasurePolicy)
            val setLocalMap = g0.g_2.a_2.d_4
            u_2.s(setLocalMap, composer, localMap)
            val setKeyHash = g0.g_2.a_2.f
            // The key hash is written only on the l() path or when the value from composer.f()
            // differs from compKeyHash, which avoids rewriting an unchanged value.
            if (composer.l() || composer.f() != compKeyHash) {
                androidx.media3.exoplayer.analytics.s_2.j(compKeyHash, composer, compKeyHash, setKeyHash)
            }
            val setModifier = g0.g_2.a_2.c_4
            u_2.s(setModifier, composer, bodyMaterialized)

            // Dimmed scrim behind the menu; it never takes focus itself.
            val rectangle = R.V_2.a
            val scrim = b_2.b(fillMax, R.U_2.c(2566914048L), rectangle)
            // Every composer.I(...) here is matched by a composer.A() before the next group opens.
            // Removing one of them would unbalance the nesting.
            composer.I(-7726641)
            var focusProps = composer.f()
            val empty = k_2.a_2.a
            if (focusProps == empty) {
                focusProps = { props: c_2 -> props.e(false) }
                composer.B(focusProps)
            }
            @Suppress("UNCHECKED_CAST")
            val noFocus = focusProps as (c_2) -> Unit
            composer.A()
            val scrimFocus = androidx.compose.ui.focus.g_2.a(scrim, noFocus)
            composer.I(-7721932)
            // On touch devices tapping the scrim closes the menu.
            val scrimClick = if (!tv) {
                composer.I(-7721078)
                val dismissChanged = composer.H(onDismiss)
                var onClick = composer.f()
                if (dismissChanged || onClick == empty) {
                    onClick = { onDismiss() }
                    composer.B(onClick)
                }
                @Suppress("UNCHECKED_CAST")
                val dismiss = onClick as () -> Unit
                composer.A()
                r_2.c(modifiers, false, null, dismiss, 7)
            } else {
                modifiers
            }
            composer.A()
            // On TV, scrimClick is the bare modifiers, so the layer only gets the no-focus
            // modifier and cannot be dismissed by clicking.
            t.g_2.a(scrimFocus.then(scrimClick), composer, 0)

            // Menu card.
            val handleBar = androidx.compose.foundation.layout.e_2.i(modifiers, 28f, 0.0f, 2)
            val cornerRadius = 16f
            // The card clips handleBar to a 16-radius rounded shape and fills it with the palette
            // card colour. It then adds a 1-wide border in the line colour with the same radius
            // and applies f_2.e with 1.0f.
            val cardModifier = f_2.e(
                androidx.compose.foundation.h_2.a(
                    b_2.b(O.k_2.a(handleBar, v.f_2.a(cornerRadius)), palette.getCard_0d7_KjU(), rectangle),
                    1f,
                    palette.getLine_0d7_KjU(),
                    v.f_2.a(cornerRadius),
                ),
                1.0f,
            )
            val menuMeasurePolicy = t.n_2.a(t.b_2.c, androidx.compose.ui.c_2.a_2.m, composer, 0)
            val menuKeyHash = composer.C()
            val menuLocalMap = composer.w()
            val menuMaterialized = androidx.compose.ui.h_2.c(composer, cardModifier)
            if (composer.r() == null) {
                T0_2.f()
            }
            composer.p()
            if (composer.l()) {
                composer.x(factory)
            } else {
                composer.y()
            }
            u_2.s(setMeasurePolicy, composer, menuMeasurePolicy)
            u_2.s(setLocalMap, composer, menuLocalMap)
            if (composer.l() || composer.f() != menuKeyHash) {
                androidx.media3.exoplayer.analytics.s_2.j(menuKeyHash, composer, menuKeyHash, setKeyHash)
            }
            u_2.s(setModifier, composer, menuMaterialized)

            val moveLabel = model.tr("move_item")
            composer.I(1141259530)
            // Kotlin's infix or is not short-circuit, so all three change checks run on every
            // pass. The rename and delete rows repeat this.
            val moveChanged = composer.k(model) or composer.H(id) or composer.H(onDismiss)
            var onMove = composer.f()
            if (moveChanged || onMove == empty) {
                onMove = {
                    model.startReorderFavFolder(id)
                    onDismiss()
                }
                composer.B(onMove)
            }
            @Suppress("UNCHECKED_CAST")
            val moveAction = onMove as () -> Unit
            composer.A()
            // Only this row gets firstFocus. The other two pass null in that position.
            ChannelSheetRow(moveLabel, palette, moveAction, false, null, firstFocus, composer, 196608, 24)

            val renameLabel = model.tr("rename_fav_folder")
            composer.I(1141269181)
            val renameChanged = composer.k(model) or composer.H(id) or composer.H(onDismiss)
            var onRename = composer.f()
            if (renameChanged || onRename == empty) {
                onRename = {
                    model.setFavFolderUi(FavFolderUi.Rename(id))
                    onDismiss()
                }
                composer.B(onRename)
            }
            @Suppress("UNCHECKED_CAST")
            val renameAction = onRename as () -> Unit
            composer.A()
            ChannelSheetRow(renameLabel, palette, renameAction, false, null, null, composer, 0, 56)

            val deleteLabel = model.tr("delete_fav_folder")
            composer.I(1141277021)
            val deleteChanged = composer.k(model) or composer.H(id) or composer.H(onDismiss)
            var onDelete = composer.f()
            if (deleteChanged || onDelete == empty) {
                onDelete = {
                    model.setFavFolderUi(FavFolderUi.Delete(id))
                    onDismiss()
                }
                composer.B(onDelete)
            }
            @Suppress("UNCHECKED_CAST")
            val deleteAction = onDelete as () -> Unit
            composer.A()
            // The delete row differs from the rename row only by passing true as the fourth
            // argument, along with its own flag values.
            ChannelSheetRow(deleteLabel, palette, deleteAction, true, null, null, composer, 3072, 48)
            // The two G() calls close the card node and then the outer node, matching the two
            // composer.p() openings above.
            composer.G()
            composer.G()
        } else {
            composer.s()
        }
    }
}
