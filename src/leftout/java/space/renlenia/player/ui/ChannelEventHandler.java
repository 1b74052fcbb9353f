/*
 * Turns an index and an item into a key by passing both to one of eight ScreensKt key functions,
 * chosen by the kind fixed at construction. The item is cast to Channel, Group, q_2 or FolderSel
 * to match the chosen function.
 */
package space.renlenia.player.ui;

import o2.q_2;

import space.renlenia.player.FolderSel;
import space.renlenia.player.data.Channel;
import space.renlenia.player.data.Group;

public final class ChannelEventHandler implements A2.p_2 {
    public final int kind;

    public ChannelEventHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        int kind = this.kind;
        // The first argument must be a non-null Integer. Null makes the unboxing throw
        // NullPointerException, and any other type throws ClassCastException, before any case
        // runs.
        int index = (Integer) first;
        switch (kind) {
            case 0:
                return ScreensKt.channelItemKey(index, (Channel) second);
            case 1:
                return ScreensKt.channelRowKey(index, (Channel) second);
            case 2:
                return ScreensKt.groupItemKey(index, (Group) second);
            case 3:
                return ScreensKt.channelTileKey(index, (Channel) second);
            case 4:
                return ScreensKt.entryItemKey(index, (q_2) second);
            case 5:
                return ScreensKt.folderItemKey(index, (FolderSel) second);
            case 6:
                return ScreensKt.groupRowKey(index, (Group) second);
            // Kind 7 lands here, and so does every value outside 0 to 6, negatives included.
            default:
                return ScreensKt.folderRowKey(index, (FolderSel) second);
        }
    }
}
