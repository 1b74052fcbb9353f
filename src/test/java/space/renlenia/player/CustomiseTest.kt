package space.renlenia.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.renlenia.player.data.Prefs
import space.renlenia.player.ui.I18n

/** Own order, names and hidden categories from the main screen's long-press menus. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class CustomiseTest {

    private fun t(key: String) = I18n.t("ru", key)

    private fun AppDriver.above(a: String, b: String) = top(a) < top(b)

    @Test
    fun reorderRenameHide() = AppDriver().use { app ->
        val vm = app.activity.vm
        vm.prefs.setWebCats(false)
        app.signIn()
        assertTrue(app.settle(10_000) { app.shows("Знайка") })

        // A group moved up twice stays first.
        app.longPress("Детские")
        app.tap(t("move_item"))
        app.tap("▲")
        app.tap("▲")
        app.tap(t("save"))
        assertTrue(app.above("Детские", "Новости") && app.above("Новости", "Кино"))
        assertEquals(listOf("Детские", "Новости", "Кино"), Prefs(app.activity).groupOrder())

        // A renamed channel shows its new name.
        app.longPress("Знайка")
        app.tap(t("rename_channel"))
        app.type("Знайка ТВ")
        app.tap(t("save"))
        assertTrue(app.settle(2_000) { app.shows("Знайка ТВ") })

        // A hidden category goes to the hidden rows at the end and comes back with a tap.
        app.longPress("Новости")
        app.tap(t("hide_category"))
        assertTrue(app.above("Кино", "Новости"))
        assertEquals(listOf("Детские", "Кино"), vm.sortedGroups().map { it.name })
        app.tap("Новости 0")
        assertTrue(app.above("Новости", "Кино"))
        assertEquals(listOf("Детские", "Новости", "Кино"), vm.sortedGroups().map { it.name })
    }
}
