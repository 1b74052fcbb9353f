/*
 * Three static helpers, each running a fixed sequence of calls and returning the result of the
 * last step.
 */
package space.renlenia.player.ui;

import androidx.compose.runtime.l_2;
import androidx.compose.runtime.u_2;
import androidx.compose.runtime.w0_2;

import layout.NodeLayoutPolicy;

import node.UiNode;

import space.renlenia.player.RenleNiaViewModel;

public final class StateHelpers {

  /**
   * Applies the layout policy setter through u_2.s with composer, then the runtime value setter
   * with valuesComposer, and returns UiNode.Setters.followingSetter(). Neither argument is part of
   * the return value.
   */
  public static UiNode.Setters.Setter rememberBinding(l_2 composer, NodeLayoutPolicy policy, l_2 valuesComposer, w0_2 values) {
    u_2.s(UiNode.Setters.layoutPolicySetter(), composer, policy);
    u_2.s(UiNode.Setters.runtimeValueSetter(), valuesComposer, values);
    return UiNode.Setters.followingSetter();
  }

  public static Object toggleAndRead(l_2 composer, boolean flag, int key) {
    composer.R(flag);
    composer.I(key);
    return composer.f();
  }

  public static boolean checkModel(l_2 composer, int key, RenleNiaViewModel model) {
    composer.A();
    composer.I(key);
    return composer.k(model);
  }
}
