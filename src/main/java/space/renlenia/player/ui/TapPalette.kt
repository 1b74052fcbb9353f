/*
 * Bundles one UI theme's thirteen Compose colors with its dark, AMOLED and teal flags as one
 * immutable value.
 */
package space.renlenia.player.ui

import androidx.compose.ui.graphics.Color

/**
 * Only amoled and teal have defaults (false), so each construction must pass isDark and every
 * color.
 */
data class TapPalette(
    val isDark: Boolean,
    val bg: Color,
    val card: Color,
    val line: Color,
    val muted: Color,
    val text: Color,
    val accent: Color,
    val accent2: Color,
    val focus: Color,
    val nav: Color,
    val error: Color,
    val star: Color,
    val epgNow: Color,
    val archiveStripe: Color,
    val amoled: Boolean = false,
    val teal: Boolean = false,
)
