/*
 * With the external-player pref on, tapping a channel starts a chooser rather than playing it; the
 * test unwraps the chooser's inner ACTION_VIEW intent and checks that it carries the channel URL
 * while vm.playing stays null.
 */
package space.renlenia.player

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** With the external player set, a channel opens in the app chosen for its stream, not in the player. */
@RunWith(RobolectricTestRunner::class)
class PlayerExternalTest {

    @Test
    fun aChannelOpensInTheExternalPlayer() = AppDriver().use { app ->
        val vm = app.activity.vm
        app.signIn()
        // The pref is set after sign-in and just before the tap, so the channel list is already
        // loaded.
        vm.prefs.setUseExternalPlayer(true)
        val ch = vm.channels.first()
        app.tap(ch.name)
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra without a class argument is deprecated on newer APIs; the suppression
        // covers this one call.
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(ch.url, view.dataString)
        assertNull(vm.playing)
    }
}
