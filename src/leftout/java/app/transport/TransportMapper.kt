/*
 * Bundles several unrelated conversions behind one class, and the constructor argument picks which
 * behaviour each override runs. Reading transport contexts takes two stages: a kind-1 instance
 * runs the SQL query and hands the cursor to a fresh kind-2 instance through CursorMapper.mapAll,
 * which turns the rows into TransportContext objects. The other kinds convert media objects to and
 * from Bundles, map a selection layout, or apply a sign-preserving numeric curve. The companion
 * object holds stateless string, hash, logging and composer helpers that share no state with the
 * instances.
 */
package app.transport

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.util.Base64
import androidx.compose.foundation.text.selection.L_2
import androidx.compose.foundation.text.selection.q_2
import androidx.compose.foundation.text.selection.r_2
import androidx.compose.foundation.text.selection.s_2
import androidx.compose.foundation.text.selection.v_2
import androidx.compose.runtime.u_2
import androidx.media3.common.Format
import androidx.media3.common.Label
import androidx.media3.common.Player
import androidx.media3.common.StreamKey
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.Log
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheKeyFactory
import codec.PriorityCodec
import colorspace.TransferFunction
import contexts.TransportContext
import database.CursorMapper
import kotlin.jvm.internal.k_2
import mapping.Mapper
import node.NodeUpdater
import path.Path
import priority.Priority

/** Cursor, bundle, selection and transfer-function mappings selected by [kind]. */
class TransportMapper(val kind: Int) : CursorMapper.Listener, Mapper, s_2, TransferFunction, ListenerSet.Event<Any?>, CacheKeyFactory {

    /**
     * Every override reads the same kind, so an instance built for one mapping gives unrelated
     * results or a ClassCastException from the others. Any unlisted kind, such as 0, 22 or 24,
     * falls to the else branch and casts its input to Cue.
     */
    override fun apply(o: Any?): Any? = when (kind) {
        1 -> {
            // DISTINCT with the join returns each context once, however many events refer to it,
            // and leaves out contexts with no events. The column order here fixes the indices read
            // in kind 2: _id is 0, backend_name 1, priority 2 and extras 3.
            val sql = "SELECT distinct t._id, t.backend_name, t.priority, t.extras " +
                "FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id"
            val cursor = (o as SQLiteDatabase).rawQuery(sql, arrayOf<String>())
            // The row conversion itself is done by a separate kind-2 mapper, and its result is
            // cast to List.
            CursorMapper.mapAll(cursor, TransportMapper(2)) as List<*>
        }
        2 -> {
            // Map each row to a TransportContext.
            val rows = ArrayList<TransportContext>()
            val cursor = o as Cursor
            // moveToNext starts before the first row, so an empty cursor yields an empty list.
            while (cursor.moveToNext()) {
                val backendName = cursor.getString(/* backend_name */ 1)
                if (backendName == null) {
                    // A null backend name aborts the whole mapping instead of skipping the row.
                    throw NullPointerException("Null backendName")
                }
                val priority: Priority = PriorityCodec.fromInt(cursor.getInt(/* priority */ 2))
                val extrasStr = cursor.getString(/* extras TEXT (base64) */ 3)
                // extras is stored as base64 text: a NULL column gives null extras, while
                // malformed base64 makes Base64.decode throw IllegalArgumentException.
                val extras = extrasStr?.let { Base64.decode(it, Base64.DEFAULT) }
                rows += TransportContext(backendName, extras, priority)
            }
            rows
        }
        // Kinds 18 to 26 each restore or serialise one media3 type through its Bundle form, and
        // the input must already have the cast type.
        18 -> Label.fromBundle(o as Bundle)
        19 -> Format.a(o as Label)
        20 -> (o as StreamKey).toBundle()
        21 -> StreamKey.fromBundle(o as Bundle)
        23 -> Timeline.Period.fromBundle(o as Bundle)
        25 -> TrackSelectionOverride.fromBundle(o as Bundle)
        26 -> Tracks.Group.fromBundle(o as Bundle)
        else -> (o as Cue).toBinderBasedBundle()
    }

    /**
     * Kind 11 builds the result from two lookups through layout.c and from whether layout.a() is
     * CROSSED. Every other kind delegates to v_2.a with the fixed s_2 argument.
     */
    override fun b(layout: L_2): r_2 = when (kind) {
        11 -> {
            val info: q_2 = layout.c
            r_2(
                info.a(info.a),
                info.a(info.b),
                layout.a() == androidx.compose.foundation.text.selection.l_2.CROSSED
            )
        }
        else -> v_2.a(layout, s_2.a_2.a.a)
    }

    /**
     * Ignores kind and always uses CacheKeyFactory.a for the key.
     */
    override fun buildCacheKey(spec: DataSpec): String = CacheKeyFactory.a(spec)

    /**
     * Works on the magnitude and restores the sign at the end, so the curve is odd-symmetric.
     * Above the threshold it applies a power, an offset and a divisor; below it, only a divisor.
     * Example: x = -0.5 gives 0.5^0.41667 ≈ 0.7492, minus 0.0521 ≈ 0.6970, divided by 0.9479 ≈
     * 0.7354, returned as -0.7354. Likewise x = 0.001 gives 0.001 / 0.0774 ≈ 0.0129.
     */
    override fun transform(x: Double): Double {
        var magnitude = if (x < 0.0) -x else x
        val scale: Double
        if (magnitude >= 0.0031308049535603718) {
            magnitude = Math.pow(magnitude, 0.4166666666666667) - 0.05213270142180095
            scale = 0.9478672985781991
        } else {
            scale = 0.07739938080495357
        }
        return Math.copySign(magnitude / scale, x)
    }

    /**
     * ListenerSet calls this with each listener when the event is dispatched, and kind is ignored.
     */
    override fun invoke(o: Any?) {
        (o as Player.Listener).onRenderedFirstFrame()
    }

    /** Shared hash, string and composer helpers. */
    companion object {
        /**
         * Int.hashCode() is the value itself, so value 5, offset 31 and multiplier 17 give (5 +
         * 31) * 17 = 612. Overflow wraps silently.
         */
        @JvmStatic
        fun combineHash(value: Int, offset: Int, multiplier: Int): Int =
            (value.hashCode() + offset) * multiplier

        /**
         * Long.hashCode() XORs the high and low 32 bits, so a non-negative long below 2^31 hashes
         * to itself before the offset and multiplier are applied.
         */
        @JvmStatic
        fun combineLongHash(offset: Int, multiplier: Int, value: Long): Int =
            (value.hashCode() + offset) * multiplier

        /**
         * The prefix comes first in the output even though it is the second parameter: value 7
         * with prefix "id=" gives "id=7".
         */
        @JvmStatic
        fun concatLong(value: Long, prefix: String): String =
            StringBuilder(prefix).append(value).toString()

        @JvmStatic
        fun concatPath(path: Path, prefix: String): String =
            StringBuilder(prefix).append(path).toString()

        @JvmStatic
        fun concat(first: String, second: String): String = first + second

        @JvmStatic
        fun concat3(first: String, second: String, third: String): String = first + second + third

        /**
         * Appends to the caller's builder, so that builder is changed in place. The returned
         * string holds everything in the builder, not only the two appended pieces.
         */
        @JvmStatic
        fun appendAndBuild(builder: StringBuilder, text: String, c: Char): String {
            builder.append(text)
            builder.append(c)
            return builder.toString()
        }

        @JvmStatic
        fun builderWithInt(value: Int, prefix: String, suffix: String): StringBuilder =
            StringBuilder(prefix).append(value).append(suffix)

        /**
         * Passes value and name to k_2.d first and ignores value afterwards; the returned builder
         * is always new and empty.
         */
        @JvmStatic
        fun checkedBuilder(value: String, name: String): StringBuilder {
            k_2.d(value, name)
            return StringBuilder()
        }

        @JvmStatic
        fun builderOf(first: String, second: String, third: String, fourth: String, fifth: String): StringBuilder =
            StringBuilder(first).append(second).append(third).append(fourth).append(fifth)

        /**
         * The two composer calls go out in this fixed order: B with the key, then v with the value
         * and action.
         */
        @JvmStatic
        fun beginAndApply(key: Int, composer: androidx.compose.runtime.l_2, value: Int, action: NodeUpdater.Setter.Action) {
            composer.B(key)
            composer.v(value, action)
        }

        @JvmStatic
        fun logWarning(value: Int, prefix: String, tag: String) {
            // The logged message is the prefix followed by the value, under the given tag.
            Log.w(tag, StringBuilder(prefix).append(value).toString())
        }

        /**
         * Appends the value and three strings to the caller's builder and passes the result to
         * u_2.u. If that call returns, a NullPointerException follows, so this function never
         * returns normally.
         */
        @JvmStatic
        fun failWith(builder: StringBuilder, value: Int, first: String, second: String, third: String) {
            builder.append(value)
            builder.append(first)
            builder.append(second)
            builder.append(third)
            u_2.u(builder.toString())
            throw NullPointerException()
        }
    }
}
