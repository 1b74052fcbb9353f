package space.renlenia.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import space.renlenia.player.data.ApiHost
import space.renlenia.player.ui.I18n
import space.renlenia.stubserver.StubServer

/**
 * Drives the app as a person would, for the tests and the launcher: starts the service's
 * stand-in server, creates MainActivity, reads the Compose screen, types and taps.
 */
class AppDriver(data: Path = Paths.get(serverData())) : AutoCloseable {
    /** What the server's stats endpoint received, one JSON event a line. */
    val stats: File = Files.createTempFile("stats", ".jsonl").toFile()
    val server: StubServer = StubServer.start(0, data, stats.toPath())
    private val oldApi: String? = System.getProperty(ApiHost.PROPERTY)
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity

    init {
        System.setProperty(ApiHost.PROPERTY, server.baseUrl())
        // Robolectric makes a new Application per test, while androidx keeps the first one in a
        // static factory; without this the view model would get the previous test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        activity = controller.setup().get()
        settle { false }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    /** Runs the main looper until [done] holds or [timeoutMs] passes; false on time-out. */
    fun settle(timeoutMs: Long = 400, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Nothing draws here, so Compose's measure-and-layout (normally run from draw) is run by hand.
            root(activity.window.decorView)?.measureAndLayoutForTest()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    private fun root(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { root(view.getChildAt(it)) }
        else -> null
    }

    fun nodes(): List<SemanticsNode> =
        root(activity.window.decorView)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true).orEmpty()

    private fun textOf(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    /** Every text on screen. */
    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotBlank() }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    fun type(text: String) {
        val field = nodes().first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        settle { false }
    }

    /** Signs in with the stand-in server's code [code] and waits for the playlist's channels. */
    fun signIn(code: String = "123456") {
        activity.vm.prefs.wizardRefreshSet = true
        type(code)
        tap(I18n.t("ru", "continue"))
        check(settle(10_000) { activity.vm.channels.isNotEmpty() }) { "no channels after signing in" }
    }

    /** A remote's key, pressed and released. */
    fun key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        settle { false }
    }

    /** The server saw the manifest and a segment of the channel [tvgId]. */
    fun streamed(tvgId: String): Boolean {
        val gets = server.requests().filter { it.startsWith("GET /live/") && it.contains("/$tvgId/") }
        return gets.any { it.contains(".m3u8 200") } && gets.any { it.contains(".ts 200") }
    }

    /** Taps the control labelled [label], waiting for it to appear. */
    fun tap(label: String) {
        fun find() = nodes().filter { SemanticsActions.OnClick in it.config }.let { clickable ->
            clickable.firstOrNull { textOf(it) == label } ?: clickable.firstOrNull { textOf(it).contains(label) }
        }
        settle(5_000) { find() != null }
        val node = find() ?: error("no control \"$label\" on screen: ${texts()}")
        node.config[SemanticsActions.OnClick].action?.invoke()
        settle { false }
    }

    /** The node whose texts include [label]. */
    fun node(label: String): SemanticsNode? =
        nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }

    /** Top edge of the row showing [label]. */
    fun top(label: String) = node(label)!!.boundsInRoot.top

    /** Long press on the control whose texts include [label], waiting for it to appear. */
    fun longPress(label: String) {
        fun find() = nodes().firstOrNull { n ->
            SemanticsActions.OnLongClick in n.config && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
        }
        settle(5_000) { find() != null }
        val node = find() ?: error("no control \"$label\" to long-press: ${texts()}")
        node.config[SemanticsActions.OnLongClick].action?.invoke()
        settle { false }
    }

    /** Taps [label], which opens the system's file picker, and picks [file]. */
    fun pick(label: String, file: File) {
        tap(label)
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    override fun close() {
        // The EPG loads in the background after sign-in; its last posts must not reach the next test.
        settle(15_000) { activity.vm.epgJob?.isActive != true }
        // The next test's activity shares the main looper: this one's screen goes, and what it
        // left queued (a frame of a running animation) runs now rather than being dropped.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (oldApi == null) System.clearProperty(ApiHost.PROPERTY) else System.setProperty(ApiHost.PROPERTY, oldApi)
        server.stop()
    }

    companion object {
        /** The server's data folder, from the repository root or from a module folder. */
        fun serverData(): String =
            listOf("stubs/server/data", "../stubs/server/data").first { Paths.get(it).toFile().isDirectory }

        /** The server's data offering version 400, with [apk] (if any) as its file. */
        fun serverWithUpdate(apk: ByteArray?): Path {
            val dir = Files.createTempDirectory("stub-data")
            File(serverData()).copyRecursively(dir.toFile())
            dir.resolve("update/version.json").toFile().writeText(
                """{"ok":true,"versionCode":400,"versionName":"3.1.70","versions":[{"versionCode":400,"versionName":"3.1.70",""" +
                    """"changes":["Исправлено переключение серверов","Быстрее загрузка программы передач"]}]}""",
            )
            apk?.let { dir.resolve("update/app.apk").toFile().writeBytes(it) }
            return dir
        }
    }
}
