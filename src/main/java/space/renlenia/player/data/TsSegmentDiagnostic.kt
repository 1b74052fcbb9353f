/*
 * Inspects a byte buffer holding an MPEG transport stream segment and reports how it is laid out.
 * analyzeAccessUnits first walks the PAT and PMT to choose a video PID, an audio PID and the video
 * stream type. It then takes either the HEVC path (stream type 36) or the H.264 path, reassembling
 * the video PES payloads packet by packet and scanning them for Annex B start codes. Along the way
 * it counts random-access pictures, parameter sets, AUDs and continuity-counter gaps, then reduces
 * these to a probeResult label. analyze wraps that result in the older Report. The format
 * functions render either report as one key=value line; all scan state is local to each call.
 */
package space.renlenia.player.data

object TsSegmentDiagnostic {
    /**
     * Fields set to -1 mean the value was not found or not measured.
     */
    data class Report(
        val totalBytes: Int,
        val tsPackets: Int,
        val syncErrors: Int,
        val videoPid: Int,
        val audioPid: Int,
        val firstIdrOffset: Int,
        val firstSpsOffset: Int,
        val firstPpsOffset: Int,
        val idrCount: Int,
        val secondIdrOffset: Int,
        val gopBytesEstimate: Int,
        val independentSegmentsTag: Boolean = false
    )

    /**
     * independentSegmentsTag is not part of the rendered line.
     */
    fun formatReport(r: Report): String =
        "bytes=${r.totalBytes} tsPackets=${r.tsPackets} syncErrors=${r.syncErrors} " +
            "videoPid=${r.videoPid} audioPid=${r.audioPid} " +
            "firstIdrOffset=${r.firstIdrOffset} firstSpsOffset=${r.firstSpsOffset} " +
            "firstPpsOffset=${r.firstPpsOffset} idrCount=${r.idrCount} " +
            "secondIdrOffset=${r.secondIdrOffset} gopBytesEst=${r.gopBytesEstimate}"

    /**
     * Offsets are byte positions and PTS values are 90 kHz ticks; -1 marks absent values.
     * analyzeAccessUnits passes only nonIdrRapCount among the extended fields, so the others keep
     * their defaults, and idrCount and firstIdrByteOffset mirror the valid-IDR fields.
     */
    data class AccessUnitReport(
        val bytes: Int,
        val videoPid: Int,
        val audioPid: Int,
        val codec: String,
        val streamType: Int,
        val nalTypesSeen: String,
        val validIdrCount: Int,
        val firstValidIdrOffset: Int,
        val firstValidIdrPts: Long,
        val spsSeen: Boolean,
        val ppsSeen: Boolean,
        val audSeen: Boolean,
        val pesPackets: Int,
        val tsPackets: Int,
        val continuityErrors: Int,
        val probeResult: String,
        // Extended survey fields; they do not affect probeResult.
        val idrCount: Int = validIdrCount,
        val firstIdrByteOffset: Int = firstValidIdrOffset,
        val knownBytes: Long = -1L,
        val scannedBytes: Long = bytes.toLong(),
        val scanCoveragePercent: Int = -1,
        val scanReachedEof: Boolean = false,
        val nonIdrCount: Int = 0,
        val syncErrors: Int = 0,
        // Random-access pictures that are not IDR pictures (H.264 non-IDR
        // I-slice starts, HEVC CRA/BLA pictures).
        val nonIdrRapCount: Int = 0
    )

    /**
     * audioPid, idrCount, firstIdrByteOffset and syncErrors are held in the report but not printed
     * here.
     */
    fun formatAccessUnit(r: AccessUnitReport): String =
        "bytes=${r.bytes} videoPid=${r.videoPid} codec=${r.codec} streamType=${r.streamType} " +
            "nalTypesSeen=${r.nalTypesSeen} validIdrCount=${r.validIdrCount} " +
            "firstValidIdrOffset=${r.firstValidIdrOffset} firstValidIdrPts=${r.firstValidIdrPts} " +
            "spsSeen=${r.spsSeen} ppsSeen=${r.ppsSeen} audSeen=${r.audSeen} " +
            "pesPackets=${r.pesPackets} tsPackets=${r.tsPackets} " +
            "continuityErrors=${r.continuityErrors} knownBytes=${r.knownBytes} " +
            "scannedBytes=${r.scannedBytes} scanCoveragePercent=${r.scanCoveragePercent} " +
            "scanReachedEof=${r.scanReachedEof} nonIdrCount=${r.nonIdrCount} " +
            "nonIdrRapCount=${r.nonIdrRapCount} " +
            "probeResult=${r.probeResult}"

    /**
     * Counts packets with its own sync walk, then takes the stream details from
     * analyzeAccessUnits.
     */
    fun analyze(data: ByteArray): Report {
        var tsPackets = 0
        var syncErrors = 0
        var i = 0
        // A 0x47 byte counts as a packet start and jumps 188 bytes; any other byte counts as one
        // sync error and moves on by one. Example: 377 bytes with data[0]=0x12, data[1]=0x47 and
        // data[189]=0x47 give syncErrors=1 and tsPackets=2, so a 5-byte gap costs 5 errors.
        while (i + 188 <= data.size) {
            if (data[i] != 0x47.toByte()) {
                syncErrors++
                i++
                continue
            }
            tsPackets++
            i += 188
        }
        val adv = analyzeAccessUnits(data)
        return Report(
            totalBytes = data.size,
            tsPackets = tsPackets,
            syncErrors = syncErrors,
            videoPid = adv.videoPid,
            audioPid = adv.audioPid,
            firstIdrOffset = adv.firstValidIdrOffset,
            firstSpsOffset = if (adv.spsSeen) 0 else -1,
            firstPpsOffset = if (adv.ppsSeen) 0 else -1,
            idrCount = adv.validIdrCount,
            secondIdrOffset = -1,
            gopBytesEstimate = -1
        )
    }

    fun analyzeAccessUnits(
        data: ByteArray,
        forcedVideoPid: Int = -1,
        forcedStreamType: Int = -1
    ): AccessUnitReport {
        // An empty buffer returns the EMPTY report without any scanning.
        if (data.isEmpty()) {
            return emptyReport(0)
        }
        // Parse PAT (PID 0) to find the PMT PID, then PMT to find the video PID.
        val videoSel = parsePatPmt(data)
        val videoPid = videoSel.videoPid
        val audioPid = videoSel.audioPid
        val streamType = videoSel.videoStreamType
        // 27 and 36 are the decimal forms of 0x1B and 0x24, the only video stream types
        // parsePatPmt accepts.
        val nalKnownCodec = when (streamType) {
            27 -> "h264"
            36 -> "hevc"
            else -> if (videoPid >= 0) "unknown" else "none"
        }

        // Without a video PID, only the packet count and the audio PID are filled, and probeResult
        // is NO_VIDEO_PID.
        if (videoPid < 0) {
            val (tsPackets, _) = countTsPackets(data)
            return AccessUnitReport(
                bytes = data.size, videoPid = -1, audioPid = audioPid,
                codec = nalKnownCodec, streamType = streamType,
                nalTypesSeen = "none", validIdrCount = 0,
                firstValidIdrOffset = -1, firstValidIdrPts = -1L,
                spsSeen = false, ppsSeen = false, audSeen = false,
                pesPackets = 0, tsPackets = tsPackets, continuityErrors = 0,
                probeResult = "NO_VIDEO_PID"
            )
        }

        // Any IRAP picture counts as a random-access point for HEVC. The first matching branch
        // wins: for example, an IRAP plus an SPS but no PPS yields HAS_RAP_NO_PARAM_SETS. This
        // ladder has no NO_VIDEO_PES case, so zero PES packets fall through to NO_IDR.
        if (streamType == 36) {
            val hevc = scanHevcFromVideoPes(data, videoPid)
            val hasIrap = hevc.irapCount > 0
            val result = when {
                hasIrap && hevc.spsSeen && hevc.ppsSeen -> "HAS_RAP_WITH_PARAM_SETS"
                hasIrap -> "HAS_RAP_NO_PARAM_SETS"
                hevc.spsSeen && hevc.ppsSeen -> "PARAM_SETS_NO_RAP"
                else -> "NO_IDR"
            }
            return AccessUnitReport(
                bytes = data.size,
                videoPid = videoPid,
                audioPid = audioPid,
                codec = "hevc",
                streamType = streamType,
                nalTypesSeen = hevc.nalTypesSeen,
                validIdrCount = hevc.irapCount,
                firstValidIdrOffset = hevc.firstIrapOffset,
                firstValidIdrPts = hevc.firstIrapPts,
                spsSeen = hevc.spsSeen,
                ppsSeen = hevc.ppsSeen,
                audSeen = hevc.audSeen,
                pesPackets = hevc.pesPackets,
                tsPackets = hevc.tsPackets,
                continuityErrors = hevc.continuityErrors,
                nonIdrRapCount = hevc.nonIdrRaps,
                probeResult = result
            )
        }

        // Every stream type other than 36 takes this H.264 path.
        val h264 = scanH264FromVideoPes(data, videoPid)
        // IDR slices (nal 5) and non-IDR slices that start an I picture
        // (nal 1 with first_mb_in_slice == 0 and slice_type 2/7) both count.
        val validIdrCount = h264.idrCount
        val firstValidIdrOffset = if (validIdrCount > 0) h264.firstIdrOffset else -1
        val firstValidIdrPts = if (validIdrCount > 0) h264.firstIdrPts else -1L
        // The first matching branch wins. For example, validIdrCount=2 with spsSeen=true and
        // ppsSeen=false gives HAS_RAP_NO_PARAM_SETS. NO_VIDEO_PES is tried only after the
        // parameter-set check, and with no PES packets no parameter set can have been seen.
        val result = when {
            validIdrCount > 0 && h264.spsSeen && h264.ppsSeen -> "HAS_RAP_WITH_PARAM_SETS"
            validIdrCount > 0 -> "HAS_RAP_NO_PARAM_SETS"
            h264.spsSeen && h264.ppsSeen -> "PARAM_SETS_NO_RAP"
            h264.pesPackets == 0 -> "NO_VIDEO_PES"
            else -> "NO_IDR"
        }
        return AccessUnitReport(
            bytes = data.size,
            videoPid = videoPid,
            audioPid = audioPid,
            codec = if (streamType == 27) "h264" else nalKnownCodec,
            streamType = streamType,
            nalTypesSeen = h264.nalTypesSeen,
            validIdrCount = validIdrCount,
            firstValidIdrOffset = firstValidIdrOffset,
            firstValidIdrPts = firstValidIdrPts,
            spsSeen = h264.spsSeen,
            ppsSeen = h264.ppsSeen,
            audSeen = h264.audSeen,
            pesPackets = h264.pesPackets,
            tsPackets = h264.tsPackets,
            continuityErrors = h264.continuityErrors,
            nonIdrRapCount = h264.nonIdrRaps,
            probeResult = result
        )
    }

    private fun emptyReport(bytes: Int) = AccessUnitReport(
        bytes = bytes, videoPid = -1, audioPid = -1, codec = "none",
        streamType = -1, nalTypesSeen = "none", validIdrCount = 0,
        firstValidIdrOffset = -1, firstValidIdrPts = -1L, spsSeen = false,
        ppsSeen = false, audSeen = false, pesPackets = 0, tsPackets = 0,
        continuityErrors = 0, probeResult = "EMPTY"
    )

    /**
     * Each field is -1 when the PAT/PMT walk did not find it.
     */
    private data class PmtInfo(val videoPid: Int, val audioPid: Int, val videoStreamType: Int)

    /**
     * Sync is found the same way as in analyze. The PMT PID comes from a PAT packet, and PMT
     * packets are read only once that PID is known, so a PMT that appears before its PAT is
     * ignored. Only the section bytes inside one packet are read; a table that continues into the
     * next packet is cut at the packet end. The first video and first audio entries found win,
     * even across repeated PMTs.
     */
    private fun parsePatPmt(data: ByteArray): PmtInfo {
        var pmtPid = -1
        var videoPid = -1
        var audioPid = -1
        var videoStreamType = -1
        var i = 0
        while (i + 188 <= data.size) {
            if (data[i] != 0x47.toByte()) { i++; continue }
            val b1 = data[i + 1].toInt() and 0xff
            val b2 = data[i + 2].toInt() and 0xff
            // The PID is the low 5 bits of byte 1 followed by byte 2. For example, 0x41 0x00 gives
            // PID 256 with payload_unit_start set.
            val pid = ((b1 and 0x1f) shl 8) or b2
            val pusi = (b1 and 0x40) != 0
            // adaptation_field_control: 2 means adaptation field only and 3 means adaptation field
            // then payload. The payload begins after the length byte and that many adaptation
            // bytes.
            val afc = (data[i + 3].toInt() shr 4) and 0x3
            var p = i + 4
            if (afc == 2 || afc == 3) {
                val af = data[p].toInt() and 0xff
                p += 1 + af
            }
            // Packets with no payload left inside their 188 bytes are skipped.
            if (p >= i + 188) { i += 188; continue }
            val payloadStart = p

            if (pid == 0) {
                // PAT
                if (pusi) {
                    var q = payloadStart
                    // When payload_unit_start is set, a pointer field comes before the section and
                    // gives how many bytes to skip.
                    val pointer = data[q].toInt() and 0xff
                    q += 1 + pointer
                    // section header: table_id(1) ... skip to program loop
                    q += 8  // table_id(1)+section_syntax/len(2)+tsid(2)+version(1)+sec#(1)+last#(1)
                    // program entries up to the packet end
                    val end = i + 188
                    // Each program entry is 4 bytes: a 16-bit program_number and a 13-bit PID.
                    // Program 0 is skipped, and the first nonzero program sets pmtPid. Example: 00
                    // 01 E1 00 gives program 1 with PMT PID 256.
                    while (q + 4 <= end) {
                        val pn = ((data[q].toInt() and 0xff) shl 8) or (data[q + 1].toInt() and 0xff)
                        val pm = ((data[q + 2].toInt() and 0x1f) shl 8) or (data[q + 3].toInt() and 0xff)
                        if (pn != 0) { pmtPid = pm; break }
                        q += 4
                    }
                }
            } else if (pid == pmtPid && pusi && pmtPid > 0) {
                var q = payloadStart
                val pointer = data[q].toInt() and 0xff
                q += 1 + pointer
                // The fixed 12-byte PMT header must fit inside this packet, or the packet is
                // skipped.
                if (q + 12 > i + 188) { i += 188; continue }
                // table_id(1)+flags/len(2)+program(2)+version(1)+sec#(1)
                // +last#(1)+PCR_PID(2)+program_info_length(2) = 12 bytes
                q += 12
                // program_info_length is the low 12 bits of the last two header bytes. Example: F0
                // 06 gives 6, so 6 descriptor bytes are skipped.
                val programInfoLength = ((data[q - 2].toInt() and 0x0f) shl 8) or
                    (data[q - 1].toInt() and 0xff)
                q += programInfoLength
                val end = i + 188
                // Each elementary-stream entry is at least 5 bytes. Example: 1B E1 01 F0 00 is
                // H.264 on PID 257 with no descriptors.
                while (q + 5 <= end) {
                    val streamType = data[q].toInt() and 0xff
                    val esPid = ((data[q + 1].toInt() and 0x1f) shl 8) or (data[q + 2].toInt() and 0xff)
                    val esInfoLen = ((data[q + 3].toInt() and 0xf) shl 8) or (data[q + 4].toInt() and 0xff)
                    q += 5 + esInfoLen
                    // An entry whose descriptors run past the packet end stops the loop, and that
                    // entry is not used.
                    if (q > end) break
                    when (streamType) {
                        // 0x1B = H.264, 0x24 = HEVC
                        0x1B, 0x24 -> if (videoPid < 0) {
                            videoPid = esPid
                            videoStreamType = streamType
                        }
                        // MPEG audio, AAC (ADTS/LATM), AC-3 and E-AC-3
                        0x03, 0x04, 0x0F, 0x11, 0x81, 0x87 -> if (audioPid < 0) audioPid = esPid
                    }
                }
            }
            i += 188
        }
        return PmtInfo(videoPid, audioPid, videoStreamType)
    }

    private data class H264Scan(
        val nalTypesSeen: String,
        val idrCount: Int,
        val firstIdrOffset: Int,
        val firstIdrPts: Long,
        val spsSeen: Boolean,
        val ppsSeen: Boolean,
        val audSeen: Boolean,
        val pesPackets: Int,
        val tsPackets: Int,
        val continuityErrors: Int,
        // Non-IDR (nal type 1) slices that parse as the start of an I picture
        // (first_mb_in_slice==0 && slice_type 2/7); these are also included
        // in idrCount.
        val nonIdrRaps: Int = 0
    )

    // Finds Annex B start codes (3- or 4-byte) in `buf` and records the
    // offset, H.264 NAL type and header index of each NAL unit.
    private fun scanAnnexBH264(buf: ByteArray): List<NalHit> {
        /**
         * Four-byte start codes are checked first, so 00 00 00 01 records its first zero as the
         * offset. The type is the low 5 bits of the next byte. Example: 00 00 00 01 67 gives
         * offset 0, type 7 and header index 4. Scanning resumes after the header byte.
         */
        val hits = ArrayList<NalHit>()
        var i = 0
        /**
         * Requiring i+3 below the size, and i+4 below it for the four-byte form, keeps the NAL
         * header byte inside the buffer.
         */
        while (i + 3 < buf.size) {
            val four = i + 4 < buf.size && buf[i] == 0.toByte() && buf[i + 1] == 0.toByte() &&
                buf[i + 2] == 0.toByte() && buf[i + 3] == 1.toByte()
            val three = buf[i] == 0.toByte() && buf[i + 1] == 0.toByte() && buf[i + 2] == 1.toByte()
            if (four) {
                val header = i + 4
                val type = buf[header].toInt() and 0x1f
                hits.add(NalHit(i, type, header)); i = header + 1
            } else if (three) {
                val header = i + 3
                val type = buf[header].toInt() and 0x1f
                hits.add(NalHit(i, type, header)); i = header + 1
            } else { i++ }
        }
        return hits
    }

    private data class HevcScan(
        val nalTypesSeen: String,
        val irapCount: Int,
        val firstIrapOffset: Int,
        val firstIrapPts: Long,
        val spsSeen: Boolean,
        val ppsSeen: Boolean,
        val audSeen: Boolean,
        val pesPackets: Int,
        val tsPackets: Int,
        val continuityErrors: Int,
        // HEVC IRAP pictures that are not IDR_W_RADL/IDR_N_LP (i.e. BLA/CRA);
        // these are also included in irapCount.
        val nonIdrRaps: Int = 0
    )

    /**
     * offset is where the start code begins in the scanned buffer; headerIdx is the NAL header
     * byte that h264IsIPictureStart reads from.
     */
    private data class NalHit(val offset: Int, val type: Int, val headerIdx: Int)

    // Extract contiguous video PES payloads for the given PID, then scan for
    // Annex B NAL start codes inside those payloads. The PTS from the PES
    // header is recorded for the first random-access picture found.
    private fun scanH264FromVideoPes(data: ByteArray, videoPid: Int): H264Scan {
        /**
         * The linked set keeps NAL types in first-seen order and drops repeats, which sets the
         * order of nalTypesSeen.
         */
        val nalTypes = linkedSetOf<Int>()
        var idrCount = 0
        var firstIdrOffset = -1
        var firstIdrPts = -1L
        var spsSeen = false
        var ppsSeen = false
        var audSeen = false
        var pesPackets = 0
        var nonIdrRaps = 0
        var tsPackets = 0
        var continuityErrors = 0

        // PES reassembly state
        var pesBuf = ByteArray(0)
        var pesStartOffset = -1
        var pesPts = -1L
        var pesPending = false

        var i = 0
        /**
         * -1 means no video packet has been seen yet, so the first one is never counted as a gap.
         */
        var lastCc = -1
        while (i + 188 <= data.size) {
            if (data[i] != 0x47.toByte()) { i++; continue }
            // Every synced packet counts here, whatever its PID.
            tsPackets++
            val b1 = data[i + 1].toInt() and 0xff
            val b2 = data[i + 2].toInt() and 0xff
            val pid = ((b1 and 0x1f) shl 8) or b2
            val pusi = (b1 and 0x40) != 0
            val b3 = data[i + 3].toInt() and 0xff
            val afc = (b3 shr 4) and 0x3
            val cc = b3 and 0xf
            var p = i + 4
            if (afc == 2 || afc == 3) {
                val af = data[p].toInt() and 0xff
                p += 1 + af
            }
            val end = i + 188
            // Only video-PID packets carrying payload bytes are used; adaptation-only packets take
            // no part, not even in the continuity check.
            if (pid == videoPid && afc != 2 && p < end) {
                // Check continuity counter: each packet in a stream must
                // increment the CC by 1 (mod 16). A gap indicates lost packets.
                if (lastCc >= 0 && cc != (lastCc + 1) and 0xf) {
                    continuityErrors++
                }
                lastCc = cc
                // A unit start closes the PES gathered so far, so it must be scanned before pesBuf
                // is replaced.
                if (pusi) {
                    // Flush previous PES
                    if (pesPending && pesBuf.isNotEmpty()) {
                        pesPackets++
                        for (hit in scanAnnexBH264(pesBuf)) {
                            nalTypes.add(hit.type)
                            val absIdx = if (pesStartOffset >= 0) pesStartOffset + hit.offset else hit.offset
                            when (hit.type) {
                                5 -> { idrCount++; if (firstIdrOffset < 0) { firstIdrOffset = absIdx; firstIdrPts = pesPts } }
                                1 -> if (h264IsIPictureStart(pesBuf, hit.headerIdx, pesBuf.size)) {
                                    // Non-IDR slice starting an I picture: counted as a
                                    // random-access point and as a non-IDR one.
                                    idrCount++
                                    nonIdrRaps++
                                    if (firstIdrOffset < 0) { firstIdrOffset = absIdx; firstIdrPts = pesPts }
                                }
                                7 -> spsSeen = true
                                8 -> ppsSeen = true
                                9 -> audSeen = true
                            }
                        }
                        pesStartOffset = -1
                        pesPts = -1L
                    }
                    // If the new header fails the checks below, pesPending stays false and the
                    // following packets are dropped until the next unit start.
                    pesBuf = ByteArray(0)
                    pesPending = false
                    // PES header: 0x000001 sid plen flags flags len then payload
                    val hdrStart = p
                    // This needs a 00 00 01 prefix and a stream_id in 0xE0..0xEF, the video stream
                    // ids.
                    if (hdrStart + 9 <= end &&
                        data[hdrStart] == 0.toByte() && data[hdrStart + 1] == 0.toByte() &&
                        data[hdrStart + 2] == 1.toByte() &&
                        (data[hdrStart + 3].toInt() and 0xff) in 0xE0..0xEF
                    ) {
                        // PES_header_data_length is at byte 8, and the top two bits of byte 7 are
                        // PTS_DTS_flags, where 2 or 3 means a PTS is present. Reading it needs the
                        // full 5 PTS bytes inside the packet.
                        val headerLen = data[hdrStart + 8].toInt() and 0xff
                        val ptsDtsFlags = (data[hdrStart + 7].toInt() shr 6) and 0x3
                        val pts = if (ptsDtsFlags >= 2 && headerLen >= 5 && hdrStart + 14 <= end) {
                            readPesPts(data, hdrStart + 9)
                        } else -1L
                        // Example: headerLen 5 puts the payload at hdrStart+14. If this equals
                        // end, the buffer starts empty, but later packets still append to it.
                        val payloadStart = hdrStart + 9 + headerLen
                        if (payloadStart <= end) {
                            pesPending = true
                            pesPts = pts
                            pesStartOffset = payloadStart
                            pesBuf = data.copyOfRange(payloadStart, end)
                        }
                    }
                } else if (pesPending) {
                    // Continuation packets append everything after their adaptation field. Each
                    // append builds a new array.
                    pesBuf += data.copyOfRange(p, end)
                }
            }
            i += 188
        }
        // Flush last pending PES
        if (pesPending && pesBuf.isNotEmpty()) {
            pesPackets++
            for (hit in scanAnnexBH264(pesBuf)) {
                nalTypes.add(hit.type)
                val absIdx = if (pesStartOffset >= 0) pesStartOffset + hit.offset else hit.offset
                when (hit.type) {
                    5 -> { idrCount++; if (firstIdrOffset < 0) { firstIdrOffset = absIdx; firstIdrPts = pesPts } }
                    1 -> if (h264IsIPictureStart(pesBuf, hit.headerIdx, pesBuf.size)) {
                        idrCount++
                        nonIdrRaps++
                        if (firstIdrOffset < 0) { firstIdrOffset = absIdx; firstIdrPts = pesPts }
                    }
                    7 -> spsSeen = true
                    8 -> ppsSeen = true
                    9 -> audSeen = true
                }
            }
        }
        /**
         * This keeps the count and the first offset consistent: with no random-access point the
         * offset and PTS are -1, and a count with no recorded offset is reset to 0.
         */
        if (idrCount <= 0) {
            firstIdrOffset = -1; firstIdrPts = -1L
        } else if (firstIdrOffset < 0) {
            idrCount = 0; firstIdrPts = -1L
        }
        return H264Scan(
            nalTypesSeen = nalTypes.joinToString(",").ifBlank { "none" },
            idrCount = idrCount,
            firstIdrOffset = firstIdrOffset,
            firstIdrPts = firstIdrPts,
            spsSeen = spsSeen,
            ppsSeen = ppsSeen,
            audSeen = audSeen,
            pesPackets = pesPackets,
            tsPackets = tsPackets,
            continuityErrors = continuityErrors,
            nonIdrRaps = nonIdrRaps
        )
    }

    /**
     * This mirrors scanH264FromVideoPes, with three differences. The PES stream_id is not checked,
     * slice headers are not parsed, and NAL types 16..21 count as random-access points. The first
     * IRAP's offset and PTS are recorded the same way.
     */
    private fun scanHevcFromVideoPes(data: ByteArray, videoPid: Int): HevcScan {
        val nalTypes = linkedSetOf<Int>()
        var irapCount = 0
        var firstIrapOffset = -1
        var firstIrapPts = -1L
        var spsSeen = false
        var ppsSeen = false
        var audSeen = false
        var pesPackets = 0
        var tsPackets = 0
        var continuityErrors = 0
        // IRAP pictures (NAL types 16..21) other than IDR_W_RADL/IDR_N_LP
        // (19/20), i.e. BLA/CRA pictures.
        var nonIdrRaps = 0

        var pesBuf = ByteArray(0)
        var pesStartOffset = -1
        var pesPts = -1L
        var pesPending = false
        var lastCc = -1

        var i = 0
        while (i + 188 <= data.size) {
            if (data[i] != 0x47.toByte()) { i++; continue }
            tsPackets++
            val b1 = data[i + 1].toInt() and 0xff
            val b2 = data[i + 2].toInt() and 0xff
            val pid = ((b1 and 0x1f) shl 8) or b2
            val pusi = (b1 and 0x40) != 0
            val b3 = data[i + 3].toInt() and 0xff
            val afc = (b3 shr 4) and 0x3
            val cc = b3 and 0xf
            var p = i + 4
            if (afc == 2 || afc == 3) {
                val af = data[p].toInt() and 0xff
                p += 1 + af
            }
            val end = i + 188
            if (pid == videoPid && afc != 2 && p < end) {
                if (lastCc >= 0 && cc != (lastCc + 1) and 0xf) continuityErrors++
                lastCc = cc
                if (pusi) {
                    if (pesPending && pesBuf.isNotEmpty()) {
                        pesPackets++
                        scanAnnexBHevc(pesBuf).forEach { (off, typ) ->
                            nalTypes.add(typ)
                            val absIdx = if (pesStartOffset >= 0) pesStartOffset + off else off
                            when (typ) {
                                in 16..21 -> {
                                    irapCount++
                                    if (typ != 19 && typ != 20) nonIdrRaps++
                                    if (firstIrapOffset < 0) { firstIrapOffset = absIdx; firstIrapPts = pesPts }
                                }
                                // Both 32 and 33 set spsSeen, so a NAL of type 32 alone marks
                                // spsSeen.
                                32 -> spsSeen = true
                                33 -> spsSeen = true
                                34 -> ppsSeen = true
                                35 -> audSeen = true
                            }
                        }
                        pesStartOffset = -1
                        pesPts = -1L
                    }
                    pesBuf = ByteArray(0); pesPending = false
                    val hdrStart = p
                    if (hdrStart + 9 <= end &&
                        data[hdrStart] == 0.toByte() && data[hdrStart + 1] == 0.toByte() &&
                        data[hdrStart + 2] == 1.toByte()
                    ) {
                        val headerLen = data[hdrStart + 8].toInt() and 0xff
                        val ptsDtsFlags = (data[hdrStart + 7].toInt() shr 6) and 0x3
                        val pts = if (ptsDtsFlags >= 2 && headerLen >= 5 && hdrStart + 14 <= end) {
                            readPesPts(data, hdrStart + 9)
                        } else -1L
                        val payloadStart = hdrStart + 9 + headerLen
                        if (payloadStart <= end) {
                            pesPending = true
                            pesPts = pts
                            pesStartOffset = payloadStart
                            pesBuf = data.copyOfRange(payloadStart, end)
                        }
                    }
                } else if (pesPending) {
                    pesBuf += data.copyOfRange(p, end)
                }
            }
            i += 188
        }
        if (pesPending && pesBuf.isNotEmpty()) {
            pesPackets++
            scanAnnexBHevc(pesBuf).forEach { (off, typ) ->
                nalTypes.add(typ)
                val absIdx = if (pesStartOffset >= 0) pesStartOffset + off else off
                when (typ) {
                    in 16..21 -> {
                        irapCount++
                        if (typ != 19 && typ != 20) nonIdrRaps++
                        if (firstIrapOffset < 0) { firstIrapOffset = absIdx; firstIrapPts = pesPts }
                    }
                    32 -> spsSeen = true
                    33 -> spsSeen = true
                    34 -> ppsSeen = true
                    35 -> audSeen = true
                }
            }
        }
        if (irapCount <= 0) { firstIrapOffset = -1; firstIrapPts = -1L }
        return HevcScan(
            nalTypesSeen = nalTypes.joinToString(",").ifBlank { "none" },
            irapCount = irapCount,
            firstIrapOffset = firstIrapOffset,
            firstIrapPts = firstIrapPts,
            spsSeen = spsSeen,
            ppsSeen = ppsSeen,
            audSeen = audSeen,
            pesPackets = pesPackets,
            tsPackets = tsPackets,
            continuityErrors = continuityErrors,
            nonIdrRaps = nonIdrRaps
        )
    }

    // Annex B start-code scan returning (start code offset, HEVC NAL type) pairs.
    private fun scanAnnexBHevc(buf: ByteArray): List<Pair<Int, Int>> {
        val out = mutableListOf<Pair<Int, Int>>()
        var i = 0
        while (i + 3 < buf.size) {
            val four = i + 4 < buf.size &&
                buf[i] == 0.toByte() && buf[i + 1] == 0.toByte() &&
                buf[i + 2] == 0.toByte() && buf[i + 3] == 1.toByte()
            val three = buf[i] == 0.toByte() && buf[i + 1] == 0.toByte() && buf[i + 2] == 1.toByte()
            when {
                four -> {
                    val nalIdx = i + 4
                    // The HEVC type is bits 6..1 of the first header byte, read as (byte shr 1)
                    // and 0x3f. Examples: 0x40 gives 32, 0x26 gives 19 and 0x2A gives 21.
                    val nalType = (buf[nalIdx].toInt() and 0xff shr 1) and 0x3f
                    out.add(i to nalType); i = nalIdx + 1
                }
                three -> {
                    val nalIdx = i + 3
                    val nalType = (buf[nalIdx].toInt() and 0xff shr 1) and 0x3f
                    out.add(i to nalType); i = nalIdx + 1
                }
                else -> i++
            }
        }
        return out
    }

    /**
     * This uses the same sync walk as analyze and returns (packets, sync errors).
     */
    private fun countTsPackets(data: ByteArray): Pair<Int, Int> {
        var tsPackets = 0
        var syncErrors = 0
        var i = 0
        while (i + 188 <= data.size) {
            if (data[i] != 0x47.toByte()) { syncErrors++; i++; continue }
            tsPackets++; i += 188
        }
        return tsPackets to syncErrors
    }

    // Parses the start of an H.264 slice header following the NAL header byte
    // at buf[headerIdx] (reading no further than `size`) and returns true only
    // when first_mb_in_slice == 0 and slice_type is an I slice (2 or 7).
    // A header cut off before both values are read is rejected.
    fun h264IsIPictureStart(buf: ByteArray, headerIdx: Int, size: Int): Boolean {
        // Reading starts at the byte after the one-byte H.264 NAL header. Any read past size
        // returns -1, which makes the result false.
        var pos = headerIdx + 1
        var bitPos = 0
        var zeroRun = 0
        fun readBit(): Int {
            if (pos >= size) return -1
            // At a byte boundary, a 0x03 that follows two zero bytes is an emulation-prevention
            // byte and is skipped before the next bit is read.
            if (bitPos == 0 && zeroRun >= 2 && buf[pos].toInt() == 3) {
                pos++; zeroRun = 0 // skip one emulation-prevention byte (0x00 0x00 0x03)
                if (pos >= size) return -1
            }
            val bit = (buf[pos].toInt() and 0xff shr (7 - bitPos)) and 1
            bitPos++
            if (bitPos == 8) {
                bitPos = 0
                // zeroRun is updated only when a whole byte has been used, so it counts
                // consecutive zero bytes in the slice data.
                zeroRun = if (buf[pos].toInt() == 0) zeroRun + 1 else 0
                pos++
            }
            return bit
        }
        // This reads an unsigned Exp-Golomb value: count the leading zeros up to a 1, then read
        // that many more bits. A run of more than 20 zeros is rejected as -1.
        fun readUe(): Int {
            var leadingZeros = 0
            while (true) {
                val b = readBit(); if (b < 0) return -1
                if (b == 1) break
                leadingZeros++
                if (leadingZeros > 20) return -1
            }
            var code = 0
            repeat(leadingZeros) { val b = readBit(); if (b < 0) return -1; code = (code shl 1) or b }
            return (1 shl leadingZeros) - 1 + code
        }
        // Both values are read before the test. Example: the byte 0xB8 (1011 1000) gives
        // first_mb_in_slice 0 from the leading 1, then slice_type 2 from 011, so the result is
        // true. 0x88 gives 0 and then 7, which is also true.
        val firstMbInSlice = readUe()
        val sliceType = readUe()
        if (firstMbInSlice != 0) return false
        // slice_type values 2 and 7 both mean "I slice" (7 is just the
        // "all slices in this picture are of the same type" variant).
        return sliceType == 2 || sliceType == 7
    }

    // PTS (90 kHz) from the 5-byte PTS field starting at `start`.
    private fun readPesPts(data: ByteArray, start: Int): Long {
        // All five PTS bytes must lie inside data.
        if (start + 4 >= data.size) return -1L
        val b0 = data[start].toLong() and 0xff
        val b1 = data[start + 1].toLong() and 0xff
        val b2 = data[start + 2].toLong() and 0xff
        val b3 = data[start + 3].toLong() and 0xff
        val b4 = data[start + 4].toLong() and 0xff
        // The 33 bits are collected while the marker bits are dropped. Example: 21 00 05 BF 21
        // gives 65536 + 24448 + 16 = 90000, which is one second at 90 kHz.
        return ((b0 and 0xe) shl 29) or (b1 shl 22) or ((b2 and 0xfe) shl 14) or (b3 shl 7) or
               ((b4 and 0xfe) shr 1)
    }
}
