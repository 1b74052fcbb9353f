/*
 * Scans an MPEG-TS byte stream fed in arbitrary chunks for the first random access point of its
 * video track. Between calls it keeps only the current video PES and a partial packet. feed splits
 * input into 188-byte packets and resynchronises byte by byte on the sync byte. processPacket
 * learns the PMT PID from the PAT and the video and audio PIDs from the PMT, then reassembles
 * video PES payloads. Each finished PES goes through flushPes to scanAnnexB, which classifies NAL
 * units as H.264 or HEVC by the PMT stream type and sets foundRap at the first access point.
 * Callers feed until feed returns false or input ends, then call finish once for the
 * AccessUnitReport.
 */
package space.renlenia.player.data

/**
 * Инкрементальный H.264 RAP scanner по поточным TS-чанкам.
 * Не хранит весь сегмент в памяти.
 */
class H264RapStreamScanner {

    /**
     * Bytes that did not fill a whole packet, or that followed the packet where the access point
     * was found; prepended to the next chunk.
     */
    private var leftover = ByteArray(0)
    /**
     * Input offset of the next unprocessed byte, including bytes skipped while hunting for sync;
     * NAL offsets in the report use this scale.
     */
    private var absoluteOffset = 0L
    /**
     * Counts only bytes of whole processed packets, so after sync losses it is smaller than
     * absoluteOffset.
     */
    private var scannedBytes = 0L

    /**
     * These stay -1 until the PAT and PMT supply them; only the first matching video and audio
     * entries are kept.
     */
    private var pmtPid = -1
    private var videoPid = -1
    private var audioPid = -1
    private var videoStreamType = -1

    private var pesPackets = 0
    private var tsPackets = 0
    private var continuityErrors = 0
    private var syncErrors = 0
    private var nonIdrCount = 0

    /**
     * Once set, the current scanAnnexB call returns and every later feed returns at once, so
     * validIdrCount and nonIdrRapCount end at 1 at most.
     */
    private var foundRap = false
    private var validIdrCount = 0
    private var nonIdrRapCount = 0
    private var firstValidIdrOffset: Int = -1
    private var firstValidIdrPts: Long = -1L

    private var spsSeen = false
    private var ppsSeen = false
    private var audSeen = false

    /**
     * Continuity counter of the last video packet that had a payload; -1 until the first such
     * packet.
     */
    private var expectedCc = -1

    /**
     * Payload of the video PES being reassembled; the same buffer is reused for every PES.
     */
    private var pesPayload = ByteArrayBuffer()
    private var pesPts: Long = -1L
    private var inPes = false
    private var pesPayloadAbsStart: Long = -1L
    // Payload index where each appended packet starts, and that packet's input offset there.
    private val pesSegPos = ArrayList<Int>()
    private val pesSegAbs = ArrayList<Long>()

    /**
     * Every NAL type seen, in insertion order; sorted when the report is built.
     */
    private val nalTypes = LinkedHashSet<Int>()

    /**
     * Scans the completed PES and then resets all per-PES state; an absent or empty PES only
     * clears inPes and is not counted.
     */
    private fun flushPes() {
        if (!inPes || pesPayload.size == 0) {
            inPes = false
            return
        }
        pesPackets++
        scanAnnexB(pesPayload.array(), pesPayload.size, pesPayloadAbsStart, pesPts)
        inPes = false
        pesPayload.clear()
        pesSegPos.clear()
        pesSegAbs.clear()
        pesPayloadAbsStart = -1L
        pesPts = -1L
    }

    /**
     * Counts an access point; offset and PTS are recorded from the first call only.
     */
    private fun markRap(offset: Int, pts: Long, nonIdr: Boolean) {
        validIdrCount++
        if (nonIdr) nonIdrRapCount++
        if (firstValidIdrOffset < 0) {
            firstValidIdrOffset = offset
            firstValidIdrPts = pts
        }
        foundRap = true
    }

    /**
     * HEVC types 16..21 are IRAP pictures and count only after SPS (33) and PPS (34) were seen; 19
     * and 20 are the IDR types, and the other IRAP types are flagged as non-IDR.
     */
    private fun noteHevcNal(nalType: Int, offset: Int, pts: Long) {
        nalTypes.add(nalType)
        when {
            nalType in 16..21 -> {
                if (spsSeen && ppsSeen) {
                    markRap(offset, pts, nonIdr = nalType !in intArrayOf(19, 20))
                }
            }
            nalType in 0..9 -> nonIdrCount++
            nalType == 33 -> spsSeen = true
            nalType == 34 -> ppsSeen = true
            nalType == 35 -> audSeen = true
        }
    }

    /**
     * H.264 type 5 (IDR slice) always counts as an access point. Type 1 counts only after SPS and
     * PPS and when TsSegmentDiagnostic.h264IsIPictureStart accepts it. Types 7, 8 and 9 mark SPS,
     * PPS and AUD.
     */
    private fun noteNal(bs: ByteArray, i: Int, len: Int, offset: Int, pts: Long) {
        val type = bs[i].toInt() and 0x1F
        nalTypes.add(type)
        when (type) {
            1 -> {
                nonIdrCount++
                if (spsSeen && ppsSeen && TsSegmentDiagnostic.h264IsIPictureStart(bs, i, len)) {
                    markRap(offset, pts, nonIdr = true)
                }
            }
            5 -> markRap(offset, pts, nonIdr = false)
            7 -> spsSeen = true
            8 -> ppsSeen = true
            9 -> audSeen = true
        }
    }

    /**
     * Skips the pointer field and the 8 section-header bytes, then walks 4-byte program entries;
     * program number 0 is skipped and the PID of the first other program becomes pmtPid.
     */
    private fun parsePat(bs: ByteArray, payloadStart: Int, payloadEnd: Int) {
        val pf = bs[payloadStart].toInt() and 0xFF
        var pos = payloadStart + 1 + pf + 8
        while (pos + 4 <= payloadEnd) {
            val progNum = ((bs[pos].toInt() and 0xFF) shl 8) or (bs[pos + 1].toInt() and 0xFF)
            val pid = ((bs[pos + 2].toInt() and 0x1F) shl 8) or (bs[pos + 3].toInt() and 0xFF)
            if (progNum != 0) {
                pmtPid = pid
                return
            }
            pos += 4
        }
    }

    /**
     * After the pointer field, 12 fixed header bytes end with program_info_length in bytes 10-11.
     * Next come 5-byte stream entries plus their ES info; the loop stops when an entry would
     * overrun the payload.
     */
    private fun parsePmt(bs: ByteArray, payloadStart: Int, payloadEnd: Int) {
        val pf = bs[payloadStart].toInt() and 0xFF
        var pos = payloadStart + 1 + pf
        if (pos + 12 > payloadEnd) return
        val programInfoLen = ((bs[pos + 10].toInt() and 0x0F) shl 8) or (bs[pos + 11].toInt() and 0xFF)
        pos += 12 + programInfoLen
        while (pos + 5 <= payloadEnd) {
            val st = bs[pos].toInt() and 0xFF
            val elementaryPid = ((bs[pos + 1].toInt() and 0x1F) shl 8) or (bs[pos + 2].toInt() and 0xFF)
            val esInfoLen = ((bs[pos + 3].toInt() and 0x0F) shl 8) or (bs[pos + 4].toInt() and 0xFF)
            if (pos + 5 + esInfoLen > payloadEnd) break
            when {
                // 0x1B is reported as h264 and 0x24 as hevc; only the first video entry is taken.
                st == 0x1B || st == 0x24 -> {
                    if (videoPid < 0) {
                        videoPid = elementaryPid
                        videoStreamType = st
                    }
                }
                st == 0x03 || st == 0x04 || st == 0x11 || st == 0x0F || st == 0x81 || st == 0x87 -> {
                    if (audioPid < 0) audioPid = elementaryPid
                }
            }
            pos += 5 + esInfoLen
        }
    }

    /**
     * Builds the 33-bit PTS from 5 bytes with the marker bits masked out; returns -1 when fewer
     * than 5 bytes remain in the array.
     */
    private fun readPts(bs: ByteArray, pos: Int): Long {
        if (pos + 5 > bs.size) return -1L
        val b0 = bs[pos].toInt() and 0xFF
        val b1 = bs[pos + 1].toInt() and 0xFF
        val b2 = bs[pos + 2].toInt() and 0xFF
        val b3 = bs[pos + 3].toInt() and 0xFF
        val b4 = bs[pos + 4].toInt() and 0xFF
        return (((b0 and 0x0E).toLong()) shl 29) or
            (b1.toLong() shl 22) or
            (((b2 and 0xFE).toLong()) shl 14) or
            (b3.toLong() shl 7) or
            ((b4 and 0xFE).toLong() shr 1)
    }

    /**
     * Handles the packet at i: PAT and PMT sections on packets with PUSI, otherwise only the video
     * PID. A PUSI packet flushes the previous PES and starts a new one if it holds a video PES
     * header; other video packets extend the current PES.
     */
    private fun processPacket(bs: ByteArray, i: Int) {
        tsPackets++
        val headerWord = ((bs[i + 1].toInt() and 0x1F) shl 8) or (bs[i + 2].toInt() and 0xFF)
        val pusi = (bs[i + 1].toInt() and 0x40) != 0
        val adaptationField = (bs[i + 3].toInt() shr 4) and 3
        val cc = bs[i + 3].toInt() and 0x0F
        var payloadStart = i + 4
        // Control values 2 and 3 mean an adaptation field whose length byte and contents precede
        // the payload; a start past the packet end means the length was malformed.
        if (adaptationField == 2 || adaptationField == 3) {
            payloadStart += 1 + (bs[i + 4].toInt() and 0xFF)
        }
        val payloadEnd = i + TS_PACKET
        if (payloadStart > payloadEnd) return

        if (headerWord == 0 && pusi) {
            parsePat(bs, payloadStart, payloadEnd)
            return
        }
        // Requiring pmtPid > 0 keeps PID 0, the PAT, from being read as a PMT.
        if (headerWord == pmtPid && pusi && pmtPid > 0) {
            parsePmt(bs, payloadStart, payloadEnd)
            return
        }
        if (videoPid < 0 || headerWord != videoPid) return
        // Adaptation-only packets carry no payload and leave the continuity counter unchanged.
        if (adaptationField == 2) return
        if (payloadStart >= payloadEnd) return

        // The counter must step by 1 modulo 16: after 15 the expected value is 0. A repeated value
        // also counts as an error.
        if (expectedCc >= 0 && cc != ((expectedCc + 1) and 0x0F)) continuityErrors++
        expectedCc = cc

        if (pusi) {
            flushPes()
            // Needs the 9-byte fixed PES header: start code 00 00 01, stream id, length, two flag
            // bytes and header length.
            if (payloadStart + 9 > payloadEnd) return
            if ((bs[payloadStart].toInt() and 0xFF) != 0x00 ||
                (bs[payloadStart + 1].toInt() and 0xFF) != 0x00 ||
                (bs[payloadStart + 2].toInt() and 0xFF) != 0x01
            ) {
                return
            }
            val streamId = bs[payloadStart + 3].toInt() and 0xFF
            // Only stream ids 0xE0..0xEF are video. Otherwise inPes stays false and packets are
            // ignored until the next PUSI.
            val isVideo = streamId in 0xE0..0xEF
            if (!isVideo) return
            val pesHeaderLen = bs[payloadStart + 8].toInt() and 0xFF
            // The top two bits of byte 7 are PTS_DTS_flags; 2 or 3 means a PTS fills the first 5
            // bytes of header data.
            val flags = (bs[payloadStart + 7].toInt() shr 6) and 0x03
            val pts = if (flags >= 2 && pesHeaderLen >= 5) {
                if (payloadStart + 14 <= payloadEnd) {
                    readPts(bs, payloadStart + 9)
                } else -1L
            } else -1L
            val esStart = payloadStart + 9 + pesHeaderLen
            if (esStart > payloadEnd) return
            inPes = true
            pesPts = pts
            // Converts the in-packet position to an input offset: a packet at offset 1880 with
            // esStart 18 bytes into it gives 1898.
            pesPayloadAbsStart = absoluteOffset + (esStart - i)
            pesPayload.clear()
            pesSegPos.clear()
            pesSegAbs.clear()
            // The segment tables map payload positions back to input offsets, because payloads
            // from consecutive packets are separated by headers in the input.
            pesSegPos.add(0)
            pesSegAbs.add(pesPayloadAbsStart)
            pesPayload.append(bs, esStart, payloadEnd - esStart)
        } else if (inPes) {
            pesSegPos.add(pesPayload.size)
            pesSegAbs.add(absoluteOffset + (payloadStart - i))
            pesPayload.append(bs, payloadStart, payloadEnd - payloadStart)
        }
    }

    /**
     * Uses the last segment that starts at or before pos and adds the distance into it. With
     * segments 0→18 and 170→192, pos 175 gives 192+5=197.
     */
    private fun pesAbsOffset(pos: Int, baseOffset: Long): Long {
        var abs = baseOffset + pos
        for (k in pesSegPos.indices) {
            if (pesSegPos[k] > pos) break
            abs = pesSegAbs[k] + (pos - pesSegPos[k])
        }
        return abs
    }

    /**
     * Looks for 4- or 3-byte start codes, checking the 4-byte form first, which needs a byte after
     * it. After each NAL header byte the search resumes, and it returns as soon as an access point
     * was recorded.
     */
    private fun scanAnnexB(bs: ByteArray, len: Int, baseOffset: Long, pts: Long) {
        var j = 0
        while (j + 3 < len) {
            val is4Sc = j + 4 < len &&
                bs[j].toInt() == 0 && bs[j + 1].toInt() == 0 &&
                bs[j + 2].toInt() == 0 && bs[j + 3].toInt() == 1
            val is3Sc = bs[j].toInt() == 0 && bs[j + 1].toInt() == 0 && bs[j + 2].toInt() == 1
            if (is4Sc || is3Sc) {
                val nalIndex = if (is4Sc) j + 4 else j + 3
                // The offset marks the start code rather than the NAL header, narrowed to Int.
                val offset = pesAbsOffset(j, baseOffset).toInt().coerceAtLeast(0)
                if (videoStreamType == 0x24) {
                    // The HEVC NAL type is bits 1-6 of the first header byte.
                    val t = (bs[nalIndex].toInt() shr 1) and 0x3F
                    noteHevcNal(t, offset, pts)
                } else {
                    noteNal(bs, nalIndex, len, offset, pts)
                }
                j = nalIndex + 1
                if (foundRap) return
                continue
            }
            j++
        }
    }

    /**
     * Processes every whole packet of the slice together with leftover bytes. Returns true to ask
     * for more data, and false once an access point was found, also on every call after that. A
     * non-positive length changes nothing.
     */
    fun feed(chunk: ByteArray, offset: Int = 0, length: Int = chunk.size - offset): Boolean {
        if (foundRap || length <= 0) return !foundRap
        val chunkBytes = if (leftover.isEmpty()) {
            chunk.copyOfRange(offset, offset + length)
        } else {
            leftover + chunk.copyOfRange(offset, offset + length)
        }
        leftover = ByteArray(0)

        var i = 0
        while (i + TS_PACKET <= chunkBytes.size) {
            // After a sync loss, advances one byte at a time to the next 0x47 byte and counts each
            // skipped byte.
            if (chunkBytes[i].toInt() != TS_SYNC.toInt()) {
                syncErrors++
                i++
                absoluteOffset++
                continue
            }
            processPacket(chunkBytes, i)
            absoluteOffset += TS_PACKET
            scannedBytes += TS_PACKET
            if (foundRap) {
                leftover = if (i + TS_PACKET < chunkBytes.size) {
                    chunkBytes.copyOfRange(i + TS_PACKET, chunkBytes.size)
                } else ByteArray(0)
                return false
            }
            i += TS_PACKET
        }
        if (i < chunkBytes.size) {
            leftover = chunkBytes.copyOfRange(i, chunkBytes.size)
        }
        return true
    }

    /**
     * If no access point was found, flushes a PES still open so the data up to the end is scanned,
     * then builds the report. totalBytes is the known input size, with 0 or less meaning unknown;
     * complete says whether the input was read to its end.
     */
    fun finish(totalBytes: Long, complete: Boolean): TsSegmentDiagnostic.AccessUnitReport {
        if (!foundRap && inPes) flushPes()

        val videoCodec = when (videoStreamType) {
            0x1B -> "h264"
            0x24 -> "hevc"
            else -> if (videoPid >= 0) "unknown" else "none"
        }
        // Makes the count and the first offset agree: no access point clears offset and PTS, and a
        // count with no offset is reset to 0. The check below logs and clears any mismatch that
        // remains.
        if (validIdrCount <= 0) {
            firstValidIdrOffset = -1
            firstValidIdrPts = -1L
        } else if (firstValidIdrOffset < 0) {
            validIdrCount = 0
            firstValidIdrPts = -1L
        }
        if (validIdrCount > 0 && firstValidIdrOffset < 0 ||
            firstValidIdrOffset >= 0 && validIdrCount <= 0
        ) {
            PlaybackLog.event(
                "RAP_PROBE_INVARIANT_FAILURE",
                "validIdrCount=$validIdrCount firstValidIdrOffset=$firstValidIdrOffset scannedBytes=$scannedBytes",
            )
            validIdrCount = 0
            firstValidIdrOffset = -1
            firstValidIdrPts = -1L
        }

        // Coverage example: 94000 scanned of 188000 gives 50, clamped to 0..100. With an unknown
        // size, a complete scan gives 100 and a partial one -1.
        val pct = when {
            totalBytes > 0 -> ((scannedBytes * 100) / totalBytes).coerceIn(0L, 100L).toInt()
            complete -> 100
            else -> -1
        }
        // The first matching case wins: a found access point outranks scan completeness, and a
        // partial scan without one is not judged further.
        val status = when {
            videoPid < 0 -> "NO_VIDEO_PID"
            validIdrCount > 0 && spsSeen && ppsSeen -> "HAS_RAP_WITH_PARAM_SETS"
            validIdrCount > 0 -> "HAS_RAP_NO_PARAM_SETS"
            !complete -> "RAP_NOT_FOUND_IN_PARTIAL_SCAN"
            spsSeen && ppsSeen -> "PARAM_SETS_NO_RAP"
            pesPackets == 0 -> "NO_VIDEO_PES"
            else -> "NO_IDR"
        }
        return TsSegmentDiagnostic.AccessUnitReport(
            bytes = scannedBytes.toInt().coerceAtLeast(0),
            videoPid = videoPid,
            audioPid = audioPid,
            codec = videoCodec,
            streamType = videoStreamType,
            nalTypesSeen = nalTypes.sorted().joinToString(",").ifBlank { "none" },
            validIdrCount = validIdrCount,
            firstValidIdrOffset = firstValidIdrOffset,
            firstValidIdrPts = firstValidIdrPts,
            spsSeen = spsSeen,
            ppsSeen = ppsSeen,
            audSeen = audSeen,
            pesPackets = pesPackets,
            tsPackets = tsPackets,
            continuityErrors = continuityErrors,
            probeResult = status,
            knownBytes = totalBytes,
            scanReachedEof = complete,
            scannedBytes = scannedBytes,
            scanCoveragePercent = pct,
            nonIdrCount = nonIdrCount,
            syncErrors = syncErrors,
            nonIdrRapCount = nonIdrRapCount,
        )
    }

    /** Минимальный байт-буфер для reassembly PES. */
    class ByteArrayBuffer {
        /**
         * Starts at 4096 bytes and doubles until the needed size fits: appending 200 bytes to 4000
         * grows it to 8192.
         */
        private var buf = ByteArray(4096)
        var size = 0
            private set

        fun append(src: ByteArray, offset: Int, len: Int) {
            if (len <= 0) return
            ensure(size + len)
            System.arraycopy(src, offset, buf, size, len)
            size += len
        }

        /**
         * Returns the backing array itself; only the first size bytes are valid, and a later
         * append may replace the array.
         */
        fun array(): ByteArray = buf

        /**
         * Keeps the capacity, so the next PES reuses the allocation.
         */
        fun clear() {
            size = 0
        }

        private fun ensure(needed: Int) {
            if (needed <= buf.size) return
            var newCap = buf.size
            while (newCap < needed) newCap *= 2
            buf = buf.copyOf(newCap)
        }
    }

    private companion object {
        const val TS_PACKET = 188
        const val TS_SYNC: Byte = 0x47
    }
}
