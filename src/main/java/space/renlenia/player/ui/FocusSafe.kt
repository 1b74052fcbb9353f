package space.renlenia.player.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.focus.FocusRequester

// Requests focus on [requester] once, deferred by [delayMs] through a main-looper post rather than
// synchronously from the composition. Any failure of requestFocus() is swallowed. The pending
// request is cancelled when the effect leaves the composition or its keys change.
@Composable
fun RequestFocusOn(
    key: Any? = Unit,
    requester: FocusRequester,
    delayMs: Long = 50L
) {
    val handler = remember { Handler(Looper.getMainLooper()) }
    DisposableEffect(key, requester) {
        val r = Runnable {
            runCatching { requester.requestFocus() }
        }
        handler.postDelayed(r, delayMs.coerceAtLeast(0L))
        onDispose {
            handler.removeCallbacks(r)
        }
    }
}

// Like [RequestFocusOn], but keeps re-requesting focus every [stepMs] until [isFocused] reports
// true, for at most [attempts] tries.
@Composable
fun RequestFocusUntil(
    key: Any? = Unit,
    requester: FocusRequester,
    isFocused: () -> Boolean,
    initialDelayMs: Long = 60L,
    stepMs: Long = 80L,
    attempts: Int = 8
) {
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Lets the posted runnable read the latest isFocused without restarting the effect, since the
    // lambda is not a key.
    val focused by rememberUpdatedState(isFocused)
    DisposableEffect(key, requester) {
        var left = attempts
        val r = object : Runnable {
            override fun run() {
                if (focused()) return
                runCatching { requester.requestFocus() }
                // Each run is one try, and a retry is only reposted while tries remain. So 8
                // attempts means at most 8 requests, and attempts of 0 or less still makes one.
                if (--left > 0) handler.postDelayed(this, stepMs)
            }
        }
        handler.postDelayed(r, initialDelayMs.coerceAtLeast(0L))
        onDispose {
            // Retries repost this same runnable, so this also cancels a pending retry.
            handler.removeCallbacks(r)
        }
    }
}

// Imperative variant: posts a single guarded requestFocus() to the main looper after [delayMs].
fun FocusRequester.postRequestFocus(delayMs: Long = 50L) {
    // No handle is returned, so this post cannot be cancelled.
    Handler(Looper.getMainLooper()).postDelayed({
        runCatching { requestFocus() }
    }, delayMs.coerceAtLeast(0L))
}
