/*
 * Sets the app theme on the application context, resolves two AppCompat attributes through it,
 * then reads the bundled bold font's raw bytes, with no activity started.
 */
package space.renlenia.player

import android.app.Application
import android.util.TypedValue
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The linked resources load: the app theme resolves AppCompat attributes and a font file reads. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun themeAndFontResolve() {
        val context = RuntimeEnvironment.getApplication()
        context.setTheme(R.style.Theme_RenleNia)
        val value = TypedValue()
        // resolveAttribute returns false if the theme lacks the attribute; windowNoTitle is a
        // boolean, so data that is not 0 means it resolved to true.
        assertTrue(context.theme.resolveAttribute(androidx.appcompat.R.attr.windowNoTitle, value, true))
        assertTrue(value.data != 0)
        assertTrue(context.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true))

        val bytes = context.resources.openRawResource(R.font.nunito_bold).use { it.readBytes() }
        // More than 1000 bytes shows that real file content was read, not an empty resource.
        assertTrue(bytes.size > 1000)
    }
}
