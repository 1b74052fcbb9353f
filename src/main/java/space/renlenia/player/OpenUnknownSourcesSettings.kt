/*
 * Opens the system screen where the user lets this package install APKs, and returns false instead
 * of throwing when the intent cannot start.
 */
package space.renlenia.player

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Системные настройки установки APK из неизвестных источников. */
internal fun RenleNiaViewModel.openUnknownSourcesSettings(ctx: Application): Boolean {
    return try {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${ctx.packageName}"),
        )
        startHostActivity(intent)
        true
    } catch (e: Exception) {
        false
    }
}
