/*
 * Defines four fixed color palettes, picks one from a settings mode string, and installs it for a
 * Compose subtree. TapTheme passes the chosen palette both to LocalTap, which tap() reads, and to
 * a Material 3 color scheme, so custom widgets and stock Material components draw from the same
 * colors. tapBackdrop and TapProgressBar read tap(), so they follow the selected palette only when
 * composed inside TapTheme; outside it they get the dark palette.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** CompositionLocal palette; defaults to Dark palette. */
val LocalTap = staticCompositionLocalOf { TapDark }

/** Tap palettes */
val TapDark = TapPalette(
    true,
    Color(0xFF0A1628),
    Color(0xFF132238),
    Color(0x22FFFFFF),
    Color(0xFF8B95A7),
    Color(0xFFF4F7FB),
    Color(0xFF3B9EFF),
    Color(0xFF1D6FD6),
    Color(0xFF7DD3FC),
    Color(0xEE071018),
    Color(0xFFFCA5A5),
    Color(0xFFEF4444),
    Color(0xFFF5C400),
    Color(0xFFFFB74D),
)

/**
 * Black variant of the dark palette; amoled = true gives it a flat black backdrop and a near-black
 * highest surface container.
 */
val TapAmoled = TapPalette(
    true,
    Color(0xFF000000),
    Color(0xFF0D0D0D),
    Color(0x22FFFFFF),
    Color(0xFF8B95A7),
    Color(0xFFF4F7FB),
    Color(0xFF3B9EFF),
    Color(0xFF1D6FD6),
    Color(0xFF7DD3FC),
    Color(0xFF000000),
    Color(0xFFFCA5A5),
    Color(0xFFEF4444),
    Color(0xFFF5C400),
    Color(0xFFFFB74D),
    amoled = true,
)

/**
 * teal = true selects the teal backdrop gradient, the teal highest surface container, and the
 * muted color for epgLine in place of accent.
 */
val TapTeal = TapPalette(
    true,
    Color(0xFF0D1A1F),
    Color(0xFF1B3540),
    Color(0x665E8E9B),
    Color(0xFFA7B6BD),
    Color(0xFFFFFFFF),
    Color(0xFF3E7180),
    Color(0xFF213941),
    Color(0xFF5E8E9B),
    Color(0xFF0A1419),
    Color(0xFFF44336),
    Color(0xFFF44336),
    Color(0xFF4CAF50),
    Color(0xFFFFB74D),
    teal = true,
)

/**
 * Only palette built with isDark false, so only this one becomes a light Material color scheme and
 * the pale backdrop gradient.
 */
val TapLight = TapPalette(
    false,
    Color(0xFFF9FBFF),
    Color(0xFFFFFFFF),
    Color(0x1A1E3A5F),
    Color(0xFF5B6B82),
    Color(0xFF0F172A),
    Color(0xFF3B82F6),
    Color(0xFF2563EB),
    Color(0xFF3B82F6),
    Color(0xFFF8FAFC),
    Color(0xFFB91C1C),
    Color(0xFFDC2626),
    Color(0xFF2563EB),
    Color(0xFFFFB74D),
)

/** Aliases for the dark palette's colors */
val TapBg: Color get() = TapDark.bg
/**
 * These aliases read TapDark directly, not LocalTap, so they stay dark-palette colors whatever
 * mode TapTheme was given.
 */
val TapCard: Color get() = TapDark.card
val TapFocus: Color get() = TapDark.focus
val TapMuted: Color get() = TapDark.muted
val TapAccent: Color get() = TapDark.accent

/**
 * Returns the palette provided by the nearest enclosing TapTheme, or TapDark when there is none.
 */
@Composable
fun tap(): TapPalette = LocalTap.current

/** Vertical backdrop gradient for the current palette */
@Composable
fun tapBackdrop(): Brush {
    val p = tap()
    // AMOLED and teal palettes are also dark, so their flags must be tested before isDark or they
    // would get the blue dark gradient.
    return when {
        p.amoled -> Brush.verticalGradient(listOf(Color.Black, Color.Black))
        p.teal -> Brush.verticalGradient(
            listOf(Color(0xFF264A56), Color(0xFF0D1A1F), Color(0xFF0A1419))
        )
        p.isDark -> Brush.verticalGradient(
            listOf(Color(0xFF153A68), p.bg, Color(0xFF070B14))
        )
        else -> Brush.verticalGradient(
            listOf(Color(0xFFE8F1FC), p.bg, Color(0xFFF9FBFF))
        )
    }
}

/** Maps settings string to palette */
fun tapPalette(mode: String): TapPalette = when (mode) {
    "light" -> TapLight
    "amoled" -> TapAmoled
    "teal" -> TapTeal
    else -> TapDark
}

@Composable
fun TapTheme(
    mode: String,
    content: @Composable () -> Unit
) {
    // Unknown or empty mode strings fall to tapPalette's else branch and give TapDark.
    val palette = tapPalette(mode)
    // The card color fills surface, surfaceContainer and surfaceContainerHigh alike, so Material
    // components in those roles match Tap cards.
    val scheme = if (palette.isDark) {
        darkColorScheme(
            primary = palette.accent,
            onPrimary = Color.White,
            background = palette.bg,
            onBackground = palette.text,
            surface = palette.card,
            onSurface = palette.text,
            error = palette.error,
            surfaceContainer = palette.card,
            surfaceContainerHigh = palette.card,
            surfaceContainerHighest = when {
                // The highest container is the one role not taken from the palette, so each dark
                // variant picks its own raised tone here.
                palette.amoled -> Color(0xFF111111)
                palette.teal -> Color(0xFF264A56)
                else -> Color(0xFF1A2E4A)
            },
            surfaceContainerLow = palette.nav,
            surfaceContainerLowest = palette.bg,
        )
    } else {
        lightColorScheme(
            primary = palette.accent,
            onPrimary = Color.White,
            background = palette.bg,
            onBackground = palette.text,
            surface = palette.card,
            onSurface = palette.text,
            error = palette.error,
            surfaceContainer = palette.card,
            surfaceContainerHigh = palette.card,
            surfaceContainerHighest = Color(0xFFE8F1FC),
            surfaceContainerLow = palette.nav,
            surfaceContainerLowest = palette.bg,
        )
    }
    // LocalTap is provided around MaterialTheme, so content reading tap() sees the same palette
    // the color scheme was built from.
    CompositionLocalProvider(
        LocalTap provides palette,
        // Nunito as the default text font
        LocalTextStyle provides TextStyle(fontFamily = TapNunitoFamily),
    ) {
        MaterialTheme(
            colorScheme = scheme,
            typography = TapTypography,
            content = content
        )
    }
}

/** EPG line color for the palette */
fun TapPalette.epgLine(): Color =
    if (teal) muted else accent

/** Rounded progress bar with a round thumb at the end of the filled part */
@Composable
fun TapProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = 12.dp,
    accent: Color = tap().accent,
    track: Color = tap().line.copy(alpha = 0.55f)
) {
    // Clamping keeps out-of-range progress from overfilling the track or placing the thumb outside
    // it.
    val p = progress.coerceIn(0f, 1f)
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .background(track)
    ) {
        val width = maxWidth
        // Below about 0.1% nothing is drawn, leaving an empty track instead of a sliver.
        if (p > 0.001f) {
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(p)
                    .background(accent, RoundedCornerShape(height / 2))
            )
            // The thumb starts at 4%, since below that more of it would sit left of the track. Its
            // centre lands on the fill end: with a width of 200dp, a height of 12dp and p = 0.5,
            // the offset is 100 - 6 = 94dp, so the circle spans 94dp to 106dp. At p = 1 half the
            // thumb passes the right edge and the outer clip cuts it off.
            if (p >= 0.04f) {
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .offset(x = width * p - height / 2, y = 0.dp)
                        .size(height)
                        .clip(CircleShape)
                        .background(Color.White)
                )
            }
        }
    }
}
