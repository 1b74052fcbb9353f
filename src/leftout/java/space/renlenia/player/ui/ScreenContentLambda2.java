/*
 * Re-enters one of two ScreensKt composable functions with a Composer and an int:
 * flagContentRestart for kind 0 and viewModelFlagContentRestart otherwise. Each constructor fixes
 * its own kind, so the stored target always matches the cast invoke applies.
 */
package space.renlenia.player.ui;

import callbacks.BiValueCallback;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.i_2;

import space.renlenia.player.RenleNiaViewModel;

public final class ScreenContentLambda2
    implements BiValueCallback
{
    public final int kind;

    public final int count;

    public final boolean flag;

    public final int index;

    public final Object target;

    /**
     * This constructor sets kind 1 and stores the view model as target.
     */
    public ScreenContentLambda2(RenleNiaViewModel taptvviewmodel, boolean flag1, int i, int j)
    {
        kind = 1;
        target = taptvviewmodel;
        flag = flag1;
        index = i;
        count = j;
    }

    /**
     * Kind 0 keeps an i_2 in target, while the other constructor keeps a RenleNiaViewModel there;
     * invoke casts target by kind.
     */
    public ScreenContentLambda2(boolean flag1, i_2 target1, int i, int j)
    {
        kind = 0;
        flag = flag1;
        target = target1;
        index = i;
        count = j;
    }

    @Override
    public final Object invoke(Object obj, Object obj1)
    {
        Composer composer = (Composer)obj;
        int i = ((Integer)obj1).intValue();
        switch(kind)
        {
        case 0:
            // index is passed before count, followed by the Composer and the unboxed int from the
            // call.
            return ScreensKt.flagContentRestart(flag, (i_2)target, index, count, composer, i);

        default:
            return ScreensKt.viewModelFlagContentRestart((RenleNiaViewModel)target, flag, index, count, composer, i);
        }
    }
}
