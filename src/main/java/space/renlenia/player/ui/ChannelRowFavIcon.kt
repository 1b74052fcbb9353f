package space.renlenia.player.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

/** Star of the channel row: filled and coloured pal.star for a favourite, outlined and muted otherwise. */
internal class ChannelRowFavIcon(private val vm: RenleNiaViewModel, private val ch: Channel, private val pal: TapPalette) {
    @Composable
    operator fun invoke() {
            // vm.isFav is checked again for the tint below. Both checks must agree, or a filled
            // star could get the muted colour.
            val icon = if (vm.isFav(ch.url)) Icons.Filled.Star else Icons.Outlined.StarOutline
            // This content description is a fixed string and does not go through vm.tr like the
            // other labels.
            Icon(icon, "Избранное", tint = if (vm.isFav(ch.url)) pal.star else pal.muted)
    }
}
