package space.renlenia.player

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import space.renlenia.player.ui.I18n

/**
 * The app's start on this machine, where Robolectric is its host: starts the service's stand-in
 * server, creates MainActivity pointed at it, types the access code given as -Dcode (if any),
 * lets the app settle and writes the screen to -Dpng (default target/screen.png).
 * Run with: mvn -pl app surefire:test -Dtest=AppLauncher [-Dcode=123456]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class AppLauncher {
    @Test
    fun start() = AppDriver().use { app ->
        val code = System.getProperty("code").orEmpty()
        if (code.isNotEmpty()) {
            val t = { key: String -> I18n.t(app.activity.vm.lang, key) }
            app.type(code)
            app.tap(t("continue"))
            if (app.activity.vm.setupStep == 1) app.tap(t("open_channels"))
            app.settle(15_000) { !app.activity.vm.loading && app.activity.vm.channels.isNotEmpty() }
        }
        app.settle(1_000) { false }
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("png") ?: "target/screen.png").absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $out")
        println("texts: ${app.texts()}")
    }
}
