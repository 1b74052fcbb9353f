package space.renlenia.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.renlenia.player.ui.I18n

/** Settings → server: a chosen stream server is the one the player's stream comes from. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class StreamServerTest {

    private fun t(key: String) = I18n.t("ru", key)

    @Test
    fun aChosenServerServesTheStream() = AppDriver().use { app ->
        val vm = app.activity.vm
        vm.prefs.wizardRefreshSet = true
        app.type("123456")
        app.tap(t("continue"))
        assertTrue(app.settle(10_000) { app.shows("Знайка") })

        app.nodes().first { SemanticsActions.OnClick in it.config && t("settings") in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            .config[SemanticsActions.OnClick].action?.invoke()
        assertTrue(app.settle(5_000) { app.shows("Амстердам") })
        app.tap("Амстердам")
        assertTrue(app.settle(10_000) { vm.streamEdge == "nl" && !vm.edgeBusy && vm.channels.first().url.contains("/nl/") })
        assertFalse(vm.streamEdgeAuto)

        app.activity.onBackPressedDispatcher.onBackPressed()
        app.tap("Знайка")
        assertTrue(app.settle(15_000) { app.server.requests().any { it.startsWith("GET /live/123456/nl/channel/kids.learn/") } })
    }
}
