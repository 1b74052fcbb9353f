/*
 * Collects the full set of player screen inputs in a single object, so a caller can hand over one
 * callbacks.ValueCallback and supply only a scope later. The captured values mix Media3 and app
 * objects, a Channel, plain booleans, a String, an Android Context, a coroutine scope and many
 * compose-runtime objects of four different types. invoke adds nothing except the scope and
 * returns whatever playerScreen returns. The field order, the constructor parameter order and the
 * argument order in invoke are all the same, and keeping the three aligned is the main rule when
 * adding or removing a captured value.
 */
package space.renlenia.player.ui;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;

import space.renlenia.player.RenleNiaViewModel;
import space.renlenia.player.data.Channel;
import space.renlenia.player.data.ExoPlaybackDiagnostics;
import space.renlenia.player.data.PlaybackDiagHud;

// Forwards the captured player screen state to PlayerScreenKt.playerScreen.
public final class PlayerScreenLambda2 implements callbacks.ValueCallback {
    /**
     * player, diagnostics and hud are held as object references, so invoke hands playerScreen the
     * same instances the creator passed in, not copies.
     */
    public final ExoPlayer player;
    public final ExoPlaybackDiagnostics diagnostics;
    public final PlaybackDiagHud hud;
    public final RenleNiaViewModel viewModel;
    /**
     * The compose-runtime fields use four types, n0_2, k0_2, l0_2 and j0_2, mixed through the
     * list. Each field keeps the type of its constructor parameter, and playerScreen's parameter
     * at the same position must accept it. Reordering two neighbours of different types therefore
     * fails to compile, while swapping two of the same type compiles without complaint.
     */
    public final androidx.compose.runtime.n0_2 fullscreen;
    public final androidx.compose.runtime.n0_2 controlsVisible;
    public final androidx.compose.runtime.n0_2 showDiagnostics;
    public final androidx.compose.runtime.n0_2 showSettings;
    /**
     * channel, landscape, pip and title are fixed when the instance is built, and the two booleans
     * are primitives copied at that moment, so a later change to them needs a new instance.
     */
    public final Channel channel;
    public final boolean landscape;
    public final boolean pip;
    public final String title;
    public final androidx.compose.runtime.k0_2 menuIndex;
    public final androidx.compose.runtime.n0_2 retryCount;
    public final androidx.compose.runtime.l0_2 volume;
    public final androidx.compose.runtime.l0_2 brightness;
    public final androidx.compose.runtime.l0_2 speed;
    public final androidx.compose.runtime.n0_2 quality;
    public final androidx.compose.runtime.n0_2 lastError;
    public final androidx.compose.runtime.n0_2 focusTarget;
    public final androidx.compose.runtime.n0_2 buffering;
    public final androidx.compose.runtime.n0_2 controlsTimer;
    public final androidx.compose.runtime.n0_2 subtitles;
    /**
     * scopeStore is the only j0_2 and coroutineScope the only kotlinx.coroutines value, and both
     * pass straight through to playerScreen.
     */
    public final androidx.compose.runtime.j0_2 scopeStore;
    public final kotlinx.coroutines.w_2 coroutineScope;
    public final androidx.compose.runtime.l0_2 position;
    public final androidx.compose.runtime.n0_2 duration;
    public final androidx.compose.runtime.n0_2 bitrate;
    public final androidx.compose.runtime.n0_2 droppedFrames;
    public final androidx.compose.runtime.l0_2 width;
    public final androidx.compose.runtime.l0_2 height;
    public final androidx.compose.runtime.k0_2 codec;
    public final androidx.compose.runtime.l0_2 audioTrack;
    public final androidx.compose.runtime.k0_2 textTrack;
    public final androidx.compose.runtime.n0_2 lastTap;
    public final androidx.compose.runtime.l0_2 tapCount;
    public final androidx.compose.runtime.k0_2 aspect;
    public final androidx.compose.runtime.k0_2 zoom;
    public final androidx.compose.runtime.l0_2 rotation;
    public final androidx.compose.runtime.k0_2 mute;
    /**
     * hasChannel is stored separately from channel and nothing here links the two, so whether they
     * agree is up to the caller.
     */
    public final boolean hasChannel;
    public final androidx.compose.runtime.n0_2 pinned;
    public final androidx.compose.runtime.n0_2 locked;
    public final androidx.compose.runtime.l0_2 orientation;
    public final androidx.compose.runtime.n0_2 extraState;
    /**
     * context is the only android.content object captured, and it is held as a strong reference
     * for as long as this instance is reachable.
     */
    public final Context context;
    public final androidx.compose.runtime.l0_2 lastFocus;

    /**
     * Assigns each parameter to the field of the same name with no checks, so null arguments are
     * stored as given and any null handling falls to playerScreen.
     */
    public PlayerScreenLambda2(ExoPlayer player, ExoPlaybackDiagnostics diagnostics, PlaybackDiagHud hud, RenleNiaViewModel viewModel, androidx.compose.runtime.n0_2 fullscreen, androidx.compose.runtime.n0_2 controlsVisible, androidx.compose.runtime.n0_2 showDiagnostics, androidx.compose.runtime.n0_2 showSettings, Channel channel, boolean landscape, boolean pip, String title, androidx.compose.runtime.k0_2 menuIndex, androidx.compose.runtime.n0_2 retryCount, androidx.compose.runtime.l0_2 volume, androidx.compose.runtime.l0_2 brightness, androidx.compose.runtime.l0_2 speed, androidx.compose.runtime.n0_2 quality, androidx.compose.runtime.n0_2 lastError, androidx.compose.runtime.n0_2 focusTarget, androidx.compose.runtime.n0_2 buffering, androidx.compose.runtime.n0_2 controlsTimer, androidx.compose.runtime.n0_2 subtitles, androidx.compose.runtime.j0_2 scopeStore, kotlinx.coroutines.w_2 coroutineScope, androidx.compose.runtime.l0_2 position, androidx.compose.runtime.n0_2 duration, androidx.compose.runtime.n0_2 bitrate, androidx.compose.runtime.n0_2 droppedFrames, androidx.compose.runtime.l0_2 width, androidx.compose.runtime.l0_2 height, androidx.compose.runtime.k0_2 codec, androidx.compose.runtime.l0_2 audioTrack, androidx.compose.runtime.k0_2 textTrack, androidx.compose.runtime.n0_2 lastTap, androidx.compose.runtime.l0_2 tapCount, androidx.compose.runtime.k0_2 aspect, androidx.compose.runtime.k0_2 zoom, androidx.compose.runtime.l0_2 rotation, androidx.compose.runtime.k0_2 mute, boolean hasChannel, androidx.compose.runtime.n0_2 pinned, androidx.compose.runtime.n0_2 locked, androidx.compose.runtime.l0_2 orientation, androidx.compose.runtime.n0_2 extraState, Context context, androidx.compose.runtime.l0_2 lastFocus) {
      this.player = player;
      this.diagnostics = diagnostics;
      this.hud = hud;
      this.viewModel = viewModel;
      this.fullscreen = fullscreen;
      this.controlsVisible = controlsVisible;
      this.showDiagnostics = showDiagnostics;
      this.showSettings = showSettings;
      this.channel = channel;
      this.landscape = landscape;
      this.pip = pip;
      this.title = title;
      this.menuIndex = menuIndex;
      this.retryCount = retryCount;
      this.volume = volume;
      this.brightness = brightness;
      this.speed = speed;
      this.quality = quality;
      this.lastError = lastError;
      this.focusTarget = focusTarget;
      this.buffering = buffering;
      this.controlsTimer = controlsTimer;
      this.subtitles = subtitles;
      this.scopeStore = scopeStore;
      this.coroutineScope = coroutineScope;
      this.position = position;
      this.duration = duration;
      this.bitrate = bitrate;
      this.droppedFrames = droppedFrames;
      this.width = width;
      this.height = height;
      this.codec = codec;
      this.audioTrack = audioTrack;
      this.textTrack = textTrack;
      this.lastTap = lastTap;
      this.tapCount = tapCount;
      this.aspect = aspect;
      this.zoom = zoom;
      this.rotation = rotation;
      this.mute = mute;
      this.hasChannel = hasChannel;
      this.pinned = pinned;
      this.locked = locked;
      this.orientation = orientation;
      this.extraState = extraState;
      this.context = context;
      this.lastFocus = lastFocus;
   }

   @Override
   public final Object invoke(Object scope) {
      // scope is the only value supplied at call time, and it goes last, after every captured
      // field in declaration order. It is cast to N_2, and any other type throws
      // ClassCastException before playerScreen runs.
      return PlayerScreenKt.playerScreen(this.player, this.diagnostics, this.hud, this.viewModel, this.fullscreen, this.controlsVisible, this.showDiagnostics, this.showSettings, this.channel, this.landscape, this.pip, this.title, this.menuIndex, this.retryCount, this.volume, this.brightness, this.speed, this.quality, this.lastError, this.focusTarget, this.buffering, this.controlsTimer, this.subtitles, this.scopeStore, this.coroutineScope, this.position, this.duration, this.bitrate, this.droppedFrames, this.width, this.height, this.codec, this.audioTrack, this.textTrack, this.lastTap, this.tapCount, this.aspect, this.zoom, this.rotation, this.mute, this.hasChannel, this.pinned, this.locked, this.orientation, this.extraState, this.context, this.lastFocus, (androidx.compose.runtime.N_2)scope);
   }
}
