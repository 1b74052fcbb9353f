/*
 * Captures the full argument list of PlayerScreenKt.PlayerScreen$lambda$17 and replays it when
 * invoked with two arguments. Those arguments are appended after the captured ones as a k_2 and an
 * Integer. The captured list holds a view model, a channel, two programmes, flags, many callbacks,
 * timing values, a subtitle, an i_2 and six int flag values. Every field is final, so each invoke
 * passes identical captured values and only the two call arguments vary.
 */
package space.renlenia.player.ui;

import functions.ValueCallback;
import functions.ValueCallback2;
import functions.ValueSupplier;

import androidx.compose.runtime.k_2;
import androidx.compose.ui.i_2;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;
import space.renlenia.player.data.Programme;

public final class PlayerContentLambda implements ValueCallback2 {
   public final ValueCallback onSeek;
   public final float aspectRatio;
   /**
    * positionMs, durationMs and bufferedMs are long values passed on unchanged. Nothing here
    * checks their order or sign, so a position beyond the duration reaches the target as is.
    */
   public final long durationMs;
   public final RenleNiaViewModel viewModel;
   public final boolean isLive;
   public final boolean showInfo;
   public final Channel channel;
   public final boolean isFavorite;
   public final boolean isMuted;
   public final ValueSupplier onMute;
   public final ValueSupplier onFullscreen;
   public final boolean hasError;
   public final ValueSupplier onFavorite;
   public final long positionMs;
   public final ValueSupplier onStop;
   /**
    * changedFlags through changedFlags5 and then defaultFlags are passed last among the captured
    * values, in suffix order, not in the order the fields are declared.
    */
   public final int changedFlags;
   public final int defaultFlags;
   public final long bufferedMs;
   public final int changedFlags2;
   public final ValueSupplier onNext;
   public final ValueSupplier onPlay;
   public final ValueSupplier onPause;
   public final String subtitle;
   public final ValueSupplier onRetry;
   public final i_2 modifier;
   public final ValueSupplier onChannelUp;
   public final ValueSupplier onSettings;
   public final boolean isPortrait;
   public final boolean showControls;
   /**
    * currentProgramme and nextProgramme are handed on exactly as given, including null. Nothing
    * here checks them.
    */
   public final Programme nextProgramme;
   public final boolean showGuide;
   public final ValueCallback onDismiss;
   public final int changedFlags3;
   public final ValueSupplier onChannelDown;
   public final int volumeLevel;
   public final Programme currentProgramme;
   public final boolean isBuffering;
   public final int changedFlags4;
   public final int changedFlags5;
   public final ValueSupplier onPrevious;

   /**
    * Parameters run in the same order as the arguments of PlayerScreen$lambda$17. A new value must
    * go in at the same position in the constructor and in the call. The field declaration order
    * differs and has no effect.
    */
   public PlayerContentLambda(RenleNiaViewModel viewModel, Channel channel, Programme currentProgramme, Programme nextProgramme, boolean isFavorite, boolean isLive, boolean isMuted, ValueSupplier onPlay, ValueSupplier onPause, ValueSupplier onStop, ValueSupplier onNext, ValueSupplier onPrevious, ValueSupplier onFavorite, ValueSupplier onMute, ValueSupplier onFullscreen, ValueSupplier onSettings, boolean showControls, boolean showInfo, boolean showGuide, ValueSupplier onChannelUp, ValueSupplier onChannelDown, ValueSupplier onRetry, boolean isBuffering, boolean hasError, int volumeLevel, boolean isPortrait, long positionMs, long durationMs, float aspectRatio, ValueCallback onSeek, ValueCallback onDismiss, long bufferedMs, String subtitle, i_2 modifier, int changedFlags, int changedFlags2, int changedFlags3, int changedFlags4, int changedFlags5, int defaultFlags) {
      this.viewModel = viewModel;
      this.channel = channel;
      this.currentProgramme = currentProgramme;
      this.nextProgramme = nextProgramme;
      this.isFavorite = isFavorite;
      this.isLive = isLive;
      this.isMuted = isMuted;
      this.onPlay = onPlay;
      this.onPause = onPause;
      this.onStop = onStop;
      this.onNext = onNext;
      this.onPrevious = onPrevious;
      this.onFavorite = onFavorite;
      this.onMute = onMute;
      this.onFullscreen = onFullscreen;
      this.onSettings = onSettings;
      this.showControls = showControls;
      this.showInfo = showInfo;
      this.showGuide = showGuide;
      this.onChannelUp = onChannelUp;
      this.onChannelDown = onChannelDown;
      this.onRetry = onRetry;
      this.isBuffering = isBuffering;
      this.hasError = hasError;
      this.volumeLevel = volumeLevel;
      this.isPortrait = isPortrait;
      this.positionMs = positionMs;
      this.durationMs = durationMs;
      this.aspectRatio = aspectRatio;
      this.onSeek = onSeek;
      this.onDismiss = onDismiss;
      this.bufferedMs = bufferedMs;
      this.subtitle = subtitle;
      this.modifier = modifier;
      this.changedFlags = changedFlags;
      this.changedFlags2 = changedFlags2;
      this.changedFlags3 = changedFlags3;
      this.changedFlags4 = changedFlags4;
      this.changedFlags5 = changedFlags5;
      this.defaultFlags = defaultFlags;
   }

   @Override
   public final Object invoke(Object composer, Object changed) {
      // The two Object arguments are cast only here. A non-null first argument that is not a k_2,
      // or a second that is not an Integer, throws ClassCastException before the target runs.
      return PlayerScreenKt.PlayerScreen$lambda$17(this.viewModel, this.channel, this.currentProgramme, this.nextProgramme, this.isFavorite, this.isLive, this.isMuted, this.onPlay, this.onPause, this.onStop, this.onNext, this.onPrevious, this.onFavorite, this.onMute, this.onFullscreen, this.onSettings, this.showControls, this.showInfo, this.showGuide, this.onChannelUp, this.onChannelDown, this.onRetry, this.isBuffering, this.hasError, this.volumeLevel, this.isPortrait, this.positionMs, this.durationMs, this.aspectRatio, this.onSeek, this.onDismiss, this.bufferedMs, this.subtitle, this.modifier, this.changedFlags, this.changedFlags2, this.changedFlags3, this.changedFlags4, this.changedFlags5, this.defaultFlags, (k_2)composer, (Integer)changed);
   }
}
