/*
 * Works like ActionLambda: invoke switches on kind and casts target for that branch, so each kind
 * needs its matching target type. Kind 7 attaches or detaches a ripple node depending on a lookup.
 * Kind 9 groups pending entries by key into a map. The else branch returns an iterator over a
 * list.
 */
package app.lambdas

import androidx.compose.animation.core.f0_2
import androidx.compose.foundation.text.T_2
import androidx.compose.foundation.text.Z_2
import androidx.compose.material.ripple.CommonRippleNode
import androidx.compose.material.ripple.RippleNode
import androidx.compose.material3.A0
import androidx.compose.material3.C0_2
import androidx.compose.runtime.Y_2
import androidx.compose.runtime.m0_2
import androidx.compose.runtime.v0_2
import androidx.compose.ui.focus.FocusTargetNode
import androidx.compose.ui.platform.P_2
import androidx.compose.ui.platform.Q_2
import kotlin.jvm.internal.Lambda

class ProducerLambda(val kind: Int, val target: Any?) : Lambda<Any?>(0), () -> Any? {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(): Any? = when (kind) {
    0 -> ((target as f0_2.c_2).k.value as Number).toFloat() > 0f
    1 -> {
      (target as FocusTargetNode).m1()
      Unit
    }
    2 -> (target as f0_2).b()
    3 -> (target as T_2).d()
    4 -> {
      (target as Z_2).onCancel()
      Unit
    }
    5 -> a0.c_2.B((target as androidx.compose.foundation.text.selection.o_2).a())
    // Builds a new Q.c_2 from the a field of the current value, rather than returning that value
    // itself.
    6 -> Q.c_2(((target as androidx.compose.animation.core.i_2).e.value as Q.c_2).a)
    7 -> {
      val node = target as androidx.compose.material3.K_2
      // With no value from the lookup, an existing j is passed to n1 and cleared. Otherwise a
      // ripple is built only while j is null, so it is made once per attach.
      if ((g0.i_2.a(node, C0_2.b_4) as A0?) == null) {
        node.j?.let { node.n1(it) }
        node.j = null
      } else if (node.j == null) {
        val bounds = androidx.compose.material3.J_2(node)
        // ActionLambda(10, node) repeats the lookup each time it runs and falls back to B0_2.a, so
        // the ripple reads the current value instead of a copy.
        val center = ActionLambda(10, node)
        // q_2.a selects one of two ripple node types; both receive the same arguments.
        val ripple: RippleNode = if (androidx.compose.material.ripple.q_2.a) {
          CommonRippleNode(node.f, node.g, node.h, bounds, center)
        } else {
          androidx.compose.material.ripple.b_2(node.f, node.g, node.h, bounds, center)
        }
        node.m1(ripple)
        node.j = ripple
      }
      Unit
    }
    8 -> (target as () -> Any?).invoke().run { F2.f_2.X((this as Number).toFloat(), 0f, 1f) }
    9 -> {
      // groups the entries by key; a key seen more than once collects its entries in a list
      val pending = target as v0_2
      val map = androidx.collection.E_2<Any, Any?>(pending.a.size)
      val infos = pending.a
      for (index in 0 until infos.size) {
        val info = infos[index] as androidx.compose.runtime.Z_2
        var value: Any? = info
        // Entries with the same a but different non-null b get distinct keys through Y_2.
        val key: Any = if (info.b != null) Y_2(info.a, info.b) else info.a
        // A negative slot means the key is absent, and its bitwise inverse is the free index: -4
        // gives 3.
        val slot = map.e(key)
        val inserting = slot < 0
        val previous = if (inserting) null else map.c[slot]
        if (previous != null) {
          // A second entry is combined through o_2.i. Later entries are appended in place when the
          // stored value is already a MutableList.
          value = if (previous is MutableList<*>) {
            (previous as MutableList<Any?>).add(value)
            previous
          } else {
            kotlin.collections.o_2.i(previous, value)
          }
        }
        if (inserting) {
          val insertAt = slot.inv()
          map.b[insertAt] = key
          map.c[insertAt] = value
        } else {
          map.c[slot] = value
        }
      }
      m0_2(map)
    }
    10 -> {
      kotlinx.coroutines.x_2.b((target as P_2).f, null)
      Unit
    }
    11 -> {
      (target as Q_2).b = null
    }
    12 -> {
      (target as d.u_2).b()
      Unit
    }
    else -> (target as List<*>).iterator()
  }
}
