/*
 * Lists four live playback states; the ordinals and the cached entry list follow declaration
 * order.
 */
package space.renlenia.player.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum LiveState {
    TUNING,

    PLAYING,

    RECONNECTING,

    ERROR,
    ;

    /**
     * Built once from values() when the class loads, so getEntries returns the same list instance
     * on every call.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries<LiveState> getEntries() { return ENTRIES; }
}
