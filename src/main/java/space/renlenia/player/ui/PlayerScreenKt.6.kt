package space.renlenia.player.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale
import kotlinx.coroutines.delay
import space.renlenia.player.data.PlaybackDiagHud

/** Playback diagnostics HUD: throughput, buffer, bitrate, segment timings and a throughput sparkline. */
@Composable
private fun PlaybackDiagOverlay(
    player: ExoPlayer,
    hud: PlaybackDiagHud,
    node: String,
    subtitle: String,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    // The first snapshot is taken during composition, so the first frame already shows data before
    // the effect runs.
    var snap by remember { mutableStateOf(hud.snapshot(player)) }
    // Refresh the snapshot every 450 ms while the overlay is shown.
    LaunchedEffect(player, hud) {
        // The loop is cancelled when the overlay leaves composition and restarts if the player or
        // hud changes.
        while (true) {
            snap = hud.snapshot(player)
            delay(450L)
        }
    }
    // The default locale picks the decimal separator in every formatted number.
    val locale = Locale.getDefault()
    // From 1000 kbit/s up, the value switches to Mbit/s; 2500 shows as "2.5 Мбит/с".
    val throughput = if (snap.throughputKbps >= 1000L) {
        String.format(locale, "%.1f Мбит/с", snap.throughputKbps / 1000.0)
    } else {
        "${snap.throughputKbps} кбит/с"
    }
    val bitrate = if (snap.bitrateMbps > 0f) {
        String.format(locale, "%.1f Мбит/с", snap.bitrateMbps)
    } else {
        "—"
    }
    // The buffer is rounded to whole seconds, so 12.6 shows as "13с".
    val buffer = String.format(locale, "%.0fс", snap.bufferSec)
    // A negative timing shows as unknown, and media time is shown only alongside load time.
    val segment = when {
        snap.segLoadMs >= 0L && snap.segMediaMs >= 0L -> "${snap.segLoadMs}/${snap.segMediaMs} мс"
        snap.segLoadMs >= 0L -> "${snap.segLoadMs} мс"
        else -> "—"
    }
    val peak = String.format(locale, "%.1f Мбит/с", snap.peakMbps60)
    // A negative startup time shows the pending label.
    val startup = if (snap.startupSec >= 0f) {
        String.format(locale, "старт за %.1fс", snap.startupSec)
    } else {
        "старт…"
    }
    val mainSize = if (compact) 13.sp else 12.sp
    val secondarySize = if (compact) 12.sp else 11.sp
    val accent = Color(0xFF5B9DFF)
    val shape = RoundedCornerShape(12.dp)

    Column(
        modifier = modifier
            .clip(shape)
            .background(Color(0xE60B0F17))
            .border(1.dp, Color.White.copy(alpha = 0.14f), shape)
            .padding(
                horizontal = if (compact) 14.dp else 12.dp,
                vertical = if (compact) 12.dp else 10.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 6.dp),
    ) {
        Text(
            text = "$throughput  ·  буфер $buffer  ·  битрейт $bitrate  ·  сегм $segment  ·  $node  ·  $subtitle",
            color = Color.White,
            fontSize = mainSize,
            fontWeight = FontWeight.SemiBold,
            lineHeight = (if (compact) 18 else 16).sp,
            maxLines = 2,
        )
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (compact) 22.dp else 18.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color.White.copy(alpha = 0.06f))
                .padding(horizontal = 2.dp, vertical = 2.dp),
        ) {
            drawSparkline(snap, accent, this)
        }
        Text(
            text = "просадок ${snap.stalls}" +
                "  ·  стояли " + String.format(locale, "%.1fс", snap.stallSec) +
                "  ·  ошибок сегм. ${snap.segErrors}" +
                "  ·  дропов ${snap.drops}" +
                "  ·  сегм. ${snap.segments}" +
                "  ·  пик $peak за 60с",
            color = Color.White.copy(alpha = 0.88f),
            fontSize = secondarySize,
            lineHeight = (if (compact) 17 else 15).sp,
            maxLines = 2,
        )
        Text(
            text = "${snap.startClock}  ·  инфо: $startup  ·  нода $node  ·  $subtitle",
            color = Color.White.copy(alpha = 0.72f),
            fontSize = secondarySize,
            maxLines = 1,
        )
    }
}

/** Draws one bar per sparkline sample (0..10), bottom-aligned, with a 1.5px gap between bars. */
private fun drawSparkline(
    snapshot: PlaybackDiagHud.Snapshot,
    accent: Color,
    canvas: DrawScope,
) {
    val values = snapshot.sparkline
    // An empty sparkline draws nothing, so the division below never sees zero bars.
    if (values.isEmpty()) return
    val gap = 1.5f
    // Bars share the width left after the gaps; for 100px and 10 samples each is (100 − 9·1.5)/10
    // = 8.65px. Bars are never narrower than the gap.
    val barWidth = ((canvas.size.width - (values.size - 1) * gap) / values.size.coerceAtLeast(1))
        .coerceAtLeast(gap)
    val maxHeight = canvas.size.height
    values.forEachIndexed { index, value ->
        val barHeight = (value.coerceIn(0, 10) / 10f * maxHeight).coerceAtLeast(gap)
        // Opacity follows the unclamped sample; a value of 4 gives 0.75.
        canvas.drawRect(
            color = accent.copy(alpha = value / 20f + 0.55f),
            topLeft = Offset((barWidth + gap) * index, maxHeight - barHeight),
            size = Size(barWidth, barHeight),
        )
    }
}
