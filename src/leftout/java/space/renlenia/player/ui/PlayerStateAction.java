/*
 * Pairs an ExoPlayer with one n0_2 holder and, on each call, passes both to
 * PlayerScreenKt.onPlayerStateAction when kind is 0 or to onPlayerStateRelease otherwise.
 */
package space.renlenia.player.ui;

import callbacks.ValueSupplier;

import androidx.compose.runtime.n0_2;
import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerStateAction
    implements ValueSupplier
{
    public final int kind;

    public final n0_2 state;

    public final ExoPlayer player;

    public PlayerStateAction(ExoPlayer exoplayer, n0_2 state1, int i)
    {
        kind = i;
        player = exoplayer;
        state = state1;
    }

    @Override
    public final Object invoke()
    {
        // Any kind other than 0, including negative values, takes the release branch.
        switch(kind)
        {
        case 0:
            return PlayerScreenKt.onPlayerStateAction(player, state);

        default:
            return PlayerScreenKt.onPlayerStateRelease(player, state);
        }
    }
}
