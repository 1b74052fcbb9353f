/*
 * Scans raw MPEG transport stream bytes for the program map and reports which elementary stream
 * PIDs carry audio or video, for a single log line. analyze walks 188-byte packets in order.
 * Packets on PID 0 set the PMT PID from the program association table, and later packets on that
 * PID are parsed for stream entries, so a PMT seen before any PAT is ignored. psiTableStart skips
 * the pointer field of both tables, readIso639 pulls each entry's language, and logProbe writes a
 * Result to PlaybackLog.
 */
package space.renlenia.player.data

/** Парсер PMT для логов probe мульти-аудио. */
object MultiAudioPmtProbe {

    /**
     * Only the first 512 KiB (524288 bytes) are examined; a trailing partial packet is skipped by
     * the loop condition.
     */
    private const val MAX_SCAN_BYTES = 512 * 1024

    /**
     * languages lines up index by index with audioPids, while streamTypes mixes audio and video
     * types in the order each new PID was first seen.
     */
    data class Result(
        val videoPids: List<Int>,
        val audioPids: List<Int>,
        val streamTypes: List<Int>,
        val languages: List<String>,
    ) {
        val audioPidCount: Int get() = audioPids.size
    }

    fun analyze(data: ByteArray): Result {
        val lim = minOf(data.size, MAX_SCAN_BYTES)
        // Stays -1 until a PAT packet names a program, so no packet reaches the PMT branch before
        // then.
        var pmtPid = -1
        val videoPids = linkedSetOf<Int>()
        val audioPids = linkedSetOf<Int>()
        val streamTypes = mutableListOf<Int>()
        val languages = mutableListOf<String>()
        var offset = 0
        while (offset + 188 <= lim) {
            // A byte other than the 0x47 sync byte advances by one byte to resync, not by a whole
            // packet.
            if (data[offset] != 0x47.toByte()) {
                offset++
                continue
            }
            // For header bytes 0x41 0x00 the PID is (0x41 and 0x1F) shl 8 = 256, and bit 0x40
            // marks a payload unit start.
            val pid = ((data[offset + 1].toInt() and 0x1F) shl 8) or (data[offset + 2].toInt() and 255)
            val pusi = (data[offset + 1].toInt() and 0x40) != 0
            var payloadStart = offset + 4
            // When the adaptation field flag is set, its length byte plus that many bytes are
            // skipped before the payload.
            if ((data[offset + 3].toInt() and 0x20) != 0) {
                payloadStart += 1 + (data[payloadStart].toInt() and 255)
            }
            val pktEnd = offset + 188
            if (payloadStart >= pktEnd) {
                offset = pktEnd
                continue
            }
            if (pid == 0) {
                if (pusi) {
                    var ptr = psiTableStart(data, payloadStart, pktEnd) ?: -1
                    if (ptr >= 0) {
                        // Skips the 8 PAT section header bytes to reach the 4-byte program
                        // entries.
                        ptr += 8
                        while (ptr + 4 <= pktEnd) {
                            val prog = ((data[ptr].toInt() and 255) shl 8) or (data[ptr + 1].toInt() and 255)
                            val pmtRef = ((data[ptr + 2].toInt() and 0x1F) shl 8) or (data[ptr + 3].toInt() and 255)
                            ptr += 4
                            // Program number 0 points to the network PID rather than a PMT, so it
                            // is passed over; the first other program wins, and a later PAT
                            // overwrites it.
                            if (prog != 0) {
                                pmtPid = pmtRef
                                break
                            }
                        }
                    }
                }
            } else if (pid == pmtPid && pusi && pmtPid > 0) {
                val sOff = psiTableStart(data, payloadStart, pktEnd) ?: -1
                if (sOff >= 0 && sOff + 12 <= pktEnd) {
                    // program_info_length comes from section bytes 10 and 11 and is skipped to
                    // reach the stream loop.
                    val progInfo = ((data[sOff + 10].toInt() and 0x0F) shl 8) or (data[sOff + 11].toInt() and 255)
                    var es = sOff + 12 + progInfo
                    while (es + 5 <= pktEnd) {
                        val streamType = data[es].toInt() and 255
                        val elemPid = ((data[es + 1].toInt() and 0x1F) shl 8) or (data[es + 2].toInt() and 255)
                        val esInfoLen = ((data[es + 3].toInt() and 0x0F) shl 8) or (data[es + 4].toInt() and 255)
                        val infoStart = es + 5
                        // Stops at an entry whose descriptors run past this packet, so a section
                        // spanning packets is read only up to here.
                        if (infoStart + esInfoLen > pktEnd) break
                        val lang = readIso639(data, infoStart, esInfoLen)
                        when (streamType) {
                            // Audio stream_type codes; a PID already recorded adds nothing, which
                            // keeps languages aligned with audioPids.
                            0x03, 0x04, 0x0F, 0x11, 0x81, 0x87 -> {
                                if (audioPids.add(elemPid)) {
                                    streamTypes.add(streamType)
                                    languages.add(lang)
                                }
                            }
                            // Video entries record only the type, with no language.
                            0x1B, 0x24 -> {
                                if (videoPids.add(elemPid)) streamTypes.add(streamType)
                            }
                        }
                        es = infoStart + esInfoLen
                    }
                }
            }
            offset = pktEnd
        }
        return Result(
            videoPids = videoPids.toList(),
            audioPids = audioPids.toList(),
            streamTypes = streamTypes,
            languages = languages,
        )
    }

    fun logProbe(channel: String, result: Result) {
        PlaybackLog.event(
            "MULTI_AUDIO_PROBE",
            "channel=${channel.take(40)} audioPidCount=${result.audioPidCount} " +
                "audioPids=${result.audioPids} videoPids=${result.videoPids} " +
                "streamTypes=${result.streamTypes} languages=${result.languages}",
        )
    }

    /**
     * Reads the pointer field at start and returns the index past the skipped bytes, e.g. pointer
     * 0 gives start + 1; returns null when fewer than 8 section bytes remain in the packet.
     */
    private fun psiTableStart(data: ByteArray, start: Int, end: Int): Int? {
        if (start >= end) return null
        val tableStart = start + 1 + (data[start].toInt() and 255)
        if (tableStart + 8 > end) return null
        return tableStart
    }

    /**
     * Walks tag-length descriptors in the range and returns the first ISO 639 language code (tag
     * 0x0A) lowercased, e.g. 0x0A 0x04 'E' 'N' 'G' 0x00 gives "eng"; returns an empty string when
     * none is found or a descriptor overruns the range.
     */
    private fun readIso639(data: ByteArray, off: Int, len: Int): String {
        var i = off
        val max = (off + len).coerceAtMost(data.size)
        while (i + 4 <= max) {
            val tag = data[i].toInt() and 255
            val tagLen = data[i + 1].toInt() and 255
            if (tag == 0x0A && tagLen >= 3 && i + 5 <= max) {
                val first = (data[i + 2].toInt() and 255).toChar()
                val second = (data[i + 3].toInt() and 255).toChar()
                val third = (data[i + 4].toInt() and 255).toChar()
                return "$first$second$third".lowercase()
            }
            if (tagLen < 0 || i + 2 + tagLen > max) break
            i += 2 + tagLen
        }
        return ""
    }
}
