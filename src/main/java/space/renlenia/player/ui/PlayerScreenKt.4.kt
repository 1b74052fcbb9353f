package space.renlenia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

/** Channel row for the overlay; navigation is offered when a previous or next channel exists. */
@Composable
fun OverlayChannel(
    ch: Channel?,
    model: RenleNiaViewModel,
    hasPrev: Boolean,
    hasNext: Boolean,
    showRefresh: Boolean = false,
    onPrev: () -> Unit,
    onNext: (() -> Unit)? = null,
) = ChannelRow(
    ch,
    model,
    showRefresh,
    hasPrev || hasNext,
    onPrev = onPrev,
    onNext = onNext,
)

/**
 * Fixed-size pause badge; the caller's modifier is applied first, so it can only position or pad
 * the badge, not restyle it.
 */
@Composable
private fun PauseMark(modifier: Modifier = Modifier) {
    val p = tap()
    // Clip comes before background so the fill follows the 22dp corners, and the border repeats
    // that shape so the outline matches; 0xCC alpha is 204/255, about 80% opaque.
    Box(
        modifier
            .size(76.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xCC0B1220))
            .border(1.5.dp, p.accent.copy(alpha = 0.85f), RoundedCornerShape(22.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // two vertical pause bars
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Two 9dp bars plus the 8dp gap make a 26dp group, centred in the 76dp badge.
            Box(
                Modifier
                    .width(9.dp)
                    .height(28.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color.White),
            )
            // Matches the first bar exactly so the mark stays symmetric.
            Box(
                Modifier
                    .width(9.dp)
                    .height(28.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color.White),
            )
        }
    }
}
