/*
 * Produces a soft blur for Coil image loading by shrinking the bitmap and then enlarging it again
 * in several smoothed steps, so detail is lost while the output keeps the input's size. Each step
 * frees the bitmap from the step before it once a new one exists.
 */
package space.renlenia.player.ui

import android.graphics.Bitmap

import coil.size.Size
import coil.transform.Transformation

/**
 * Мягкий блюр на уровне пикселей (многошаговый downscale/upscale).
 */
class SoftBlurTransformation(
    private val sampling: Int = 8,
) : Transformation {
    /**
     * The cache key includes the raw sampling value, so different factors produce different cache
     * entries.
     */
    override val cacheKey: String = "soft_blur_s${sampling}_v3"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        // The divisor is clamped to 2..16. For a 400×300 input with the default 8, the first pass
        // gives 50×37.
        val steps = sampling.coerceIn(2, 16)
        val w = (input.width / steps).coerceAtLeast(2)
        val h = (input.height / steps).coerceAtLeast(2)
        val bitmap = Bitmap.createScaledBitmap(input, w, h, true)
        // Sizes then go 4× up (200×148), half back down (100×74), and finally back to 400×300.
        val nw = (w * 4).coerceAtLeast(8)
        val nh = (h * 4).coerceAtLeast(8)
        val next = Bitmap.createScaledBitmap(bitmap, nw, nh, true)
        // Only intermediates are recycled: the input is never recycled, nor is a bitmap that was
        // returned unchanged.
        if (bitmap !== input) bitmap.recycle()
        val targetW = (nw / 2).coerceAtLeast(4)
        val targetH = (nh / 2).coerceAtLeast(4)
        val softened = Bitmap.createScaledBitmap(next, targetW, targetH, true)
        if (next !== softened) next.recycle()
        // The output is at least 8×8, even for tiny inputs.
        val finalW = input.width.coerceAtLeast(8)
        val finalH = input.height.coerceAtLeast(8)
        val out = Bitmap.createScaledBitmap(softened, finalW, finalH, true)
        if (softened !== out) softened.recycle()
        return out
    }
}
