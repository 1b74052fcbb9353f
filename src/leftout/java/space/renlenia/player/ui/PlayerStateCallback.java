/*
 * Wraps one j0_2 holder and passes it, together with the call's argument cast to UiEvent, to
 * ScreensKt.storeStateFromEvent, updateStateFromEvent or applyStateFromEvent, depending on kind.
 */
package space.renlenia.player.ui;

import callbacks.ValueCallback;

import androidx.compose.runtime.j0_2;

import events.UiEvent;

public final class PlayerStateCallback
    implements ValueCallback
{
    public final int kind;

    public final j0_2 sliderState;

    public PlayerStateCallback(j0_2 sliderState1, int i)
    {
        kind = i;
        sliderState = sliderState1;
    }

    @Override
    public final Object invoke(Object obj)
    {
        // Kinds 0 and 1 have their own branches, and every other value goes to
        // applyStateFromEvent. A non-UiEvent argument fails the cast.
        switch(kind)
        {
        case 0:
            return ScreensKt.storeStateFromEvent(sliderState, (UiEvent)obj);

        case 1:
            return ScreensKt.updateStateFromEvent(sliderState, (UiEvent)obj);

        default:
            return ScreensKt.applyStateFromEvent(sliderState, (UiEvent)obj);
        }
    }
}
