/*
 * Holds buffer and timing constants for live playback together with live-offset profiles. Every
 * lookup first clamps the profile to 0..3. Profiles 1 and 2 have fixed target, minimum and maximum
 * offsets, while 0 and 3 have none, so offsetsForPlaylist derives all three from the playlist's
 * segment duration and hold-back count.
 */
package space.renlenia.player.data;

import kotlin.ranges.RangesKt;

import kotlin.Triple;

public final class RenleNiaFastLiveProfile {
    public static final int $stable = 0;
    public static final int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;
    public static final int BUFFER_FOR_PLAYBACK_MS = 2500;
    public static final RenleNiaFastLiveProfile INSTANCE = new RenleNiaFastLiveProfile();
    public static final long LIVE_MAX_OFFSET_MS = 0;
    public static final long LIVE_MIN_OFFSET_MS = 0;
    public static final long LIVE_TARGET_OFFSET_MS = 0;
    public static final int MAX_BUFFER_MS = 50000;
    public static final int MIN_BUFFER_MS = 50000;
    public static final long PRELOAD_TTL_MS = 20000;
    public static final int STABLE_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;
    public static final int STABLE_BUFFER_FOR_PLAYBACK_MS = 2500;
    public static final int STABLE_MAX_BUFFER_MS = 50000;
    public static final int STABLE_MIN_BUFFER_MS = 50000;
    public static final long TARGET_APP_OVERHEAD_BEFORE_PREPARE_MS = 50;

    private RenleNiaFastLiveProfile() {
    }

    /**
     * Returns only RangesKt.coerceIn(profile, 0, 3), which is the same value every lookup below switches on.
     */
    public final int effectiveLiveOffsetProfile(int profile, boolean fastLiveEnabled) {
        return RangesKt.coerceIn(profile, 0, 3);
    }

    public final Long liveMaxOffsetMs(int profile) {
        // Out-of-range profiles are clamped first, so -5 reads as 0 and 9 reads as 3, and both
        // give null.
        switch (RangesKt.coerceIn(profile, 0, 3)) {
            case 1:
                return Long.valueOf(24000);
            case 2:
                return Long.valueOf(45000);
            default:
                return null;
        }
    }

    public final Long liveMinOffsetMs(int profile) {
        switch (RangesKt.coerceIn(profile, 0, 3)) {
            case 1:
                return Long.valueOf(8000);
            case 2:
                return Long.valueOf(16000);
            default:
                return null;
        }
    }

    /**
     * Only this lookup tells 0 ("auto") from 3 ("default"); the offset lookups return null for
     * both.
     */
    public final String liveOffsetProfileName(int profile) {
        switch (RangesKt.coerceIn(profile, 0, 3)) {
            case 0:
                return "auto";
            case 1:
                return "12s";
            case 2:
                return "25s";
            default:
                return "default";
        }
    }

    public final Long liveTargetOffsetMs(int profile) {
        switch (RangesKt.coerceIn(profile, 0, 3)) {
            case 1:
                return Long.valueOf(12000);
            case 2:
                return Long.valueOf(25000);
            default:
                return null;
        }
    }

    // Uses the fixed offsets of the chosen profile, otherwise derives target/min/max from the segment duration.
    public final Triple<Long, Long, Long> offsetsForPlaylist(int segmentDurationSec, int holdBack, int liveOffsetProfile) {
        // A non-null target means profile 1 or 2, and the minimum is still floored at 2000. For
        // example, profile 1 yields (12000, 8000, 24000).
        Long explicitTarget = liveTargetOffsetMs(liveOffsetProfile);
        if (explicitTarget != null) {
            long target = explicitTarget.longValue();
            Long explicitMin = liveMinOffsetMs(liveOffsetProfile);
            long min = explicitMin != null ? explicitMin.longValue() : target - 4000;
            Long explicitMax = liveMaxOffsetMs(liveOffsetProfile);
            return new Triple<>(Long.valueOf(target), Long.valueOf(Math.max(min, 2000)), Long.valueOf(explicitMax != null ? explicitMax.longValue() : target + 15000));
        }

        // A zero or negative duration falls back to 6000 ms per segment.
        long segmentMs = segmentDurationSec > 0 ? ((long) segmentDurationSec) * 1000 : 6000;
        // The hold-back is at least three segments. With 6000 ms segments, holdBack 2 gives
        // max(12000, 18000) = 18000, and holdBack 0 gives 6 × 6000 = 36000.
        long holdBackMs = holdBack > 0 ? Math.max(((long) holdBack) * segmentMs, 3 * segmentMs) : 6 * segmentMs;
        // The target is three segments clamped to 6000..36000. It is raised toward 70% of the
        // hold-back, but only up to two segments, which can win only once the 36000 cap bites.
        // Example: 6000 ms segments and holdBack 0 give max(18000, min(25200, 12000)) = 18000.
        long target = RangesKt.coerceAtLeast(RangesKt.coerceIn(3 * segmentMs, 6000L, 36000L), RangesKt.coerceAtMost((7 * holdBackMs) / 10, 2 * segmentMs));
        // The minimum is two-thirds of the target but at least one segment, and at most target -
        // 1000. In the example this is min(max(12000, 6000), 17000) = 12000.
        long min = Math.min(Math.max((2 * target) / 3, segmentMs), target - 1000);
        // The maximum is three segments past the target, capped one segment below the hold-back,
        // yet at least target + 2000. In the example this is max(min(36000, 30000), 20000) =
        // 30000, so the result is (18000, 12000, 30000).
        long max = Math.max(Math.min(target + (3 * segmentMs), holdBackMs - segmentMs), target + 2000);
        return new Triple<>(Long.valueOf(target), Long.valueOf(Math.max(min, 2000)), Long.valueOf(max));
    }
}
