package space.renlenia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.renlenia.player.RenleNiaViewModel

// Status hint of the player: a spinner while there is no status or while reconnecting,
// the status text, and either a retry button or a button that opens the device list.

@Composable
private fun PlayStatusHint(
    model: RenleNiaViewModel,
    text: String?,
    progress: Float = -1f,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val palette = tap()
    // Reconnecting is recognised only by equality with the translated string, so callers must pass
    // model.tr("reconnecting") itself for the spinner to appear alongside the text.
    val reconnecting = text == model.tr("reconnecting")
    val busy = text == null || reconnecting
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The text below gets top padding only when this spinner sits above it.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = palette.accent,
                strokeWidth = 3.dp,
                trackColor = palette.accent.copy(alpha = 0.22f),
            )
        }
        // Over the device limit the given text is replaced, but only when some text is given. A
        // null text still shows the spinner alone.
        if (text != null) {
            Text(
                text = if (model.deviceOverLimit) model.tr("devices_over") else text,
                modifier = Modifier.padding(top = if (busy) 12.dp else 0.dp),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
        if (onRetry != null && text != null && !model.deviceOverLimit) {
            Text(
                text = model.tr("retry"),
                modifier = Modifier
                    .padding(top = 14.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.accent)
                    .focusable()
                    .clickable { onRetry() }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // At most one button appears. Over the device limit the retry button gives way to the
        // device-list button, and neither shows while text is null.
        if (text != null && model.deviceOverLimit) {
            Text(
                text = model.tr("devices_open"),
                modifier = Modifier
                    .padding(top = 14.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.accent)
                    .focusable()
                    .clickable { model.openDevices() }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
