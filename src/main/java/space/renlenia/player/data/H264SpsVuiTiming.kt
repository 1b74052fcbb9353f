/*
 * Reads the frame rate out of an H.264 sequence parameter set by walking its fields bit by bit as
 * far as the VUI timing info. fromInitializationData tries each buffer in order and returns the
 * first result. fromNalBuffer tries start offsets 0 to 5 in each buffer and accepts an offset only
 * if NalUnitUtil.parseSpsNalUnit does not throw there. Any parse failure falls through to the next
 * offset or buffer.
 */
package space.renlenia.player.data

import androidx.media3.container.NalUnitUtil
import androidx.media3.container.ParsableNalUnitBitArray

/**
 * Parse H.264 SPS VUI num_units_in_tick / time_scale.
 */
object H264SpsVuiTiming {
    /**
     * frameMbsOnly is the SPS frame_mbs_only_flag as read; false means the stream may carry
     * field-coded pictures.
     */
    data class Timing(val fps: Float, val frameMbsOnly: Boolean)

    /**
     * Only these profile_idc values carry the chroma format, bit depth and scaling matrix fields,
     * so only they take the extra branch in readTiming.
     */
    private val HIGH_PROFILES = intArrayOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138)

    fun fromInitializationData(initData: List<ByteArray>?): Timing? {
        if (initData == null || initData.isEmpty()) return null
        for (buf in initData) {
            fromNalBuffer(buf)?.let { return it }
        }
        return null
    }

    fun fromNalBuffer(nalData: ByteArray): Timing? {
        if (nalData.size < 8) return null
        val offsetStarts = intArrayOf(0, 1, 2, 3, 4, 5)
        for (off in offsetStarts) {
            if (off >= nalData.size) break
            try {
                // The parsed result is discarded; the call only screens the offset, and a throw
                // skips readTiming for it.
                NalUnitUtil.parseSpsNalUnit(nalData, off, nalData.size)
                readTiming(nalData, off, nalData.size)?.let { return it }
            } catch (_: Exception) {}
        }
        return null
    }

    private fun readTiming(data: ByteArray, offset: Int, length: Int): Timing? {
        val a = ParsableNalUnitBitArray(data, offset, length)
        return try {
            // Reads profile_idc, then the constraint flags byte and level_idc.
            val profileIdc = a.readBits(8)
            a.readBits(8)
            a.readBits(8)
            a.readUnsignedExpGolombCodedInt() // seq_parameter_set_id
            if (profileIdc in HIGH_PROFILES) {
                val chromaFormatIdc = a.readUnsignedExpGolombCodedInt()
                if (chromaFormatIdc == 3) a.readBit()
                // Skips the luma and chroma bit depths and the transform-bypass flag.
                a.readUnsignedExpGolombCodedInt()
                a.readUnsignedExpGolombCodedInt()
                a.readBit()
                if (a.readBit()) {
                    // The first 6 lists are 4x4 with 16 entries; the rest, 2 or 6 more, are 8x8
                    // with 64 entries.
                    val limit = if (chromaFormatIdc != 3) 8 else 12
                    for (i in 0 until limit) {
                        if (a.readBit()) {
                            skipScalingList(a, if (i < 6) 16 else 64)
                        }
                    }
                }
            }
            a.readUnsignedExpGolombCodedInt() // log2_max_frame_num_minus4
            // pic_order_cnt_type 0 reads one more value and 1 reads an offset cycle; type 2 has no
            // fields here.
            when (a.readUnsignedExpGolombCodedInt()) {
                0 -> a.readUnsignedExpGolombCodedInt()
                1 -> {
                    a.readBit()
                    a.readSignedExpGolombCodedInt()
                    a.readSignedExpGolombCodedInt()
                    val n = a.readUnsignedExpGolombCodedInt()
                    for (i in 0 until n) a.readUnsignedExpGolombCodedInt()
                }
            }
            a.readUnsignedExpGolombCodedInt() // num_ref_frames
            a.readBit() // gaps
            a.readUnsignedExpGolombCodedInt() // pic_width_in_mbs_minus1
            a.readUnsignedExpGolombCodedInt() // pic_height_in_map_units_minus1
            val frameMbsOnly = a.readBit()
            // mb_adaptive_frame_field_flag is present only when frames may be field-coded.
            if (!frameMbsOnly) a.readBit()
            a.readBit() // direct_8x8_inference
            if (a.readBit()) {
                for (i in 0 until 4) a.readUnsignedExpGolombCodedInt()
            }
            if (!a.readBit()) return null // vui_parameters_present_flag
            if (a.readBit()) {
                val aspectRatioIdc = a.readBits(8)
                // Extended SAR value 255 adds 16-bit width and height.
                if (aspectRatioIdc == 255) a.readBits(32)
            }
            if (a.readBit()) a.readBit() // overscan_appropriate
            // Skips video format, full range, and the 24-bit colour description when present.
            if (a.readBit()) {
                a.readBits(3)
                a.readBit()
                if (a.readBit()) a.readBits(24)
            }
            if (a.readBit()) {
                a.readUnsignedExpGolombCodedInt()
                a.readUnsignedExpGolombCodedInt()
            }
            if (!a.readBit()) return null // timing_info_present_flag
            val unitsInTick = a.readBits(32)
            val timeScale = a.readBits(32)
            a.readBit() // fixed_frame_rate
            // Both fields are read into a signed Int, so a value with its top bit set fails this
            // check. For example, time_scale 50 and num_units_in_tick 1 give 50 / 2 = 25 fps.
            if (unitsInTick > 0 && timeScale > 0) {
                Timing(timeScale / (2f * unitsInTick), frameMbsOnly)
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun skipScalingList(a: ParsableNalUnitBitArray, size: Int) {
        var lastScale = 8
        var nextScale = 8
        // Once nextScale reaches 0, no further deltas are read. For example, a delta of -8 from 8
        // gives 0, and the remaining entries consume no bits.
        for (i in 0 until size) {
            if (nextScale != 0) {
                val deltaScale = a.readSignedExpGolombCodedInt()
                nextScale = (lastScale + deltaScale + 256) % 256
            }
            lastScale = if (nextScale == 0) lastScale else nextScale
        }
    }
}
