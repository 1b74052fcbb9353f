/*
 * Holds an index and, depending on kind, forwards it with an Integer to ScreensKt.onIndexedItem
 * (kind 0) or with a Context to createViewForIndex.
 */
package space.renlenia.player.ui;

import callbacks.ValueCallback;

import android.content.Context;

public final class IntContextCallback
    implements ValueCallback
{
    public final int kind;

    public final int index;

    /**
     * The first parameter is the index, and the second is the kind.
     */
    public IntContextCallback(int i, int j)
    {
        kind = j;
        index = i;
    }

    @Override
    public final Object invoke(Object obj)
    {
        switch(kind)
        {
        case 0:
            return ScreensKt.onIndexedItem(index, ((Integer)obj).intValue());

        default:
            return ScreensKt.createViewForIndex(index, ((Context)obj));
        }
    }
}
