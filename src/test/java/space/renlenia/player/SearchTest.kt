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

/** Browsing the account's playlist from MainActivity: folders, a group, sorting and search. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class SearchTest {

    private fun t(key: String) = I18n.t("ru", key)

    private val names = listOf("Новости 24", "World News", "Кино Хит", "Классика", "Мульт", "Знайка")

    private fun signedIn() = AppDriver().apply {
        activity.vm.prefs.wizardRefreshSet = true
        type("123456")
        tap(t("continue"))
        assertTrue(settle(10_000) { shows("Знайка") })
    }

    /** Top edge of the row showing the channel [name]. */
    private fun AppDriver.top(name: String) =
        nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == name } }.boundsInRoot.top

    private fun AppDriver.tapIcon(description: String) {
        nodes().first { SemanticsActions.OnClick in it.config && description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            .config[SemanticsActions.OnClick].action?.invoke()
        settle { false }
    }

    @Test
    fun searchFindsAChannelByPartOfItsName() = signedIn().use { app ->
        app.tapIcon(t("search"))
        app.type("хит")
        assertTrue(app.settle(2_000) { app.shows("Кино Хит") })
        assertFalse(app.shows("Знайка"))
        app.type("спорт")
        assertTrue(app.settle(2_000) { names.none(app::shows) })
    }

}
