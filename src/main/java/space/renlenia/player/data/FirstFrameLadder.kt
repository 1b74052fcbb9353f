/*
 * Picks one first-frame recovery step at a time for the current tune, escalating through the Step
 * order until one applies. onTune must come first; calls carrying any other generation return
 * null. Generation, last-step time and the used-step set are shared state behind the object's
 * lock. next is gated by start-stage progress and timing, while onVideoRendererError jumps to the
 * decoder fallback, and both mark the same set so each step runs at most once per tune.
 */
package space.renlenia.player.data

import android.os.SystemClock

/**
 * Escalating first-frame auto-recovery, one step at a time:
 * HLS compat re-open → decoder fallback → seek-to-default/prepare → full player reload.
 */
object FirstFrameLadder {

    /**
     * Declaration order is the escalation order, because next walks Step.entries from the top.
     */
    enum class Step { HLS_COMPAT, DECODER_FALLBACK, SEEK_DEFAULT_PREPARE, FULL_RELOAD }

    data class Action(
        val step: Step,
        val reason: String,
        val hlsCompat: PlaybackCompat.HlsCompat = PlaybackCompat.HlsCompat.NONE,
        val decoderMode: PlaybackCompat.DecoderMode = PlaybackCompat.DecoderMode.DEFAULT,
    )

    /**
     * Software decoding is offered only for video heights from 1 to this value.
     */
    private const val MAX_SW_HEIGHT = 1088
    const val STAGE_STALL_MS = 6_000L
    const val STEP_GAP_MS = 6_000L

    /**
     * Holds -1 until the first onTune, and any call whose generation differs is ignored.
     */
    @Volatile
    private var generation = -1
    @Volatile
    private var lastStepAt = 0L
    /**
     * Holds the steps consumed this tune, whether applied or skipped.
     */
    private val used = HashSet<Step>()

    /**
     * Starts a new tune by clearing used steps and the step timer, so the ladder begins again from
     * the first step.
     */
    @Synchronized
    fun onTune(generation: Int) {
        this.generation = generation
        lastStepAt = 0L
        used.clear()
    }

    /**
     * True for the current tune once the start stages have reached stage 2 or later.
     */
    @Synchronized
    fun owns(generation: Int): Boolean =
        generation == this.generation && VideoStartStages.last() >= 2

    /**
     * Returns Long.MAX_VALUE before any step this tune, so the gap gate never blocks the first
     * step.
     */
    fun msSinceLastStep(): Long =
        if (lastStepAt == 0L) Long.MAX_VALUE else SystemClock.elapsedRealtime() - lastStepAt

    /**
     * Video renderer errors skip the stage and stall gates and go straight to the
     * decoder fallback step, once per tune.
     */
    @Synchronized
    fun onVideoRendererError(
        generation: Int,
        videoMime: String,
        videoHeight: Int,
        channel: String,
        code: String,
    ): Action? {
        if (generation != this.generation) return null
        // Stops here if next or an earlier error has already used the decoder fallback.
        if (Step.DECODER_FALLBACK in used) return null
        // Nothing is marked used when no decoder mode is available, so a later error or next can
        // still try.
        val mode = nextDecoderMode(videoMime, videoHeight) ?: return null
        used.add(Step.DECODER_FALLBACK)
        lastStepAt = SystemClock.elapsedRealtime()
        val action = Action(Step.DECODER_FALLBACK, "video_renderer_error:$code", decoderMode = mode)
        log(generation, channel, Step.DECODER_FALLBACK, "apply", action.reason)
        return action
    }

    /**
     * Next recovery action once the start stages stall before the first frame, or null (wait / done).
     * Each step is tried once; an inapplicable one is logged as skipped.
     */
    @Synchronized
    fun next(
        generation: Int,
        isHls: Boolean,
        isLive: Boolean,
        videoMime: String,
        videoHeight: Int,
        audioAdvancing: Boolean,
        channel: String,
    ): Action? {
        if (generation != this.generation) return null
        if (VideoStartStages.reached(7)) return null
        val stage = VideoStartStages.last()
        if (stage < 2) return null
        // Both stall and step-gap gates must pass; with the last stage 4 s ago, nothing happens
        // until 2 s later.
        if (VideoStartStages.msSinceLastStage() < STAGE_STALL_MS) return null
        if (msSinceLastStep() < STEP_GAP_MS) return null
        for (step in Step.entries) {
            if (step in used) continue
            // The step is marked before planning, so an inapplicable step is consumed and never
            // retried this tune.
            used.add(step)
            val action = plan(step, stage, isHls, isLive, videoMime, videoHeight, audioAdvancing)
            if (action != null) {
                lastStepAt = SystemClock.elapsedRealtime()
                log(generation, channel, step, "apply", action.reason)
                return action
            }
            // The loop continues, so a non-HLS, non-live stream at stage 5 skips three steps and
            // applies FULL_RELOAD in one call.
            log(generation, channel, step, "skip", skipReason(step, stage, isHls, isLive, audioAdvancing))
        }
        // Reached only when every step is already used, since FULL_RELOAD always yields an action.
        return null
    }

    @Synchronized
    fun exhausted(): Boolean = used.size == Step.entries.size

    private fun plan(
        step: Step,
        stage: Int,
        isHls: Boolean,
        isLive: Boolean,
        videoMime: String,
        videoHeight: Int,
        audioAdvancing: Boolean,
    ): Action? = when (step) {
        Step.HLS_COMPAT -> when {
            !isHls || stage >= 6 -> null
            // Audio advances but no video frame: fall back to the stock parser.
            audioAdvancing ->
                Action(step, "custom_multiaudio_path_no_frame", PlaybackCompat.HlsCompat.FORCE_STOCK)
            // lastAudSeen must be exactly false; null does not qualify.
            HlsTsStartupProbe.lastVideoCodec == "h264" && HlsTsStartupProbe.lastAudSeen == false ->
                Action(step, "h264_without_aud", PlaybackCompat.HlsCompat.DETECT_ACCESS_UNITS)
            else -> null
        }
        Step.DECODER_FALLBACK -> {
            // Decoder fallback is planned only at stages 3, 4 and 6.
            val mode = if (stage == 3 ||
                stage == 4 ||
                stage == 6
            ) {
                nextDecoderMode(videoMime, videoHeight)
            } else null
            mode?.let { Action(step, "stage_${VideoStartStages.name(stage)}", decoderMode = it) }
        }
        Step.SEEK_DEFAULT_PREPARE ->
            if (isLive) Action(step, "live_edge_same_player") else null
        Step.FULL_RELOAD -> Action(step, "ladder_last_resort")
    }

    /** Next decoder mode that has something to try on this stream, or null when none does. */
    private fun nextDecoderMode(videoMime: String, videoHeight: Int): PlaybackCompat.DecoderMode? {
        if (videoMime.isBlank()) return null
        val swOk = videoHeight in 1..MAX_SW_HEIGHT && PlaybackCompat.hasSoftwareDecoder(videoMime)
        // Cycles DEFAULT to ALTERNATE_CODEC to COMPAT_SW and back to DEFAULT. From DEFAULT with no
        // alternate decoder, a 720-line stream with a software decoder gets COMPAT_SW, but a
        // 2160-line stream gets null.
        return when (PlaybackCompat.decoderMode) {
            PlaybackCompat.DecoderMode.DEFAULT ->
                if (PlaybackCompat.hasAlternateDecoder(videoMime)) PlaybackCompat.DecoderMode.ALTERNATE_CODEC
                else if (swOk) PlaybackCompat.DecoderMode.COMPAT_SW else null
            PlaybackCompat.DecoderMode.ALTERNATE_CODEC ->
                if (swOk) PlaybackCompat.DecoderMode.COMPAT_SW else PlaybackCompat.DecoderMode.DEFAULT
            PlaybackCompat.DecoderMode.COMPAT_SW -> PlaybackCompat.DecoderMode.DEFAULT
        }
    }

    private fun skipReason(
        step: Step,
        stage: Int,
        isHls: Boolean,
        isLive: Boolean,
        audioAdvancing: Boolean,
    ): String = when (step) {
        // Mirrors the conditions in plan so the log records why the step was skipped.
        Step.HLS_COMPAT ->
            if (!isHls) "not_hls"
            else if (stage >= 6) "samples_reach_decoder"
            else if (!audioAdvancing && HlsTsStartupProbe.lastAudSeen != false) "no_applicable_profile aud=${HlsTsStartupProbe.lastAudSeen}"
            else "not_applicable"
        Step.DECODER_FALLBACK -> "stage_${VideoStartStages.name(stage)}_not_decoder_or_no_alternative"
        Step.SEEK_DEFAULT_PREPARE -> if (!isLive) "not_live" else "not_applicable"
        Step.FULL_RELOAD -> "not_applicable"
    }

    /**
     * The channel is cut to 40 characters, and the line also records the current stage, audio
     * progress and compat settings.
     */
    private fun log(generation: Int, channel: String, step: Step, action: String, reason: String) {
        PlaybackLog.event(
            "FIRST_FRAME_LADDER",
            "channel=${channel.take(40)}" +
                " generation=$generation step=$step action=$action reason=$reason" +
                " lastStage=${VideoStartStages.name(VideoStartStages.last())}" +
                " audio=${if (VideoStartStages.audioAdvancing) "OK" else "NO"}" +
                " decoderMode=${PlaybackCompat.decoderMode} hlsCompat=${PlaybackCompat.hlsCompatProfile}",
        )
    }
}
