package space.renlenia.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Приёмник результата PackageInstaller-сессии. Если у приложения задан
 * [RenleNiaApp.installHandler][space.renlenia.player.RenleNiaApp.installHandler], результат передаётся ему;
 * иначе при необходимости подтверждения пользователя запускается confirm-Intent.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Anything other than a RenleNiaApp application context yields no handler and takes the
        // fallback.
        val handler = (context.applicationContext as? RenleNiaApp)?.installHandler
        if (handler != null) {
            handler.invoke(intent)
        } else {
            // Фолбэк без хендлера: хотя бы доводим результат до диалога подтверждения.
            runCatching { startConfirm(context, intent) }
        }
    }

    companion object {
        /**
         * Возвращает true, если это был [PackageInstaller.STATUS_PENDING_USER_ACTION] и
         * confirm-Activity запущена.
         */
        fun startConfirm(context: Context, intent: Intent): Boolean {
            // A missing status reads as STATUS_FAILURE, so such an intent never opens the confirm
            // screen.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) return false
            val confirm = confirmIntent(intent) ?: return false
            // NEW_TASK is required because the receiver context is not an Activity.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(confirm)
            return true
        }

        // EXTRA_INTENT читается по-разному в зависимости от версии API; запасной путь — через extras.
        fun confirmIntent(intent: Intent): Intent? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ResolveFlagsHelper.getParcelableIntentExtra(intent)
            } else {
                @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            } ?: (@Suppress("DEPRECATION") intent.extras?.get(Intent.EXTRA_INTENT) as? Intent)
    }
}
