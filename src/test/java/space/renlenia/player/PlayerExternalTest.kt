package space.renlenia.player

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import space.renlenia.player.ui.I18n

/** With the external player set, a channel opens in the app chosen for its stream, not in the player. */
@RunWith(RobolectricTestRunner::class)
class PlayerExternalTest {

    @Test
    fun aChannelOpensInTheExternalPlayer() = AppDriver().use { app ->
        val vm = app.activity.vm
        vm.prefs.wizardRefreshSet = true
        app.type("123456")
        app.tap(I18n.t("ru", "continue"))
        assertTrue(app.settle(10_000) { vm.channels.isNotEmpty() })
        vm.prefs.setUseExternalPlayer(true)
        val ch = vm.channels.first()
        app.tap(ch.name)
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(ch.url, view.dataString)
        assertNull(vm.playing)
    }
}
