package space.renlenia.player.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.outlined.Cast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import space.renlenia.player.CastHelper

private const val REPLAY_STALE_MS = 20_000L

/**
 * Cast route button — opens the Cast device chooser.
 *
 * Renders nothing when Cast isn't available on the device.
 */
@Composable
private fun CastRouteButton(
  modifier: Modifier = Modifier,
  tint: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.White,
) {
  val ctx = LocalContext.current
  // Returning early emits no button, so the caller's layout gets no empty slot.
  if (!CastHelper.available(ctx)) return
  androidx.compose.material3.IconButton(
    onClick = { CastHelper.showChooser(ctx) },
    modifier = modifier.size(40.dp),
  ) {
    // Chromecast — Material icon "Outlined.Cast".
    androidx.compose.material3.Icon(
      imageVector = androidx.compose.material.icons.Icons.Outlined.Cast,
      contentDescription = "Chromecast",
      modifier = Modifier.size(22.dp),
      tint = tint,
    )
  }
}

/**
 * Archive scrubber. Compose Material3 Slider over a 0..1 position; while
 * dragging it shows its own value instead of the external one.
 */
@Composable
private fun ArchiveScrubber(
  value: Float,
  accent: androidx.compose.ui.graphics.Color,
  onSeek: (Float) -> Unit,
  onSeekFinished: (Float) -> Unit,
  enabled: Boolean = true,
  edgeToEdge: Boolean = false,
) {
  var dragging by remember { mutableStateOf(false) }
  // Seeded once from the first value; later changes arrive through the effect below.
  var local by remember { mutableFloatStateOf(value) }
  // Follow external position updates unless the user is dragging.
  androidx.compose.runtime.LaunchedEffect(value) {
    if (!dragging) local = value
  }
  // While dragging, external position updates are ignored so the thumb stays under the finger.
  val v = if (dragging) local else value
  // Out-of-range external positions are clamped to the slider's default 0..1 range for display
  // only.
  androidx.compose.material3.Slider(
    value = v.coerceIn(0f, 1f),
    onValueChange = { newV ->
      if (enabled) {
        // Set before onSeek so recompositions triggered by the callback already render the local
        // value.
        dragging = true
        local = newV
        onSeek(newV)
      }
    },
    modifier = androidx.compose.ui.Modifier
      .fillMaxWidth()
      .padding(top = 2.dp)
      .then(if (edgeToEdge) androidx.compose.ui.Modifier.height(28.dp) else androidx.compose.ui.Modifier),
    enabled = enabled,
    onValueChangeFinished = {
      if (enabled) {
        dragging = false
        // Report the dragged value rather than the external one, which may not yet reflect the
        // seek.
        onSeekFinished(local)
      }
    },
    colors = androidx.compose.material3.SliderDefaults.colors(
      thumbColor = accent,
      activeTrackColor = accent,
      inactiveTrackColor = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.22f),
      disabledThumbColor = accent,
      disabledActiveTrackColor = accent,
      disabledInactiveTrackColor = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.22f),
    ),
  )
}
