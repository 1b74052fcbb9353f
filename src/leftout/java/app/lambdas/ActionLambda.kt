/*
 * Bundles many small zero-argument actions into one function class: invoke switches on kind and
 * casts target to whatever type that branch needs, so each kind only works with its matching
 * target, and a mismatch throws ClassCastException. Most branches read or flip one state value,
 * call one method, or build an object around target. Kind 16 lists class-path roots: plain
 * directories from the class loader, and each jar named by a manifest URL. Each jar is opened by
 * finding its end of central directory record, following an optional zip64 record and reading the
 * accepted central directory entries.
 */
package app.lambdas

import android.os.Parcelable
import android.util.SparseArray
import android.view.inputmethod.BaseInputConnection
import androidx.compose.animation.core.f0_2
import androidx.compose.foundation.gestures.ScrollableNode
import androidx.compose.foundation.lazy.layout.V_2
import androidx.compose.foundation.text.Z_2
import androidx.compose.foundation.text.p0_2
import androidx.compose.foundation.text.selection.P_2
import androidx.compose.material3.A0
import androidx.compose.material3.B0_2
import androidx.compose.material3.C0_2
import androidx.compose.ui.platform.k0_2
import java.io.File
import java.io.IOException
import java.net.URI
import kotlin.jvm.internal.Lambda

/**
 * kind and target are fixed at construction and must be chosen together, because invoke reads them
 * only through the casts of the branch that kind selects.
 */
class ActionLambda(val kind: Int, val target: Any?) : Lambda<Any?>(0), () -> Any? {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(): Any? = when (kind) {
    // True only when the number is above zero: 0.5 gives true, while 0 or -1 gives false.
    0 -> ((target as f0_2.c_2).k.value as Number).toFloat() > 0f
    // Reads a value for node through g0.i_2.a with key k0_2.f_4 and derives a Float from it with
    // s.h_2. It then assigns a new holder built from that Float to node.r.a, so the branch returns
    // Unit.
    1 -> (target as ScrollableNode).let { node ->
      (g0.i_2.a(node, k0_2.f_4) as y0.b_2).let { host ->
        node.r.a = androidx.compose.animation.core.u_2<Float>(s.h_2(host))
      }
    }
    2 -> V_2(target as K.j, kotlin.collections.w_2.d)
    // Overwrites the value with one fixed constant, so repeated calls leave the same state.
    3 -> {
      (target as androidx.compose.foundation.contextmenu.m_2).a.value =
        androidx.compose.foundation.contextmenu.m_2.a_2.a_3.a
    }
    4 -> p0_2(target as androidx.compose.foundation.gestures.A_2)
    // Returns true whatever b(true) does, so callers always get a handled result.
    5 -> {
      (target as P_2).b(true)
      true
    }
    6 -> {
      (target as Z_2).b()
      Unit
    }
    // fullEditor is false, so the connection is created as a non-full editor over the view taken
    // from target.
    7 -> BaseInputConnection((target as androidx.compose.foundation.text.input.internal.x_2).a, false)
    8 -> a0.c_2.B((target as androidx.compose.foundation.text.selection.o_2).a())
    // Toggles the Boolean held in m; a value that is not a Boolean makes the cast throw.
    9 -> (target as androidx.compose.material.ripple.a_2).run { m.value = !(m.value as Boolean) }
    // When the lookup yields null, or the cast gives null, the result falls back to B0_2.a.
    10 -> ((target as androidx.compose.material3.K_2).run { g0.i_2.a(this, C0_2.b_4) as A0? }
      ?.run { b } ?: B0_2.a)
    11 -> (target as androidx.compose.ui.input.nestedscroll.f_2).m1()
    // A fresh SparseArray is filled by saveHierarchyState and returned, so each call yields a new
    // snapshot.
    12 -> SparseArray<Parcelable>().also { (target as androidx.compose.ui.viewinterop.i_2).A.saveHierarchyState(it) }
    13 -> (target as androidx.compose.ui.window.w_2).run {
      // True only when i returns an object whose I() is true and popupContentSize_bOM6tXw is also
      // set.
      androidx.compose.ui.window.w_2.i(this)?.takeIf { it.I() } != null && popupContentSize_bOM6tXw != null
    }
    14 -> (target as e0.l0_2).a().run {
      val snap = (d.u() as androidx.compose.runtime.collection.a_2.a_3).d.f
      // Only a changed snapshot does work: every entry's d is set to true, and X runs only while
      // d.D.d is false.
      if (q != snap) {
        i.entries.forEach { it.value.d = true }
        if (!d.D.d) g0.y_2.X(d, false, 7)
      }
    }
    15 -> androidx.compose.foundation.gestures.snapping.c_2.I(target as Array<Any?>)
    16 -> {
      // class path roots: plain directories as they are, jars opened as zip file systems
      val self = target as okio.internal.g_2
      // getResources("") yields the class-path roots. Only "file" URLs become entries, and any
      // other protocol maps to null, which mapNotNull drops.
      self.a.getResources("").toList()
        .mapNotNull {
          when (it.protocol) {
            "file" -> {
              val root = File(it.toURI())
              Z2.B_2.a_2.b(root).let { self.b to it }
            }
            else -> null
          }
        } + self.a.getResources("META-INF/MANIFEST.MF").toList()
        .mapNotNull { url ->
          url.toString().takeIf { I2.o_2.f0(it, "jar:file:", false) }?.let { manifestUrl ->
            val jarPath = I2.s_2.q0(6, manifestUrl, "!")
            // Returning null from let makes mapNotNull drop this manifest URL instead of failing
            // the whole list.
            if (jarPath == -1) return@let null
            // substring(4, jarPath) drops the leading "jar:". If jarPath is the index of "!", then
            // "jar:file:/a/b.jar!/META-INF/MANIFEST.MF" gives "file:/a/b.jar".
            val jarRoot = manifestUrl.substring(4, jarPath).let { Z2.B_2.a_2.b(File(URI.create(it))) }
            val fileSystem = self.b
            val predicate = okio.internal.h_2.d
            val fileHandle = fileSystem.openReadOnly(jarRoot)
            val jar = try {
              // scan backwards for the end of central directory record, past a comment of at most 64 KiB
              var scanOffset = fileHandle.g() - 22
              // A file shorter than the 22-byte record cannot hold it and is rejected at once.
              if (scanOffset < 0L) {
                throw IOException("not a zip: size=" + fileHandle.g())
              }
              // With a 100,000-byte file, the scan starts at 99,978 and gives up below 34,442.
              val stopOffset = Math.max(scanOffset - 65536L, 0L)
              var record: okio.internal.e_2
              var commentByteCount: Int
              while (true) {
                val source = Q1.a_2.o(fileHandle.q(scanOffset))
                try {
                  // A match ends the loop with record filled in; otherwise the loop steps back one
                  // byte and tries again.
                  if (source.c() == 101010256) {
                    val diskNumber = source.g().toInt() and 0xffff
                    val diskWithCentralDir = source.g().toInt() and 0xffff
                    val entryCount = (source.g().toInt() and 0xffff).toLong()
                    // Only single-disk archives pass: the entry count on this disk must equal the
                    // total, and both disk numbers must be zero.
                    if (entryCount != (source.g().toInt() and 0xffff).toLong() || diskNumber != 0 || diskWithCentralDir != 0) {
                      throw IOException("unsupported zip: spanned")
                    }
                    // Skips the 4-byte central directory size, which is not needed here.
                    source.K(4L)
                    // Masking turns the signed int into its unsigned 32-bit offset.
                    val centralDirOffset = source.c().toLong() and 0xffffffffL
                    commentByteCount = source.g().toInt() and 0xffff
                    record = okio.internal.e_2(entryCount, centralDirOffset, commentByteCount)
                    source.q(commentByteCount.toLong())
                    break
                  }
                } finally {
                  // The source opened at each candidate offset is closed before the next step
                  // back, whether or not it matched.
                  source.close()
                }
                scanOffset -= 1L
                if (scanOffset < stopOffset) {
                  throw IOException("not a zip: end of central directory signature not found")
                }
              }
              // a zip64 locator, when present, sits right before the end of central directory record
              val zip64LocatorOffset = scanOffset - 20
              // The check needs room before the record for the 20-byte locator; a file too small
              // for it keeps the plain record.
              if (zip64LocatorOffset > 0L) {
                Q1.a_2.o(fileHandle.q(zip64LocatorOffset)).use { locator ->
                  if (locator.c() == 117853008) {
                    val diskWithZip64Eocd = locator.c()
                    val zip64EocdOffset = locator.e()
                    // The total disk count must be exactly 1, and the zip64 record must lie on
                    // disk 0.
                    if (locator.c() != 1 || diskWithZip64Eocd != 0) {
                      throw IOException("unsupported zip: spanned")
                    }
                    Q1.a_2.o(fileHandle.q(zip64EocdOffset)).use { zip64Eocd ->
                      val signature = zip64Eocd.c()
                      if (signature != 101075792) {
                        throw IOException(
                          "bad zip: expected " + okio.internal.m_2.b(101075792) +
                            " but was " + okio.internal.m_2.b(signature)
                        )
                      }
                      // Skips the 8-byte record size and the two 2-byte version fields.
                      zip64Eocd.K(12L)
                      val diskNumber = zip64Eocd.c()
                      val diskWithCentralDir = zip64Eocd.c()
                      val entryCount = zip64Eocd.e()
                      if (entryCount != zip64Eocd.e() || diskNumber != 0 || diskWithCentralDir != 0) {
                        throw IOException("unsupported zip: spanned")
                      }
                      // Skips the 8-byte central directory size to reach its offset.
                      zip64Eocd.K(8L)
                      val centralDirOffset = zip64Eocd.e()
                      // The zip64 values replace the plain record, but the comment length read
                      // earlier is kept.
                      record = okio.internal.e_2(entryCount, centralDirOffset, commentByteCount)
                    }
                  }
                }
              }
              // read the central directory entries accepted by the predicate
              val entries = ArrayList<okio.internal.i_2>()
              Q1.a_2.o(fileHandle.q(record.b)).use { directory ->
                val entryCount = record.a
                for (index in 0L until entryCount) {
                  val entry = okio.internal.m_2.c(directory)
                  // One entry whose h is not below the central directory offset fails the whole
                  // jar.
                  if (entry.h >= record.b) {
                    throw IOException("bad zip: local file header offset >= central directory offset")
                  }
                  if (predicate.invoke(entry) as Boolean) {
                    entries.add(entry)
                  }
                }
              }
              Z2.M_2(jarRoot, fileSystem, okio.internal.m_2.a(entries))
            } catch (e: Throwable) {
              // On any failure the handle is closed and a close error is added as suppressed, so
              // the original error leaves invoke unchanged.
              try {
                fileHandle.close()
              } catch (closeError: Throwable) {
                e.addSuppressed(closeError)
              }
              throw e
            }
            // After a successful read, errors from closing are ignored, because the entries are
            // already built.
            try {
              fileHandle.close()
            } catch (ignored: Throwable) {
            }
            // The result lists directory roots first, then one pair per readable jar.
            jar to okio.internal.g_2.d
          }
        }
    }
    17 -> BaseInputConnection((target as s0.H_2).a, false)
    else -> (target as w.f_2).g.a
  }
}
