package space.renlenia.player.ui

import X.c_2
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

// Rounded glass-style icon button; shows a spinner instead of the glyph while loading.
@Composable
private fun GlassIcon(
    glyph: c_2,
    onClick: () -> Unit,
    palette: TapPalette,
    tint: Color = palette.text,
    struck: Boolean = false,
    loading: Boolean = false,
) {
    // Shared by clip and border so the 1dp outline follows the same 12dp corners as the fill.
    val glassShape: Shape = RoundedCornerShape(12.dp)
    // Clip comes before background and clickable, so both the fill and the press feedback stay
    // inside the rounded corners.
    Box(
        Modifier.size(40.dp).clip(glassShape)
            .background(
                if (palette.isDark) Color.White.copy(alpha = 0.06f) else palette.bg,
            )
            .border(1.dp, palette.line, glassShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            // Same 22dp as the glyph, so the spinner takes the icon's place without changing its
            // size.
            CircularProgressIndicator(Modifier.size(22.dp), color = palette.accent, strokeWidth = 2.dp)
        } else {
            StrikeGlyph(glyph, null, tint, 22.dp, struck)
        }
    }
}
