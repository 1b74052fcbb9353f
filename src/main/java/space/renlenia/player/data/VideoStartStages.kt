package space.renlenia.player.data

import android.os.SystemClock

/**
 * Video başlangıç aşamalarını (A..H) ölçer ve siyah ekranın hangi aşamada
 * takıldığını loglar.
 */
object VideoStartStages {
    /**
     * These indices are positions in both NAMES and the stage times, and their order is the
     * expected start order that last() and blackScreenReason() rely on.
     */
    const val A = 0
    const val B = 1
    const val C = 2
    const val D = 3
    const val E = 4
    const val F = 5
    const val G = 6
    const val H = 7

    private val NAMES = arrayOf(
        "A_MANIFEST_RECEIVED",
        "B_MEDIA_SEGMENT_RECEIVED",
        "C_EXTRACTOR_VIDEO_FORMAT_FOUND",
        "D_VIDEO_FORMAT_TO_RENDERER",
        "E_DECODER_INIT_REQUESTED",
        "F_DECODER_INITIALIZED",
        "G_FIRST_VIDEO_INPUT_BUFFER",
        "H_FIRST_RENDERED_FRAME"
    )

    /**
     * -1 means no tune yet, and mark() and logVerdict() do nothing until onTune() sets a value of
     * 0 or more.
     */
    @Volatile
    var generation: Int = -1
        private set
    @Volatile
    private var channel: String = ""
    @Volatile
    private var sourceKey: String = ""
    @Volatile
    private var tuneAt: Long = 0L

    /** Son aşamanın geldiği zaman. */
    @Volatile
    private var lastStageAt: Long = 0L

    /** Bu yayinda audio calisiyor mu. */
    @Volatile
    var audioAdvancing: Boolean = false
        private set

    /** Aktif video kod cozücüsünün adi. Yayin acilisinda sifirlanir. */
    @Volatile
    var videoDecoderName: String = ""
        private set

    /** Her aşamanın tune'dan itibaren ms değeri. -1L = henüz gelmedi. */
    private val at = LongArray(8) { -1L }
    @Volatile
    private var verdictLogged: Boolean = false
    @Volatile
    private var firstOutputReleased: Boolean = false

    /**
     * Yeni yayın başladı: aşama kayıtlarını ve durumları sıfırla.
     */
    @Synchronized
    fun onTune(generation: Int, channelName: String, sk: String) {
        this.generation = generation
        this.channel = channelName.take(40)
        this.sourceKey = sk
        // lastStageAt starts at the tune time, so msSinceLastStage() counts from the tune until
        // the first stage arrives.
        this.tuneAt = SystemClock.elapsedRealtime()
        this.lastStageAt = tuneAt
        for (i in at.indices) at[i] = -1L
        audioAdvancing = false
        videoDecoderName = ""
        firstOutputReleased = false
        verdictLogged = false
    }

    fun tuneAgeMs(): Long = SystemClock.elapsedRealtime() - tuneAt

    /** Bu aşamaya bu yayında ulaşıldı mı? */
    fun reached(stage: Int): Boolean =
        stage in at.indices && at[stage] >= 0L

    /** Son geçilen aşama (hiç gelmediyse -1). */
    fun last(): Int {
        // The scan runs from H downward, so the furthest stage wins even if earlier ones were
        // skipped. For example, times of A=120 and C=300 give C.
        for (i in 7 downTo 0) if (at[i] >= 0L) return i
        return -1
    }
    /**
     * The generation check drops reports from an earlier tune that arrive after a new onTune().
     */
    fun noteAudioAdvancing(gen: Int = generation) { if (gen == generation) audioAdvancing = true }
    fun noteFirstOutputReleased(gen: Int) {
        if (gen == generation) firstOutputReleased = true
    }

    /** Aktif video decoder adını kaydeder. */
    fun noteVideoDecoder(name: String) {
        videoDecoderName = name
    }

    /**
     * İlk kare hâlâ gelmediyse, takılmayı sınıflandıran tek satırlık hükmü
     * yayın başına bir kez loglar.
     */
    @Synchronized
    fun logVerdict(trigger: String, extra: String = "") {
        // The verdict is logged at most once per tune, only after a tune, and only while the first
        // frame is still missing.
        if (verdictLogged || generation < 0 || reached(H)) return
        // Tune'dan sonraki ilk 3 sn içinde hüküm verilmez.
        if (tuneAgeMs() < 3000L) return
        // The flag is set only after 3 s, so earlier triggers leave the verdict open for a later
        // trigger.
        verdictLogged = true
        val last = last()
        val audio = if (audioAdvancing) "AUDIO_OK_VIDEO_NO_FRAME" else "NO_AUDIO_NO_VIDEO"
        PlaybackLog.event(
            "BLACK_SCREEN_VERDICT",
            "channel=$channel sourceKey=$sourceKey generation=$generation " +
                "trigger=$trigger lastStage=${name(last)} reason=${blackScreenReason()} " +
                "verdict=$audio decoder=${videoDecoderName.ifBlank { "-" }} " +
                "tuneAgeMs=${tuneAgeMs()} stagesMs=${at.contentToString()} " +
                "decoderMode=${PlaybackCompat.decoderMode} " +
                "hlsCompat=${PlaybackCompat.hlsCompatProfile}" +
                (if (extra.isNotBlank()) " $extra" else "")
        )
    }

    /**
     * Aşama geldiğinde çağrılır. Aynı aşama bir yayında birden fazla tetiklense de
     * sadece ilkini loglar ve tune'dan itibaren geçen ms değerini kaydeder.
     */
    @Synchronized
    fun mark(stage: Int, gen: Int = generation, detail: String = "") {
        // Calls from a stale generation, calls before any tune, and out-of-range stages are
        // ignored.
        if (gen != generation || generation < 0 || stage < 0 || stage >= at.size) return
        // The first arrival wins, and repeated calls keep the original time without logging again.
        if (at[stage] >= 0L) return
        val nowMs = SystemClock.elapsedRealtime()
        // The time is stored relative to the tune. For example, a tune at 10000 ms and a stage at
        // 10450 ms store 450.
        at[stage] = nowMs - tuneAt
        lastStageAt = nowMs
        PlaybackLog.event(
            "TUNE_STAGE",
            "stage=${NAMES[stage]} channel=$channel sourceKey=$sourceKey " +
                "generation=$gen tMs=${at[stage]}" +
                (if (detail.isNotBlank()) " $detail" else "")
        )
    }

    /** Son aşamadan şu ana kadar geçen ms. */
    fun msSinceLastStage(): Long = SystemClock.elapsedRealtime() - lastStageAt

    /**
     * Any index out of range, including -1 from last(), gives "NONE".
     */
    fun name(stage: Int): String =
        if (stage in NAMES.indices) NAMES[stage] else "NONE"

    /** Son ulaşılan aşamaya göre siyah ekran sebebi. */
    fun blackScreenReason(): String {
        val last = last()
        return when {
            // The checks run from the furthest stage down, and each reason names what failed to
            // follow the last stage reached.
            last >= H -> "OK"
            // At G, a released output points to the surface rather than to a decoder that produced
            // nothing.
            last == G && firstOutputReleased -> "OUTPUT_RELEASED_NOT_RENDERED_SURFACE"
            last == G -> "DECODER_NO_OUTPUT"
            last == F -> "NO_DECODABLE_VIDEO_SAMPLE"
            last == E -> "DECODER_INIT_STALL"
            last == D -> "RENDERER_HAS_FORMAT_NO_DECODER"
            last == C -> "VIDEO_TRACK_NOT_RENDERED"
            last == B -> "NO_VIDEO_FORMAT_IN_SEGMENTS"
            last == A -> "NO_MEDIA_SEGMENT"
            else -> "NO_MANIFEST"
        }
    }

}
