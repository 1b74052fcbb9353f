/*
 * Shows an information card over a dimmed, screen-wide scrim inside a dialog window. The card has
 * a scrollable body with the title, an optional description and quality rows, and a footer of
 * action buttons below it. `InfoOverlayContent` stretches the host dialog window to full screen
 * and lays out both parts. On TV it steers initial focus to a footer button and turns up/down,
 * page and channel keys into animated scrolling of the shared `bodyScroll`. `footerFocused` links
 * the two sides: the footer column writes it on focus changes and the focus request reads it.
 */
package space.renlenia.player.ui

import android.os.Build
import android.view.KeyEvent
import android.view.WindowManager

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything the overlay needs so that `invoke()` can be called as a composable with no
 * arguments; the `tv` flag switches between key-driven and touch-driven behaviour throughout.
 */
internal class InfoOverlayContent(
    private val tv: Boolean,
    private val watchLabel: String,
    private val onWatch: (() -> Unit)?,
    private val watchFocus: FocusRequester,
    private val closeFocus: FocusRequester,
    private val footerFocused: MutableState<Boolean>,
    private val onClose: () -> Unit,
    private val pal: TapPalette,
    private val bodyScroll: ScrollState,
    private val scope: CoroutineScope,
    private val title: String,
    private val lines: List<Pair<String, String>>,
    private val desc: String,
    private val qualityLabel: String,
    private val descLabel: String,
    private val waitLabel: String,
    private val closeLabel: String,
    private val altLabel: String,
    private val onAlt: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // The dialog's window is reached through the parent of the current view; when that parent
        // is not a `DialogWindowProvider`, `dialogWindow` is null and the `SideEffect` below does
        // nothing.
        val dialogView = LocalView.current
        val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window
        // Runs after every successful composition, so the window settings are applied again on
        // each recomposition.
        SideEffect {
            dialogWindow?.let { window ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Assigning the edited attributes back to `window.attributes` hands them to
                    // the window; changing the returned object alone does not.
                    window.attributes = window.attributes.apply {
                        layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                }
                // MATCH_PARENT in both directions replaces the dialog's default size, so the scrim
                // can cover the whole screen.
                window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
            }
        }
        if (tv) {
            // The key changes whenever the watch label or the presence of `onWatch` changes, so
            // focus is requested again and goes to the watch button if it exists, otherwise to
            // close.
            RequestFocusUntil(
                key = "${watchLabel}_${onWatch != null}",
                requester = if (onWatch != null) watchFocus else closeFocus,
                isFocused = { footerFocused.value },
            )
        }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Scrim layer; `canFocus = false` keeps D-pad focus from landing on it.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(0x99070B14))
                    .focusProperties { canFocus = false }
                    // touch: tapping the scrim closes the overlay
                    .then(if (!tv) Modifier.clickable(onClick = onClose) else Modifier)
            )
            // Card column: on touch it is capped at 640dp wide with its natural height, on TV it
            // spans the width minus padding and takes 90% of the height.
            Column(
                Modifier
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(horizontal = if (tv) 28.dp else 22.dp, vertical = if (tv) 0.dp else 12.dp)
                    .then(if (tv) Modifier else Modifier.widthIn(max = 640.dp))
                    .fillMaxWidth()
                    .then(if (tv) Modifier.fillMaxHeight(0.9f) else Modifier)
                    .clip(RoundedCornerShape(20.dp))
                    .background(pal.card)
                    .border(1.dp, pal.line, RoundedCornerShape(20.dp))
                    .focusProperties { canFocus = false }
                    // touch: swallow taps on the card so they don't reach the scrim
                    .then(if (!tv) Modifier.clickable { } else Modifier)
                    .then(
                        // TV: up/down, page and channel keys scroll the body
                        if (tv) Modifier.onKeyEvent { ev ->
                            if (ev.nativeKeyEvent.action != KeyEvent.ACTION_DOWN) return@onKeyEvent false
                            // Distance in pixels for each key press; three presses of the down key
                            // scroll the body by 420 pixels.
                            val scrollStep = 140f
                            when (ev.nativeKeyEvent.keyCode) {
                                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_PAGE_UP,
                                KeyEvent.KEYCODE_CHANNEL_UP -> {
                                    // The edge check skips a pointless animation, but the key is
                                    // still consumed, so up/down never move focus out of the card.
                                    if (bodyScroll.canScrollBackward)
                                        scope.launch { bodyScroll.animateScrollBy(-scrollStep) }
                                    true
                                }
                                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_PAGE_DOWN,
                                KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                                    if (bodyScroll.canScrollForward)
                                        scope.launch { bodyScroll.animateScrollBy(scrollStep) }
                                    true
                                }
                                else -> false
                            }
                        } else Modifier
                    )
            ) {
                // On TV, `fill = tv` makes the body take all height the fixed-height card leaves
                // free, pinning the footer to the bottom. On touch the body takes only the height
                // it needs, up to what is left.
                Column(
                    Modifier
                        .weight(1f, fill = tv)
                        .verticalScroll(bodyScroll)
                ) {
                    infoOverlayBody(
                        title = title,
                        lines = lines,
                        desc = desc,
                        qualityLabel = qualityLabel,
                        descLabel = descLabel,
                        waitLabel = waitLabel,
                        pal = pal,
                        tv = tv
                    )
                }

                // `hasFocus` is true when any footer button holds focus. This is the value
                // `RequestFocusUntil` reads through `isFocused`.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .onFocusChanged { st ->
                            footerFocused.value = st.hasFocus
                        }
                ) {
                    infoOverlayFooter(
                        closeLabel = closeLabel,
                        watchLabel = watchLabel,
                        onClose = onClose,
                        onWatch = onWatch,
                        watchFocus = watchFocus,
                        closeFocus = closeFocus,
                        pal = pal,
                        tv = tv,
                        altLabel = altLabel,
                        onAlt = onAlt
                    )
                }
            }
        }
    }
}

/** Тело карточки «Инфо»: заголовок, описание передачи и строки качества потока. */
@Composable
internal fun infoOverlayBody(
    title: String,
    lines: List<Pair<String, String>>,
    desc: String,
    qualityLabel: String,
    descLabel: String,
    waitLabel: String,
    pal: TapPalette,
    tv: Boolean,
) {
    // Shared horizontal inset, so every body line aligns with the title.
    val pad = Modifier.padding(horizontal = if (tv) 24.dp else 18.dp)
    Text(title, pad.padding(top = 18.dp, bottom = 8.dp), pal.text, fontSize = if (tv) 22.sp else 18.sp, fontWeight = FontWeight.Bold)
    // The description heading and text appear only for a non-blank `desc`; a string holding only
    // spaces shows nothing.
    if (desc.isNotBlank()) {
        Text(descLabel, pad.padding(top = 6.dp), pal.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(desc, pad.padding(top = 2.dp), pal.text, fontSize = 14.sp)
    }
    Text(qualityLabel, pad.padding(top = 10.dp), pal.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    // An empty `lines` list shows the waiting text under the quality heading in place of rows.
    if (lines.isEmpty()) Text(waitLabel, pad.padding(vertical = 4.dp), pal.muted, fontSize = 13.sp)
    // Each pair becomes one row. The name has `weight(1f)` and takes all spare width, so every
    // value sits against the right edge whatever its length.
    lines.forEach { (name, value) ->
        Row(pad.fillMaxWidth().padding(vertical = 2.dp)) {
            Text(name, Modifier.weight(1f), pal.muted, fontSize = 13.sp)
            Text(value, color = pal.text, fontSize = 13.sp)
        }
    }
}

/** Низ карточки: «Смотреть» (если есть), второе действие (если подписано) и «Закрыть». */
@Composable
internal fun infoOverlayFooter(
    closeLabel: String,
    watchLabel: String,
    onClose: () -> Unit,
    onWatch: (() -> Unit)?,
    watchFocus: FocusRequester,
    closeFocus: FocusRequester,
    pal: TapPalette,
    tv: Boolean,
    altLabel: String,
    onAlt: () -> Unit,
) {
    // Local text button. A null `focus` adds no focus requester, which applies to the optional alt
    // button.
    @Composable
    fun Button(label: String, accent: Boolean, focus: FocusRequester?, onClick: () -> Unit) {
        Text(
            label,
            Modifier.then(if (focus != null) Modifier.focusRequester(focus) else Modifier).clip(RoundedCornerShape(12.dp))
                .background(if (accent) pal.accent else pal.line).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
            if (accent) Color.White else pal.text,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // `spacedBy` with `Alignment.End` packs the buttons against the right edge with 10dp gaps.
    Row(
        Modifier.fillMaxWidth().padding(if (tv) 24.dp else 18.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
    ) {
        // Buttons appear in the order watch, alt, close. Since close is accented only when there
        // is no watch button, exactly one button is accented.
        if (onWatch != null) Button(watchLabel, true, watchFocus, onWatch)
        // The alt button is shown only when `altLabel` is non-blank; `onAlt` is otherwise never
        // wired up.
        if (altLabel.isNotBlank()) Button(altLabel, false, null, onAlt)
        Button(closeLabel, onWatch == null, closeFocus, onClose)
    }
}
