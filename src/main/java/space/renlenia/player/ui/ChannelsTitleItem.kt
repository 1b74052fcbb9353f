/*
 * Draws a bold, white, 20 sp heading as one lazy-list row, with 4 dp of padding at the start and
 * 10 dp below it. Its text is looked up through the view model's tr using the key "channels".
 */
package space.renlenia.player.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.renlenia.player.RenleNiaViewModel

/** Heading item showing the translated "channels" label. */
internal class ChannelsTitleItem(val vm: RenleNiaViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
                // The LazyItemScope argument is not used, so the heading looks the same wherever
                // it is placed in the list.
                Text(
                vm.tr("channels"),
                Modifier.padding(start = 4.dp, bottom = 10.dp),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                )
    }
}
