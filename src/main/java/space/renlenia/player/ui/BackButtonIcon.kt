/*
 * Draws a back arrow icon tinted with the palette's text colour. The vector is built lazily into a
 * companion-level cache, so every instance shares one ImageVector.
 */
package space.renlenia.player.ui

import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

internal class BackButtonIcon(private val pal: TapPalette) {
    @Composable
    operator fun invoke() {
        // The content description is fixed; only the tint depends on the palette passed in.
        Icon(getBackIcon(), "Назад", tint = pal.text)
    }

    companion object {
        /**
         * Shared by all instances and null until the first call to getBackIcon.
         */
        private var cachedBackIcon: ImageVector? = null

        // Built once on first use, then reused.
        private fun getBackIcon(): ImageVector {
            cachedBackIcon?.let { return it }
            // autoMirror flips the arrow in right-to-left layouts, so it keeps pointing toward the
            // start edge.
            val icon = materialIcon(name = "AutoMirrored.Outlined.ArrowBack", autoMirror = true) {
                materialPath {
                    moveTo(20.0f, 11.0f)
                    horizontalLineTo(7.83f)
                    lineToRelative(5.59f, -5.59f)
                    lineTo(12.0f, 4.0f)
                    lineToRelative(-8.0f, 8.0f)
                    lineToRelative(8.0f, 8.0f)
                    lineToRelative(1.41f, -1.41f)
                    lineTo(7.83f, 13.0f)
                    horizontalLineTo(20.0f)
                    verticalLineToRelative(-2.0f)
                    close()
                }
            }
            cachedBackIcon = icon
            return icon
        }
    }
}
