/*
 * Renders the given missing-channel text as a padded item inside a lazy list, in the palette's
 * muted colour with medium weight.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.material3.Text
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class ChannelMissingLabel(private val pal: TapPalette, private val missing: String) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The third positional argument is the text colour, here the palette's muted tone.
        Text(missing, Modifier.padding(horizontal = 8.dp, vertical = 14.dp), pal.muted, fontWeight = FontWeight.Medium)
    }
}
