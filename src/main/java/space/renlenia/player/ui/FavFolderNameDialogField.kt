/*
 * Lays out the folder name input and an optional error line inside one vertical node. The field
 * shows the text in nameState and writes each edit back through the
 * FavFolderNameDialog$lambda$1179 setter. FavFolderNameDialogTitle and FavFolderNameDialogHint
 * fill two of its slots. The error line reads errorState, which FavFolderNameDialogContent sets
 * when onConfirm returns a message. Both files must therefore be given the same nameState and
 * errorState objects.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.layout.f_2
import androidx.compose.runtime.T0_2
import androidx.compose.runtime.k_2
import androidx.compose.runtime.n0_2
import androidx.compose.runtime.u_2
import space.renlenia.player.RenleNiaViewModel

internal class FavFolderNameDialogField(
    private val palette: TapPalette,
    private val nameState: n0_2<String>,
    private val errorState: n0_2<String>,
    private val model: RenleNiaViewModel,
) : (k_2, Int) -> Unit {
    override fun invoke(composer: k_2, changed: Int) {
        if ((changed and 3) != 2 || !composer.q()) {
            val modifiers = androidx.compose.ui.i_2.a_2.a
            // The policy uses the same t.n_2.a arguments as the menu card, and the node is opened
            // with the same r(), p(), l() and key-hash sequence.
            val columnMeasurePolicy = t.n_2.a(t.b_2.c, androidx.compose.ui.c_2.a_2.m, composer, 0)
            val compKeyHash = composer.C()
            val localMap = composer.w()
            val materialized = androidx.compose.ui.h_2.c(composer, modifiers)
            val factory = g0.g_2.a_2.b_4
            if (composer.r() == null) {
                T0_2.f()
            }
            composer.p()
            if (composer.l()) {
                composer.x(factory)
            } else {
                composer.y()
            }
            u_2.s(g0.g_2.a_2.e, composer, columnMeasurePolicy)
            u_2.s(g0.g_2.a_2.d_4, composer, localMap)
            val setKeyHash = g0.g_2.a_2.f
            if (composer.l() || composer.f() != compKeyHash) {
                androidx.media3.exoplayer.analytics.s_2.j(compKeyHash, composer, compKeyHash, setKeyHash)
            }
            u_2.s(g0.g_2.a_2.c_4, composer, materialized)
            val name = `FavFolderNameDialog$lambda$1178`(nameState)
            val colors = fieldColors(composer, 0)
            val keyboardOptions = androidx.compose.foundation.text.S_2(0, 7, 119)
            val fillMaxWidth = f_2.e(modifiers, 1.0f)
            composer.I(1539318785)
            var onValueChange = composer.f()
            // The change handler is built only when the slot is empty, with no change checks, so
            // it keeps the nameState and errorState it captured first.
            if (onValueChange == k_2.a_2.a) {
                // Names are cut to 40 characters; editing clears the previous error.
                onValueChange = { value: String ->
                    `FavFolderNameDialog$lambda$1179`(nameState, I2.t_2.L0(40, value))
                    `FavFolderNameDialog$lambda$1182`(errorState, null)
                }
                composer.B(onValueChange)
            }
            @Suppress("UNCHECKED_CAST")
            val nameChanged = onValueChange as (String) -> Unit
            composer.A()
            // The field is given the value from nameState and the cached handler. Colors come from
            // fieldColors and keyboardOptions comes from S_2. Its width uses f_2.e with 1.0f.
            androidx.compose.material3.k0_2.a(
                name, nameChanged, fillMaxWidth, false, false, null,
                J.b_2.b(1313799231, FavFolderNameDialogTitle(model), composer),
                J.b_2.b(-1183717602, FavFolderNameDialogHint(model), composer),
                null, null, null, null, null, false, null, keyboardOptions, null, true, 0, 0, null, null,
                colors, composer, 14156208, 12779520, 0, 4030264,
            )
            composer.I(1539334587)
            val error = `FavFolderNameDialog$lambda$1181`(errorState)
            // The error line is drawn only when errorState holds a non-null value for which
            // I2.s_2.p0 returns false.
            if (error != null && !I2.s_2.p0(error)) {
                // errorState is read a second time here, and the elvis turns a null result into an
                // empty string.
                val message = `FavFolderNameDialog$lambda$1181`(errorState) ?: ""
                val errorColor = palette.getError_0d7_KjU()
                val fontSize = r2.b_2.s(13)
                // The message uses the palette error colour at size r2.b_2.s(13), with padding
                // from e_2.k applied to the modifiers.
                androidx.compose.material3.l1_2.b(
                    message, androidx.compose.foundation.layout.e_2.k(modifiers, 0.0f, 8f, 0.0f, 0.0f, 13),
                    errorColor, fontSize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                    composer, 3120, 0, 131056,
                )
            }
            // A() closes the group opened by I(1539334587), and G() then closes the vertical node
            // opened above.
            composer.A()
            composer.G()
        } else {
            composer.s()
        }
    }
}
