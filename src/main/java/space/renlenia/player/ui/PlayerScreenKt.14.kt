package space.renlenia.player.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.renlenia.player.RenleNiaViewModel

// Switches the live state to RECONNECTING. In silent mode a pending
// "reconnecting" message is cleared instead of being shown.
private fun markReconnecting(
    model: RenleNiaViewModel,
    liveState: MutableState<LiveState>,
    silentRetry: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    announce: Boolean,
) {
    // The state changes first, before either branch, so silent mode suppresses only the message
    // and never the state.
    liveState.value = LiveState.RECONNECTING
    if (silentRetry.value) {
        // Compared against the translated text, so only a pending "reconnecting" notice is cleared
        // in silent mode; any other status message stays.
        if (statusMessage.value == model.tr("reconnecting")) {
            statusMessage.value = null
        }
        return
    }
    // When announce is false and not silent, the current message is left as it is.
    if (announce) {
        statusMessage.value = model.tr("reconnecting")
    }
}

// Vertical level bar (0..1, filled from the bottom) with a small caption below.
@Composable
private fun SideBar(label: String, level: Float, modifier: Modifier) {
    Column(
        modifier = modifier.width(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .width(8.dp)
                .height(140.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.2f)),
        ) {
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(140.dp * level.coerceIn(0f, 1f))
                    .background(Color.White),
            )
        }
        Text(
            text = label,
            modifier = Modifier.padding(top = 6.dp),
            color = Color.White,
            fontSize = 10.sp,
        )
    }
}

// Icon that is dimmed and crossed out with a diagonal line when [struck] is set.
@Composable
private fun StrikeGlyph(
    icon: ImageVector,
    contentDescription: String,
    tint: Color,
    size: Dp,
    struck: Boolean,
) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Icon(
            icon,
            contentDescription,
            Modifier.size(size),
            if (struck) tint.copy(alpha = 0.45f) else tint,
        )
        if (struck) {
            Canvas(Modifier.matchParentSize()) {
                // Inside the Canvas, this.size is the drawing area in pixels, not the Dp
                // parameter. The line runs from the bottom-left to the top-right, inset 12% on
                // each edge.
                drawLine(
                    color = Color.White.copy(alpha = 0.95f),
                    start = Offset(this.size.width * 0.12f, this.size.height * 0.88f),
                    end = Offset(this.size.width * 0.88f, this.size.height * 0.12f),
                    strokeWidth = 2.2.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/**
 * Rounded notice card whose colors come from the tap() palette.
 */
@Composable
private fun TrackOffToast(text: String, modifier: Modifier = Modifier) {
    val palette = tap()
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(palette.card)
            .border(1.dp, palette.line, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = palette.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
