/*
 * Runs one posted job per kind against target, which is cast to the type that kind expects. Most
 * kinds forward to a single call. The long branches either load emoji font metadata and deliver
 * it, or the failure, to a callback read under a lock, or compare the text of semantics nodes with
 * the snapshot stored on the previous run before replacing that snapshot. Each run performs
 * exactly one branch, and the class keeps no state of its own between runs.
 */
package app.ui

import android.graphics.Typeface
import android.os.Trace
import androidx.appcompat.widget.Toolbar
import androidx.collection.w_2
import androidx.compose.ui.platform.W0_2
import androidx.compose.ui.platform.X0_2
import androidx.compose.ui.platform.v_2
import androidx.compose.ui.viewinterop.AndroidViewHolder
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import androidx.media3.exoplayer.source.preload.PreloadMediaSource
import actions.PendingAction
import deferred.DeferredTask
import emoji.MetadataListReader
import emoji.MetadataRepo
import fonts.FontInfo
import java.nio.MappedByteBuffer
import kotlin.collections.t_2
import kotlin.jvm.internal.k_2
import semantics.SemanticsConfig
import semantics.SemanticsConfigs
import semantics.SemanticsKey
import semantics.SemanticsKeys
import semantics.SemanticsNode
import text.AnnotatedText
import trace.TraceState
import tracing.Tracer
import typeface.TypefaceCompat
import typeface.TypefaceCompatImpl
import typeface.TypefaceCompatUtil
import units.UnitValue

/** Runs one of several posted tasks on [target], selected by [kind]. */
class TaskRunner(val kind: Int, val target: Any?) : Runnable {
    /**
     * A target of the wrong type for the kind fails with ClassCastException. Every kind below 0 or
     * above 10 goes to PendingAction.perform.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val host = target as TaskHost
                // The host is wrapped in a new kind-1 HostTask and run on the host's own executor
                // rather than on the calling thread.
                val task = HostTask(1, host)
                host.executor.execute(task)
            }
            1 -> {
                // Load the emoji font and hand the metadata to the waiting callback.
                val loader = target as androidx.emoji2.text.e_2.b_2
                // If no callback is set under lock d, nobody would receive the result, so the font
                // is not loaded at all.
                synchronized(loader.d) {
                    if (loader.h == null) {
                        return
                    }
                }
                try {
                    // loader.c() supplies the FontInfo. Any exception from here down lands in the
                    // outer catch and is passed to callback.a.
                    val fontInfo = loader.c()
                    val resultCode = fontInfo.resultCode
                    if (resultCode == 2) {
                        synchronized(loader.d) {}
                    }
                    // Any non-zero result code, 2 included, becomes a RuntimeException so that the
                    // failure reaches the callback.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    val repo = try {
                        val level = TraceState.flags
                        // Each opened trace section is closed once on the normal path and once on
                        // each rethrow path, so a failure in the nested steps still closes the
                        // sections opened before it leaves.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val context = loader.a
                        val fonts: Array<FontInfo> = arrayOf(fontInfo)
                        val impl: TypefaceCompatImpl = TypefaceCompat.impl
                        Tracer.beginSection("TypefaceCompat.createFromFontInfo")
                        val typeface: Typeface? = try {
                            TypefaceCompat.impl.createFromFontInfo(context, fonts, 0)
                        } catch (t: Throwable) {
                            Trace.endSection()
                            throw t
                        }
                        Trace.endSection()
                        // The font file is memory-mapped separately from building the typeface.
                        // Both must succeed, and a null from either is reported as a file that
                        // could not be opened.
                        val buffer: MappedByteBuffer? = TypefaceCompatUtil.mmap(loader.a, fontInfo.uri)
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        val created = try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            // The metadata read from the mapped buffer is paired with the typeface
                            // in one MetadataRepo.
                            MetadataRepo(typeface, MetadataListReader.read(buffer))
                        } catch (t: Throwable) {
                            val innerLevel = TraceState.flags
                            Trace.endSection()
                            throw t
                        }
                        Trace.endSection()
                        created
                    } catch (t: Throwable) {
                        val level = TraceState.flags
                        Trace.endSection()
                        throw t
                    }
                    Trace.endSection()
                    // The callback is read again under the lock instead of reusing the first
                    // check, and if it is null now the result is dropped.
                    synchronized(loader.d) {
                        val callback = loader.h
                        if (callback != null) {
                            callback.b(repo)
                        }
                    }
                    // loader.b() runs after delivery on both the success and the failure path.
                    loader.b()
                } catch (t: Throwable) {
                    // Failures from fetching, building or reading all go to callback.a, again only
                    // if a callback is still set.
                    synchronized(loader.d) {
                        val callback = loader.h
                        if (callback != null) {
                            callback.a(t)
                        }
                    }
                    loader.b()
                }
            }
            2 -> androidx.compose.material.ripple.l_2.a(target as androidx.compose.material.ripple.l_2)
            3 -> {
                // Report text changes since the last snapshot, then store the new snapshot.
                val capture = target as androidx.compose.ui.contentcapture.a_2
                // When capture.d() is false nothing happens, and neither stored snapshot is
                // touched.
                if (capture.d()) {
                    val view = capture.d
                    view.v(true)
                    // Both calls receive the current semantics root and the snapshot stored in r
                    // on the previous run; r is replaced only at the end.
                    capture.h(view.semanticsOwner.a(), capture.r)
                    capture.f(view.semanticsOwner.a(), capture.r)
                    val currentNodes = capture.b()
                    val keys = currentNodes.b
                    val metadata = currentNodes.a
                    // The node map's metadata packs eight one-byte slot markers into each long.
                    // Groups are scanned from 0 to metadata.size - 2, so metadata with fewer than
                    // two words skips the scan.
                    val lastGroup = metadata.size - 2
                    val previousNodes: w_2<W0_2> = capture.q
                    if (lastGroup >= 0) {
                        var group = 0
                        while (true) {
                            var word = metadata[group]
                            // This mask test on the whole word lets a group be skipped before any
                            // per-slot checks.
                            if (((word.inv() shl 7) and word and -9187201950435737472L) != -9187201950435737472L) {
                                // Every group before the last checks 8 slots and the last checks
                                // 7, because the inverted difference is negative only when group
                                // equals lastGroup. With metadata size 3, lastGroup is 1: group 0
                                // gives 8 - 0 = 8 and group 1 gives 8 - 1 = 7.
                                val slots = 8 - ((group - lastGroup).inv() ushr 31)
                                for (slot in 0 until slots) {
                                    // A marker byte below 128 marks an occupied slot, whose key
                                    // sits at index group * 8 + slot; for example, group 1, slot 2
                                    // reads keys[10].
                                    if ((word and 0xffL) < 128L) {
                                        val key = keys[(group shl 3) + slot]
                                        val previous = previousNodes.c(key)
                                        val info = currentNodes.c(key) as X0_2?
                                        val node: SemanticsNode? = if (info != null) {
                                            info.a
                                        } else {
                                            null
                                        }
                                        // A key found in the key array must resolve to a node. If
                                        // it does not, c_2.W is called with a message and a
                                        // NullPointerException is thrown.
                                        if (node == null) {
                                            androidx.compose.foundation.gestures.snapping.c_2.W("no value for specified key")
                                            throw NullPointerException()
                                        }
                                        val config: SemanticsConfig = node.config
                                        val id = node.id
                                        // A node with no previous entry has its text reported
                                        // whenever its config holds the text key. The reported
                                        // string is t_2.B of the list, or "null" when the list is
                                        // absent, since toString on null gives that.
                                        if (previous == null) {
                                            for (entry in config) {
                                                val entryKey = entry.key
                                                val textKey: SemanticsKey<List<AnnotatedText>> = SemanticsKeys.text
                                                if (k_2.a(entryKey, textKey)) {
                                                    val list = SemanticsConfigs.getOrNull(config, textKey)
                                                    capture.g(id, (if (list != null) t_2.B(list) as AnnotatedText? else null).toString())
                                                }
                                            }
                                        } else {
                                            for (entry in config) {
                                                val entryKey = entry.key as SemanticsKey<*>
                                                val textKey: SemanticsKey<List<AnnotatedText>> = SemanticsKeys.text
                                                if (k_2.a(entryKey, textKey)) {
                                                    val list = SemanticsConfigs.getOrNull(previous.a, textKey)
                                                    val previousText = if (list != null) t_2.B(list) as AnnotatedText? else null
                                                    val currentList = SemanticsConfigs.getOrNull(config, textKey)
                                                    val currentText: AnnotatedText?
                                                    if (currentList != null) {
                                                        currentText = t_2.B(currentList) as AnnotatedText?
                                                    } else {
                                                        currentText = null
                                                    }
                                                    // For a node seen before, text is reported only when
                                                    // k_2.a(previousText, currentText) is false, so
                                                    // unchanged text produces no report.
                                                    if (!k_2.a(previousText, currentText)) {
                                                        capture.g(id, currentText.toString())
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Shifting right by 8 moves the next slot's marker into the
                                    // low byte.
                                    word = word shr 8
                                }
                                // Only the last group checks fewer than 8 slots, so finishing it
                                // ends the scan.
                                if (slots != 8) {
                                    break
                                }
                            }
                            if (group == lastGroup) {
                                break
                            }
                            group++
                        }
                    }
                    // The previous-node map is cleared only after the comparison, because the loop
                    // above reads it. Clearing it earlier would make every node count as new.
                    previousNodes.d()
                    val latestNodes = capture.b()
                    val latestKeys = latestNodes.b
                    val latestValues = latestNodes.c
                    val latestMetadata = latestNodes.a
                    val latestLastGroup = latestMetadata.size - 2
                    if (latestLastGroup >= 0) {
                        var group = 0
                        while (true) {
                            var word = latestMetadata[group]
                            if (((word.inv() shl 7) and word and -9187201950435737472L) != -9187201950435737472L) {
                                val slots = 8 - ((group - latestLastGroup).inv() ushr 31)
                                for (slot in 0 until slots) {
                                    if ((word and 0xffL) < 128L) {
                                        val index = (group shl 3) + slot
                                        val id = latestKeys[index]
                                        val info = latestValues[index] as X0_2
                                        // Each current node is stored by id in a fresh W0_2 built
                                        // from its node and capture.b(), and this becomes the
                                        // baseline for the next run.
                                        previousNodes.h(id, W0_2(info.a, capture.b()))
                                    }
                                    word = word shr 8
                                }
                                if (slots != 8) {
                                    break
                                }
                            }
                            if (group == latestLastGroup) {
                                break
                            }
                            group++
                        }
                    }
                    // The root snapshot in r is replaced last, so the next run's capture.h and
                    // capture.f see this state. s is then reset to false.
                    capture.r = W0_2(view.semanticsOwner.a(), capture.b())
                    capture.s = false
                }
            }
            4 -> {
                val view = target as v_2
                // Each phase has its own trace section, closed in finally, so an exception from
                // view.d.v or view.n still ends that section. J is cleared only when both phases
                // complete.
                Trace.beginSection("measureAndLayout")
                try {
                    view.d.v(true)
                    val unit = UnitValue.instance
                } finally {
                    Trace.endSection()
                }
                Trace.beginSection("checkForSemanticsChanges")
                try {
                    view.n()
                } finally {
                    Trace.endSection()
                }
                view.J = false
            }
            5 -> {
                (target as AndroidViewHolder.l).invoke()
            }
            // Kinds 6 to 9 each hand target to a static entry point on its own type.
            6 -> DefaultAnalyticsCollector.Q(target as DefaultAnalyticsCollector)
            7 -> DefaultPreloadManager.h(target as DefaultPreloadManager)
            8 -> PreloadMediaSource.c(target as PreloadMediaSource)
            9 -> DeferredTask.runTask(target as DeferredTask)
            10 -> {
                // The toolbar's action view is collapsed only when the toolbar has a presenter
                // that holds an expanded item; otherwise nothing happens.
                val presenter: Toolbar.f_2? = (target as Toolbar).P
                val item: androidx.appcompat.view.menu.h_2?
                if (presenter == null) {
                    item = null
                } else {
                    item = presenter.e
                }
                if (item != null) {
                    item.collapseActionView()
                }
            }
            else -> (target as PendingAction).perform()
        }
    }

}
