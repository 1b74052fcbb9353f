package space.renlenia.player.ui;

import r2.b_2;

import u2.a_2;

/**
 * Declaration order sets the ordinals, so Off is first with ordinal 0.
 */
enum Osd {
    Off,
    Info,
    List,
    Menu,

    Epg,
    ;

    /**
     * Built once; getEntries never rebuilds it.
     */
    private static final a_2 ENTRIES = b_2.n(values());
    public static a_2<Osd> getEntries() { return ENTRIES; }
}
