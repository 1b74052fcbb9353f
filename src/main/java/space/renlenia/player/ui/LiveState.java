package space.renlenia.player.ui;

import r2.b_2;

import u2.a_2;

enum LiveState {
    TUNING,

    PLAYING,

    RECONNECTING,

    ERROR,
    ;

    /**
     * Built once from values(), so getEntries returns the same instance on every call.
     */
    private static final a_2 ENTRIES = b_2.n(values());
    public static a_2<LiveState> getEntries() { return ENTRIES; }
}
