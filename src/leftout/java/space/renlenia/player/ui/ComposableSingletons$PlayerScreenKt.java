/*
 * Holds the composable singleton for the player screen. The static initializer creates INSTANCE
 * and wraps ComposableSingletons$PlayerScreenKt$1.INSTANCE in an a_2 stored in lambda_1, and the
 * getter returns that same object each time.
 */
package space.renlenia.player.ui;

import J.a_2;

import androidx.compose.runtime.Composer;

import o2.A_2;

public final class ComposableSingletons$PlayerScreenKt {
    public static A2.p_2<Composer, Integer, A_2> lambda_1;
    public static final ComposableSingletons$PlayerScreenKt INSTANCE;

    static {
        ComposableSingletons$PlayerScreenKt composables = new ComposableSingletons$PlayerScreenKt();
        INSTANCE = composables;
        ComposableSingletons$PlayerScreenKt$1 rotationIconLambda = ComposableSingletons$PlayerScreenKt$1.INSTANCE;
        // lambda_1 is public and not final. Readers share this one wrapper only as long as nothing
        // reassigns the field.
        lambda_1 = new a_2(1323165840, rotationIconLambda, false);
    }

    public final A2.p_2<Composer, Integer, A_2> getLambda_1$app_renleniaRelease() {
        return lambda_1;
    }
}
