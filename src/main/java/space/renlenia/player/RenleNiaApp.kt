package space.renlenia.player

import android.app.Activity
import android.app.Application
import android.content.Intent
import java.lang.ref.WeakReference
import space.renlenia.player.data.CrashReporter

/**
 * Приложение: ставит CrashReporter, помнит активити-хост (для запуска системных экранов из
 * view model) и обработчик результата установки APK.
 */
class RenleNiaApp : Application() {

    /** Получатель результата PackageInstaller-сессии; null — без обработчика. */
    @Volatile
    var installHandler: ((Intent) -> Unit)? = null

    private var host: WeakReference<Activity>? = null

    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
    }

    fun attachHost(activity: Activity) {
        host = WeakReference(activity)
    }

    fun detachHost(activity: Activity) {
        if (host?.get() === activity) host = null
    }

    /** Активити на экране, если есть. */
    fun currentHost(): Activity? = host?.get()
}
