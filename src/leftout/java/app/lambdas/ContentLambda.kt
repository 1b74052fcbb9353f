/*
 * Captures every argument of one DecorationBox call so that the call can be replayed later as a
 * composable function of a composer and an int. invoke ignores its int argument and passes the
 * stored values on in the same order.
 */
package app.lambdas

import androidx.compose.foundation.interaction.j
import androidx.compose.material3.Z0_2
import androidx.compose.runtime.k_2
import androidx.compose.runtime.u_2
import kotlin.jvm.internal.Lambda

class ContentLambda(
  val state: DecorationType,
  val label: String,
  val leadingIcon: Function2<k_2, Int, Unit>,
  val shape: s0.M_2,
  val trailingIcon: Function2<k_2, Int, Unit>,
  val supportingText: Function2<k_2, Int, Unit>,
  val prefix: Function2<k_2, Int, Unit>,
  val suffix: Function2<k_2, Int, Unit>,
  val placeholder: Function2<k_2, Int, Unit>,
  val label2: Function2<k_2, Int, Unit>,
  val container: Function2<k_2, Int, Unit>,
  val enabled: Boolean,
  val readOnly: Boolean,
  val isError: Boolean,
  val interactionSource: j,
  val colors: t.I_2,
  val textStyle: Z0_2,
  val content: Function2<k_2, Int, Unit>,
  val flags: Int,
  val changed: Int
) : Function2<k_2, Int, Unit>, Lambda<Unit>(2) {
  override fun invoke(composer: k_2, n: Int) {
    // The low bit of flags is forced on before it goes through u_2.v. changed goes through u_2.v
    // unmodified.
    DecorationBox(
      state,
      label,
      leadingIcon,
      shape,
      trailingIcon,
      supportingText,
      prefix,
      suffix,
      placeholder,
      label2,
      container,
      enabled,
      readOnly,
      isError,
      interactionSource,
      colors,
      textStyle,
      content,
      composer,
      u_2.v(flags or 1),
      u_2.v(changed)
    )
  }

}
