/*
 * Hosts the Compose UI and exposes window, audio and system features that Compose cannot control:
 * picture-in-picture, brightness, media volume, keep-screen-on, immersive system bars and
 * package-installer results. The activity registers itself with the application in onCreate. In
 * onDestroy it releases the shared player before detaching. PiP is requested through enterPip from
 * onUserLeaveHint, and also from onPause below Android 12. Each PiP mode change is reported back
 * to the view model, and leaving PiP while the activity is only CREATED closes the player. Install
 * results arrive as intents in onCreate or onNewIntent and are routed to view-model callbacks by
 * their status.
 */
package space.renlenia.player

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import space.renlenia.player.data.CrashContext
import space.renlenia.player.data.PlaybackLog
import space.renlenia.player.data.SharedExoHolder
import space.renlenia.player.ui.RenleNiaRoot

/**
 * Единый фасад платформы для Compose-слоя.
 * Никакой бизнес-логики — только Android-фичи, которыми нельзя управлять из Compose:
 * PiP, яркость окна, громкость, keep-screen, immersive, обработка результата установки APK через PackageInstaller.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Obtained through the viewModels() delegate, so the same instance survives configuration
     * changes and is shared with the Compose tree.
     */
    val vm: RenleNiaViewModel by viewModels()
    /**
     * Last PiP state seen by either onPictureInPictureModeChanged overload; comparing against it
     * detects the step from PiP back to a normal window.
     */
    private var wasInPip = false

    // ───────── lifecycle ─────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as RenleNiaApp).attachHost(this)
        CrashContext.note("activity_onCreate")
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Status bar icons are always drawn in their light-on-dark style; setPlayerImmersive
        // repeats this.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        setContent {
            RenleNiaRoot(vm = vm)
        }
        // Processes an install result that launched the activity; later results come through
        // onNewIntent.
        handleInstallResult(intent)
    }

    override fun onResume() {
        super.onResume()
        CrashContext.note("activity_onResume")
        vm.onAppResume()
    }

    override fun onStop() {
        CrashContext.note("activity_onStop")
        PlaybackLog.event("activity_onStop")
        super.onStop()
    }

    override fun onDestroy() {
        CrashContext.note("activity_onDestroy")
        PlaybackLog.event("activity_onDestroy")
        SharedExoHolder.release("activity_destroy")
        (application as RenleNiaApp).detachHost(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent() calls see this result rather than the
        // launch intent.
        setIntent(intent)
        handleInstallResult(intent)
    }

    /**
     * Compares only the UI mode type bits, so night-mode bits in uiMode do not affect the result.
     */
    private val isTelevision: Boolean
        get() = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION

    // ───────── Picture-in-Picture ─────────
    fun enterPip() {
        if (isTelevision) return
        // Requires auto-PiP to be on and a track to be playing (playingIndex is -1 or lower when
        // nothing plays).
        if (!vm.autoPip || vm.playingIndex < 0) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (isInPictureInPictureMode) return
        try {
            // The window uses a fixed 16:9 aspect ratio regardless of the video's shape.
            val builder = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setAutoEnterEnabled(true)
            }
            // The boolean result records whether the system actually entered PiP; any thrown
            // exception records PiP as off instead.
            val entered = enterPictureInPictureMode(builder.build())
            vm.setPipMode(entered)
        } catch (e: Exception) {
            vm.setPipMode(false)
        }
    }

    // На телевизорах PiP не используется: при уходе из приложения переход в PiP не запрашивается.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (isTelevision) return
        enterPip()
    }

    override fun onPause() {
        super.onPause()
        if (isTelevision) return
        // Below Android 12 auto-enter is unavailable, so PiP is requested on pause, skipped for
        // configuration changes such as rotation.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !isChangingConfigurations) enterPip()
    }

    override fun onPictureInPictureModeChanged(isInPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPip, newConfig)
        // Only the transition PiP to not-PiP matters; staying out of PiP does nothing.
        if (!isInPip && wasInPip) {
            // Окно PiP закрыто, а активити осталась в фоне (CREATED) — закрываем плеер.
            if (vm.playingIndex >= 0 &&
                lifecycle.currentState == Lifecycle.State.CREATED
            ) {
                vm.closePlayer()
            }
        }
        // Updated after the check so the next callback compares against this state.
        wasInPip = isInPip
        vm.setPipMode(isInPip)
    }

    /**
     * Also true when the view model's flag is set, which enterPip sets right after a successful
     * request, before the system callback arrives.
     */
    fun inPip(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (isInPictureInPictureMode || vm.pipMode)

    /**
     * Older overload with the same close-on-exit logic, for platforms that deliver only this
     * callback.
     */
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        if (!isInPictureInPictureMode && wasInPip && vm.playingIndex >= 0 &&
            lifecycle.currentState == Lifecycle.State.CREATED
        ) {
            vm.closePlayer()
        }
        wasInPip = isInPictureInPictureMode
        vm.setPipMode(isInPictureInPictureMode)
    }

    @Suppress("DEPRECATION")
    fun setPipAutoEnter(enabled: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        try {
            // Auto-enter is enabled only when the caller allows it, auto-PiP is on and something
            // is playing; for example, enabled=true with playingIndex=-1 turns it off. Failures
            // are ignored.
            setPictureInPictureParams(PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .setAutoEnterEnabled(enabled && vm.autoPip && vm.playingIndex >= 0)
                .build())
        } catch (_: Exception) {}
    }

    // ───────── keys / volume ─────────
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        // На Android 12+ клавиши вызова/сброса звонка поглощаются.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            (keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_ENDCALL)
        ) return true
        // Page keys on key-down go to the bridge callback first; when the callback is absent or
        // returns false, normal dispatch continues.
        if (event.action == KeyEvent.ACTION_DOWN && PlayerListKeyBridge.isPageKey(keyCode)) {
            if (PlayerListKeyBridge.onPageKey?.invoke(keyCode) == true) return true
        }
        // SecurityException при диспетчеризации считается обработанным событием.
        return try {
            super.dispatchKeyEvent(event)
        } catch (e: SecurityException) {
            true
        }
    }

    /**
     * Fetched lazily, on first use, when the system service is available.
     */
    private val audio by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    fun volume(): Int = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
    /**
     * Never returns 0, so a volume()/maxVolume() ratio stays defined.
     */
    fun maxVolume(): Int = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    fun nudgeVolume(up: Boolean) {
        // Moves one step, with flags 0 so no system volume panel is shown.
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, if (up) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER, 0)
    }
    fun brightness(): Float {
        val b = window.attributes.screenBrightness
        // A negative value means the window follows the system brightness, so a default of 0.55 is
        // reported instead.
        return if (b < 0f) 0.55f else b
    }
    fun setBrightness(v: Float) {
        val lp = window.attributes
        // Clamps the value, so 0 becomes 0.05 and 1.3 becomes 1; assigning the attributes back
        // makes the window apply the change.
        lp.screenBrightness = v.coerceIn(0.05f, 1f)
        window.attributes = lp
    }

    fun keepScreen(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun setPlayerImmersive(on: Boolean) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = false
        if (on) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // Hidden bars come back briefly on a swipe from the edge and then hide again.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // ───────── installer ─────────
    fun handleInstallResult(intent: Intent?) {
        intent ?: return
        // Accepts the intent if it has the result action or, without it, carries a status extra.
        if (intent.action != ACTION_INSTALL_RESULT &&
            !intent.hasExtra(PackageInstaller.EXTRA_STATUS)
        ) return

        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            Int.MIN_VALUE,
        )
        // Int.MIN_VALUE marks a missing status, which is ignored.
        if (status == Int.MIN_VALUE) return

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> vm.onInstallSessionFinished(true, null)
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Системе нужно подтверждение пользователя — показываем её диалог.
                if (!isInstallerConfirmIntent(intent)) return
                try {
                    // startConfirm reports whether the system dialog was started; otherwise, or on
                    // an exception, the view model falls back to its own install view.
                    if (InstallResultReceiver.startConfirm(this, intent)) {
                        vm.noteInstallUiShown()
                    } else {
                        vm.fallbackInstallView()
                    }
                } catch (e: Exception) {
                    vm.fallbackInstallView(e.message)
                }
            }
            // Aborted sessions finish as failures with no message.
            PackageInstaller.STATUS_FAILURE_ABORTED -> vm.onInstallSessionFinished(false, null)
            else -> {
                // Every other status is a failure, carrying the installer's status message, which
                // may be null.
                vm.onInstallSessionFinished(
                    success = false,
                    message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                )
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun isInstallerConfirmIntent(intent: Intent): Boolean {
        // Without a nested EXTRA_INTENT there is nothing to launch, so the request is rejected.
        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return false
        val grantFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        // Rejects confirm intents that carry any URI-permission grant flag or a selector.
        if (confirm.flags and grantFlags != 0 || confirm.selector != null) return false
        // The target package comes from the component, then the explicit package, then resolution;
        // the intent is accepted only if that target is another app.
        val target = confirm.component?.packageName
            ?: confirm.`package`
            ?: confirm.resolveActivity(packageManager)?.packageName
            ?: return false
        return target != packageName
    }

    companion object {
        /**
         * The action that handleInstallResult recognises as an install result.
         */
        const val ACTION_INSTALL_RESULT = "space.renlenia.player.INSTALL_RESULT"
    }
}
