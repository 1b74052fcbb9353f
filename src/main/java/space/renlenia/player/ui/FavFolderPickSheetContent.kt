package space.renlenia.player.ui

import androidx.compose.foundation.b_2
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.f_2
import androidx.compose.foundation.r_2
import androidx.compose.runtime.T0_2
import androidx.compose.runtime.k_2
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.c_2

import space.renlenia.player.FavFolderUi
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.FavFolder

/**
 * Content of the favourite-folder picker sheet: a dimmed backdrop with a card that holds
 * a header row, a "create folder" row (or a limit notice) and one row per folder.
 */
internal class FavFolderPickSheetContent(
    private val tv: Boolean,
    private val onDismiss: () -> Unit,
    private val pal: TapPalette,
    private val title: String,
    private val vm: RenleNiaViewModel,
    private val folders: List<FavFolder>,
    private val url: String,
    private val multiToggle: Boolean,
    private val fromFolderId: String?,
    private val firstFocus: FocusRequester?,
) : Function2<k_2, Int, Unit> {

    private companion object {
        @JvmStatic private fun disableFocus(focusProperties: c_2) {
            focusProperties.e(false)
        }

        @JvmStatic private fun disableHeaderFocus(focusProperties: c_2) {
            focusProperties.e(false)
        }

        @JvmStatic private fun disableBackFocus(focusProperties: c_2) {
            focusProperties.e(false)
        }

        /**
         * Builds the create-folder state for url. In multi-toggle mode the source folder id is
         * always dropped (null). Otherwise s1 is carried into FavFolderUi.Create.
         */
        @JvmStatic private fun createFolderAction(
            model: RenleNiaViewModel,
            s: String,
            z: Boolean,
            s1: String?,
        ) {
            model.setFavFolderUi(if (z) FavFolderUi.Create(s, null) else FavFolderUi.Create(s, s1))
        }

        @JvmStatic private fun runCallback(callback: () -> Unit) {
            callback.invoke()
        }

        /**
         * Row tap handler. With isMultiToggle it only ever adds url to the folder and never
         * removes it, so tapping a row already marked as holding url just dismisses. Without it
         * the channel is moved from fromId, which may be null, to folder. Both paths call dismiss
         * once, after the model call.
         */
        @JvmStatic private fun moveOrToggleFavFolder(
            isMultiToggle: Boolean,
            inFavFolder: Boolean,
            model: RenleNiaViewModel,
            url: String,
            folder: FavFolder,
            dismiss: () -> Unit,
            fromId: String?,
        ) {
            if (isMultiToggle) {
                if (!inFavFolder) model.setInFavFolder(url, folder.id, true)
                dismiss.invoke()
            } else {
                model.moveChannelToFavFolder(url, folder.id, fromId)
                dismiss.invoke()
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: k_2, changed: Int) {
        // When bits 0..1 of changed equal 2 and composer.q() returns true, none of the body below
        // runs and only composer.s() is called.
        if (changed and 0x3 == 0x2 && composer.q()) {
            composer.s()
        } else {
            val modifier = androidx.compose.ui.i_2.a_2.a
            val fillMaxSize = f_2.c
            val center = androidx.compose.ui.c_2.a_2.e

            // Outer box filling the screen
            val boxPolicy = t.g_2.e(center, false)
            val boxKey = composer.C()
            val boxLocals = composer.w()
            val boxModifier = androidx.compose.ui.h_2.c(composer, fillMaxSize)
            val nodeFactory = g0.g_2.a_2.b_4
            if (composer.r() == null) {
                T0_2.f()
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
            val setCompositeKey = g0.g_2.a_2.f
            if (composer.l() || composer.f() != boxKey) {
                androidx.media3.exoplayer.analytics.s_2.j(boxKey, composer, boxKey, setCompositeKey)
            }
            val setModifier = g0.g_2.a_2.c_4
            androidx.compose.runtime.u_2.s(setModifier, composer, boxModifier)

            // Dimmed backdrop; outside TV mode a click on it dismisses the sheet
            val scrimColor = R.U_2.c(2566914048L)
            val rectangle = R.V_2.a
            val scrimModifier = b_2.b(fillMaxSize, scrimColor, rectangle)
            composer.I(879854213)
            // This lambda captures nothing. It is built only when composer.f() returns the empty
            // marker and is never rebuilt for an input change.
            var backdropFocus = composer.f()
            val empty = androidx.compose.runtime.k_2.a_2.a
            if (backdropFocus == empty) {
                backdropFocus = { properties: c_2 -> disableFocus(properties) }
                composer.B(backdropFocus)
            }
            composer.A()
            val backdropModifier = androidx.compose.ui.focus.g_2.a(scrimModifier, backdropFocus as (c_2) -> Unit)
            composer.I(879855754)
            val dismissModifier: androidx.compose.ui.i_2
            // In TV mode the backdrop gets no click handler. The sheet is then left through
            // onDismiss on the back button or through a folder row.
            if (!tv) {
                composer.I(879856608)
                // onDismiss is the only captured value. The cached lambda is replaced only when it
                // changes or the slot holds the empty marker.
                val dismissChanged = composer.H(onDismiss)
                var dismissAction = composer.f()
                if (dismissChanged || dismissAction == empty) {
                    dismissAction = { runCallback(onDismiss) }
                    composer.B(dismissAction)
                }
                composer.A()
                dismissModifier = r_2.c(modifier, false, null, dismissAction as () -> Unit, 7)
            } else {
                dismissModifier = modifier
            }
            composer.A()
            t.g_2.a(backdropModifier.then(dismissModifier), composer, 0)

            // Sheet card
            val sheetPadded = androidx.compose.foundation.layout.e_2.i(modifier, 28f, 0.0f, 2)
            // The same corner value feeds both shape arguments of the card and its border, so the
            // outlines match. Change it in one place only.
            val corner = 18f
            val cardModifier = b_2.b(O.k_2.a(sheetPadded, v.f_2.a(corner)), pal.card, rectangle)
            val border = 1f
            val sheetModifier = f_2.i(
                f_2.e(androidx.compose.foundation.h_2.a(cardModifier, border, pal.line, v.f_2.a(corner)), 1.0f),
                0.0f, 520f, 1
            )
            val top = t.b_2.c
            val start = androidx.compose.ui.c_2.a_2.m
            val sheetPolicy = t.n_2.a(top, start, composer, 0)
            val sheetKey = composer.C()
            val sheetLocals = composer.w()
            val sheetMaterialized = androidx.compose.ui.h_2.c(composer, sheetModifier)
            if (composer.r() == null) {
                T0_2.f()
            }
            composer.p()
            if (composer.l()) {
                composer.x(nodeFactory)
            } else {
                composer.y()
            }
            androidx.compose.runtime.u_2.s(setMeasurePolicy, composer, sheetPolicy)
            androidx.compose.runtime.u_2.s(setLocals, composer, sheetLocals)
            if (composer.l() || composer.f() != sheetKey) {
                androidx.media3.exoplayer.analytics.s_2.j(sheetKey, composer, sheetKey, setCompositeKey)
            }
            androidx.compose.runtime.u_2.s(setModifier, composer, sheetMaterialized)

            // Header row with back button and title
            val headerWidth = f_2.e(modifier, 1.0f)
            val small = 8f
            val medium = 16f
            val headerPadded = androidx.compose.foundation.layout.e_2.j(headerWidth, small, small, medium, small)
            composer.I(-1860031996)
            var headerFocus = composer.f()
            if (headerFocus == empty) {
                headerFocus = { properties: c_2 -> disableHeaderFocus(properties) }
                composer.B(headerFocus)
            }
            composer.A()
            val headerModifier = androidx.compose.ui.focus.g_2.a(headerPadded, headerFocus as (c_2) -> Unit)
            val centerVertically = androidx.compose.ui.c_2.a_2.k
            val rowPolicy = t.M_2.a(t.b_2.a, centerVertically, composer, 48)
            val rowKey = composer.C()
            val rowLocals = composer.w()
            val rowMaterialized = androidx.compose.ui.h_2.c(composer, headerModifier)
            if (composer.r() == null) {
                T0_2.f()
            }
            composer.p()
            if (composer.l()) {
                composer.x(nodeFactory)
            } else {
                composer.y()
            }
            androidx.compose.runtime.u_2.s(setMeasurePolicy, composer, rowPolicy)
            androidx.compose.runtime.u_2.s(setLocals, composer, rowLocals)
            if (composer.l() || composer.f() != rowKey) {
                androidx.media3.exoplayer.analytics.s_2.j(rowKey, composer, rowKey, setCompositeKey)
            }
            androidx.compose.runtime.u_2.s(setModifier, composer, rowMaterialized)
            val rowScope = t.Q_2.a
            composer.I(-1428499741)
            var backFocus = composer.f()
            if (backFocus == empty) {
                backFocus = { properties: c_2 -> disableBackFocus(properties) }
                composer.B(backFocus)
            }
            composer.A()
            androidx.compose.material3.M_2.a(
                onDismiss, androidx.compose.ui.focus.g_2.a(modifier, backFocus as (c_2) -> Unit), false, null, null,
                J.b_2.b(700397034, `ScreensKt$FavFolderPickSheet$3$1$3$2$2`(vm, pal), composer), composer, 196608, 28
            )
            androidx.compose.material3.l1_2.b(
                title, rowScope.b(true), pal.text, 0L, null, androidx.compose.ui.text.font.A_2.k, null, 0L, null,
                null, 0L, 2, false, 1, 0, null, null, composer, 196608, 3120, 120792
            )
            composer.G()

            // Divider under the header
            t.g_2.a(b_2.b(f_2.g(f_2.e(modifier, 1.0f), border), pal.line, rectangle), composer, 0)

            // Scrollable list of rows taking the remaining height
            require(1.0f > 0.0) { "invalid weight 1.0; must be greater than zero" }
            // Weight 1 with fill false gives the list at most the height left after the header and
            // divider. The weight is bounded by Float.MAX_VALUE.
            val listModifier = androidx.compose.foundation.U_2.e(
                LayoutWeightElement(F2.f_2.U(1.0f, Float.MAX_VALUE), false),
                androidx.compose.foundation.U_2.d(composer)
            )
            val listPolicy = t.n_2.a(top, start, composer, 0)
            val listKey = composer.C()
            val listLocals = composer.w()
            val listMaterialized = androidx.compose.ui.h_2.c(composer, listModifier)
            if (composer.r() == null) {
                T0_2.f()
            }
            composer.p()
            if (composer.l()) {
                composer.x(nodeFactory)
            } else {
                composer.y()
            }
            androidx.compose.runtime.u_2.s(setMeasurePolicy, composer, listPolicy)
            androidx.compose.runtime.u_2.s(setLocals, composer, listLocals)
            if (composer.l() || composer.f() != listKey) {
                androidx.media3.exoplayer.analytics.s_2.j(listKey, composer, listKey, setCompositeKey)
            }
            androidx.compose.runtime.u_2.s(setModifier, composer, listMaterialized)

            // Below 30 folders a "create" row is offered, otherwise a limit notice
            if (folders.size < 30) {
                composer.I(-1333004267)
                val createLabel = "+ " + vm.tr("create_fav_folder")
                composer.I(-1428468383)
                // Every value the lambda captures is checked here. A capture left out of the check
                // would keep an older lambda bound to stale values.
                val createChanged = composer.k(vm) or composer.H(url) or composer.c(multiToggle) or
                    composer.H(fromFolderId)
                var createAction = composer.f()
                if (createChanged || createAction == empty) {
                    createAction = { createFolderAction(vm, url, multiToggle, fromFolderId) }
                    composer.B(createAction)
                }
                composer.A()
                ChannelSheetRow(createLabel, pal, createAction as () -> Unit, false, null, firstFocus, composer, 196608, 24)
                composer.A()
            } else {
                composer.I(-1332467595)
                val limitLabel = vm.tr("folder_limit")
                androidx.compose.material3.l1_2.b(
                    limitLabel, androidx.compose.foundation.layout.e_2.h(modifier, medium, 12f), pal.muted,
                    r2.b_2.s(13), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3120,
                    0, 131056
                )
                composer.A()
            }

            composer.I(-1428444261)
            folders.forEachIndexed { index, folder ->
                val inFavFolder = vm.isInFavFolder(url, folder.id)
                var name = folder.name
                if (inFavFolder) {
                    // inFavFolder is also captured by the row action, where it decides whether
                    // multi-toggle mode adds url.
                    name = "✓ $name"
                }
                // The first folder row takes initial focus when the create row is not shown
                val rowFocus = if (folders.size >= 30 && index == 0) firstFocus else null
                // Only the final folder row gets true. With an empty list no folder row is built
                // at all.
                val isLast = index == folders.lastIndex
                composer.I(-1550689078)
                // The same rule applies as for the create row. Each captured value, including
                // inFavFolder and folder, is checked, so a row never keeps a lambda bound to an
                // older folder or state.
                val rowChanged = composer.c(multiToggle) or composer.c(inFavFolder) or composer.k(vm) or
                    composer.H(url) or composer.k(folder) or composer.H(onDismiss) or composer.H(fromFolderId)
                var rowAction = composer.f()
                if (rowChanged || rowAction == empty) {
                    rowAction = {
                        moveOrToggleFavFolder(multiToggle, inFavFolder, vm, url, folder, onDismiss, fromFolderId)
                    }
                    composer.B(rowAction)
                }
                composer.A()
                ChannelSheetRow(name, pal, rowAction as () -> Unit, isLast, null, rowFocus, composer, 0, 16)
            }
            // These calls pair with the openings in reverse order: the list, then the sheet card,
            // then the outer box. The header row's pair is the G right after the title.
            composer.A()
            composer.G()
            composer.G()
            composer.G()
        }
    }
}
