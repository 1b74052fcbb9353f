/*
 * Turns drags on the player surface into brightness, volume, close and zap actions. It uses the
 * drag's running pixel totals and the zone the drag started in.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs
import space.renlenia.player.MainActivity
import space.renlenia.player.RenleNiaViewModel

/**
 * Drag gestures: a vertical drag on the left edge sets the brightness, on the right edge the volume;
 * a downward swipe in the center closes the player, a horizontal swipe zaps channels.
 */
internal suspend fun PointerInputScope.playerDragGestures(
    model: RenleNiaViewModel,
    player: ExoPlayer,
    closing: MutableState<Boolean>,
    osd: MutableState<Osd>,
    activity: MainActivity?,
    briFlash: MutableFloatState,
    volFlash: MutableFloatState,
) {
    // 1 = left edge/brightness, 2 = right edge/volume, 3 = center.
    var accX = 0f
    var accY = 0f
    var zone = 0
    // The outer 28% on each side are the edge zones; on a 1000 px wide surface, a start at x 250
    // gives zone 1, x 750 gives zone 2 and x 500 gives zone 3.
    detectDragGestures(
            onDragStart = { start -> accX = 0f; accY = 0f; val w = size.width.toFloat(); zone = if (start.x < 0.28f * w) 1 else if (start.x > w * 0.72f) 2 else 3 },
            onDragEnd = {
                if (zone == 3 && accY > 140f && abs(accY) > abs(accX) * 1.15f) {
                    // Reached only for a drag that started in the center and moved more than 140
                    // px down overall, with vertical travel over 1.15 times horizontal; accY 200
                    // with accX 100 qualifies.
                    stopPlay(player, model, closing)
                } else if (abs(accX) > 72f && abs(accX) > abs(accY) * 1.1f) {
                    // A drag from any zone that fails the close test zaps if it moved more than 72
                    // px sideways and more than 1.1 times its vertical travel; a leftward drag
                    // zaps by +1.
                    model.zap(if (accX < 0f) 1 else -1)
                    osd.value = Osd.Info
                }
            },
            onDrag = { _, dragAmount ->
                accX += dragAmount.x
                accY += dragAmount.y
                if (abs(accY) > abs(accX)) {
                    if (zone == 1) {
                        // Uses each step's delta, not the total; a 90 px upward step from 0.5
                        // gives 0.6.
                        val brightness = (activity?.brightness() ?: 0.5f) - dragAmount.y / 900f
                        activity?.setBrightness(brightness)
                        briFlash.floatValue = activity?.brightness() ?: brightness
                    } else if (zone == 2 && abs(dragAmount.y) > 8f) {
                        // Steps of 8 px or less are ignored, and an upward step passes true.
                        activity?.nudgeVolume(dragAmount.y < 0f)
                        val maxVolume = activity?.maxVolume()?.toFloat() ?: 1f
                        // Shown as a fraction of the maximum, so volume 6 of 15 gives 0.4.
                        volFlash.floatValue = (activity?.volume()?.toFloat() ?: 0f) / maxVolume
                    }
                }
            }
        )
}
