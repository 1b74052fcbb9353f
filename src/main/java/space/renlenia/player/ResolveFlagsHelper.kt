/*
 * Reads the Intent nested under EXTRA_INTENT through the class-typed getParcelableExtra.
 */
package space.renlenia.player

import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi

/** Чтение вложенного Intent по API 33+ (типизированный getParcelableExtra). */
object ResolveFlagsHelper {
    /**
     * Callers must gate this on API 33 or later.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun getParcelableIntentExtra(intent: Intent): Intent? =
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
}
