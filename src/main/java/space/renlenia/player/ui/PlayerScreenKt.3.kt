package space.renlenia.player.ui

import R.x_2
import X.c_2
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Only a selected button gets the accent fill and a 2dp outline; unselected ones draw a zero-width
 * border.
 */
@Composable
private fun MenuBtn(
    label: String,
    isSelected: Boolean = false,
    onClick: () -> Unit,
) {
    val palette = tap()
    // Padding comes after clickable, background and border, so the 14dp inset is part of the tap
    // target and sits inside the fill and outline.
    Text(
        label,
        modifier = O.k_2.a(androidx.compose.foundation.layout.f_2.e(Modifier, 1f), v.f_2.a(12.dp))
            .background(if (isSelected) palette.accent else x_2.c(x_2.c, 0.1f), R.V_2.a)
            .border(if (isSelected) 2.dp else 0.dp, palette.focus, v.f_2.a(12.dp))
            .clickable(onClick = onClick)
            // The button reacts to clicks but never takes focus itself.
            .focusProperties { canFocus = false }
            .padding(14.dp),
        color = x_2.c,
        fontWeight = androidx.compose.ui.text.font.A_2.k,
    )
}

@Composable
private fun OsdIcon(
    glyph: c_2,
    description: String,
    onClick: () -> Unit,
    tint: Color = x_2.c,
    isLarge: Boolean = false,
    isOn: Boolean = false,
    useFallbackIcon: Boolean = false,
) {
    // Rounded OSD button: the large variant gets a solid fill and a border,
    // and a spinner replaces the glyph while useFallbackIcon is set.
    Box(
        modifier = O.k_2.a(
            androidx.compose.foundation.layout.f_2.m(Modifier.padding(end = 6.dp), if (isLarge) 52.dp else 44.dp),
            v.f_2.a(12.dp),
        )
            .background(if (isLarge) R.U_2.c(0xFF1565C0) else x_2.c(x_2.c, 0.12f), R.V_2.a)
            .then(if (isLarge) Modifier.border(2.dp, x_2.c, v.f_2.a(12.dp)) else Modifier)
            .focusProperties { canFocus = false }
            .clickable(onClick = onClick),
        contentAlignment = androidx.compose.ui.c_2.a_2.e,
    ) {
        // In this branch tint, isOn and description are not applied.
        if (useFallbackIcon) {
            CircularProgressIndicator(
                modifier = androidx.compose.foundation.layout.f_2.m(Modifier, if (isLarge) 26.dp else 22.dp),
                color = x_2.c,
                strokeWidth = 2.dp,
            )
        } else {
            // Glyph and spinner share one inner size (26dp or 22dp), so switching between them
            // keeps the icon the same size.
            StrikeGlyph(glyph, description, tint, if (isLarge) 26.dp else 22.dp, isOn)
        }
    }
}
