/*
 * Supplies the body that ComposableSingletons$PlayerScreenKt wraps as lambda_1. The generic invoke
 * casts its arguments to Composer and Number, runs the typed invoke and returns A_2.a. The typed
 * invoke may skip entirely. Otherwise it reads the static z.k_2.a, fills that field when it is
 * null, and passes the vector, a modifier sized with 26 and a derived tint to
 * androidx.compose.material3.N_2.a.
 */
package space.renlenia.player.ui;

import R.x_2;

import X.c_2;

import androidx.compose.foundation.layout.f_2;
import androidx.compose.runtime.Composer;

import o2.A_2;

// Draws the outlined screen-rotation icon, building and caching its vector on first use.
final class ComposableSingletons$PlayerScreenKt$1 implements A2.p_2 {
    /**
     * This single shared instance is the object the holder class wraps; no other instance is
     * created there.
     */
    public static final ComposableSingletons$PlayerScreenKt$1 INSTANCE = new ComposableSingletons$PlayerScreenKt$1();

    public ComposableSingletons$PlayerScreenKt$1() {
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // obj2 arrives boxed, so a value that is not a Number throws ClassCastException before
        // anything is drawn.
        invoke((Composer) obj, ((Number) obj2).intValue());
        return A_2.a;
    }

    public final void invoke(Composer composer, int i) {
        // The body is skipped only when the low two bits of i are exactly 2 and the composer also
        // reports that skipping is allowed. In every other case the icon is emitted again.
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        c_2 imageVector = z.k_2.a;
        // z.k_2.a is static, so the path is built only while that field is null. After that, every
        // later call, and any other code reading the same field, reuses the stored vector.
        if (imageVector == null) {
            c_2.a_2 builder = new c_2.a_2("Outlined.ScreenRotation", false);
            int vectorDefault = X.k_2.a;
            R.f0_2 solidBrush = new R.f0_2(x_2.b);
            X.d_2 pathBuilder = new X.d_2();
            pathBuilder.i(16.48F, 2.52F);
            pathBuilder.d(3.27F, 1.55F, 5.61F, 4.72F, 5.97F, 8.48F);
            pathBuilder.f(1.5F);
            pathBuilder.c(23.44F, 4.84F, 18.29F, 0.0F, 12.0F, 0.0F);
            pathBuilder.h(-0.66F, 0.03F);
            pathBuilder.h(3.81F, 3.81F);
            pathBuilder.h(1.33F, -1.32F);
            pathBuilder.b();
            pathBuilder.i(10.23F, 1.75F);
            pathBuilder.d(-0.59F, -0.59F, -1.54F, -0.59F, -2.12F, 0.0F);
            pathBuilder.g(1.75F, 8.11F);
            pathBuilder.d(-0.59F, 0.59F, -0.59F, 1.54F, 0.0F, 2.12F);
            pathBuilder.h(12.02F, 12.02F);
            pathBuilder.d(0.59F, 0.59F, 1.54F, 0.59F, 2.12F, 0.0F);
            pathBuilder.h(6.36F, -6.36F);
            pathBuilder.d(0.59F, -0.59F, 0.59F, -1.54F, 0.0F, -2.12F);
            pathBuilder.g(10.23F, 1.75F);
            pathBuilder.b();
            pathBuilder.i(14.83F, 21.19F);
            pathBuilder.g(2.81F, 9.17F);
            pathBuilder.h(6.36F, -6.36F);
            pathBuilder.h(12.02F, 12.02F);
            pathBuilder.h(-6.36F, 6.36F);
            pathBuilder.b();
            pathBuilder.i(7.52F, 21.48F);
            pathBuilder.c(4.25F, 19.94F, 1.91F, 16.76F, 1.55F, 13.0F);
            pathBuilder.g(0.05F, 13.0F);
            pathBuilder.c(0.56F, 19.16F, 5.71F, 24.0F, 12.0F, 24.0F);
            pathBuilder.h(0.66F, -0.03F);
            pathBuilder.h(-3.81F, -3.81F);
            pathBuilder.h(-1.33F, 1.32F);
            pathBuilder.b();
            // Adds the nodes collected in pathBuilder.a, which form four subpaths separated by b()
            // calls, to the builder with the solid brush. builder.b() then yields the vector that
            // is stored in the cache.
            c_2.a_2.a(builder, pathBuilder.a, 0, solidBrush);
            imageVector = builder.b();
            z.k_2.a = imageVector;
        }
        long tint = x_2.c(x_2.c, 0.85F);
        androidx.compose.material3.N_2.a(imageVector, null, f_2.m(androidx.compose.ui.i_2.a_2.a, 26), tint, composer, 3504, 0);
    }
}
