/*
 * Lists five display modes, with Off first, in the declaration order used by both the ordinals and
 * the cached entries.
 */
package space.renlenia.player.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum Osd {
    Off,
    Info,
    List,
    Menu,

    Epg,
    ;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries<Osd> getEntries() { return ENTRIES; }
}
