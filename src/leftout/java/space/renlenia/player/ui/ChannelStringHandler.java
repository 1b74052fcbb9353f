/*
 * Binds a Channel and an int token so that a later one-argument invoke with a String can forward
 * all three to PlayerScreenKt$PlayerScreen$11$1.handleChannelMessage.
 */
package space.renlenia.player.ui;

import space.renlenia.player.data.Channel;

public final class ChannelStringHandler implements A2.l_2 {
    public final Channel channel;
    public final int token;

    public ChannelStringHandler(int token, Channel channel) {
        this.channel = channel;
        this.token = token;
    }

    @Override
    public final Object invoke(Object obj) {
        // A non-String argument throws ClassCastException here, before the handler runs.
        return PlayerScreenKt$PlayerScreen$11$1.handleChannelMessage(this.channel, this.token, (String) obj);
    }
}
