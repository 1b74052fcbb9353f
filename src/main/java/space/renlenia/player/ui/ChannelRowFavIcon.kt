package space.renlenia.player.ui

import R.f0_2
import R.x_2
import X.c_2
import X.d_2
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel

internal class ChannelRowFavIcon(private val vm: RenleNiaViewModel, private val ch: Channel, private val pal: TapPalette) :
    (androidx.compose.runtime.k_2, Int) -> Unit {
    override fun invoke(composer: androidx.compose.runtime.k_2, changed: Int) {
        if ((changed and 3) == 2 && composer.q()) {
            composer.s()
        } else {
            val icon: c_2
            // vm.isFav is checked again for the tint below. Both checks must agree, or a filled
            // star could get the muted colour.
            if (vm.isFav(ch.url)) {
                icon = y.N_2.a()
            } else {
                // Favourites use y.N_2.a() directly. Only the outlined star goes through the
                // z.n_2.a cache.
                if (z.n_2.a != null) {
                    icon = z.n_2.a
                } else {
                    // The outlined star is built once and then cached.
                    val builder = c_2.a_2("Outlined.StarOutline", false)
                    val fillType = X.k_2.a
                    val solidColor = f0_2(x_2.b)
                    val pathBuilder = d_2()
                    // The numbers trace two closed shapes, each ended by pathBuilder.b(). The
                    // second starts and ends at (12.0, 15.4).
                    pathBuilder.i(22.0f, 9.24f)
                    pathBuilder.h(-7.19f, -0.62f)
                    pathBuilder.g(12.0f, 2.0f)
                    pathBuilder.g(9.19f, 8.63f)
                    pathBuilder.g(2.0f, 9.24f)
                    pathBuilder.h(5.46f, 4.73f)
                    pathBuilder.g(5.82f, 21.0f)
                    pathBuilder.g(12.0f, 17.27f)
                    pathBuilder.g(18.18f, 21.0f)
                    pathBuilder.h(-1.63f, -7.03f)
                    pathBuilder.g(22.0f, 9.24f)
                    pathBuilder.b()
                    pathBuilder.i(12.0f, 15.4f)
                    pathBuilder.h(-3.76f, 2.27f)
                    pathBuilder.h(1.0f, -4.28f)
                    pathBuilder.h(-3.32f, -2.88f)
                    pathBuilder.h(4.38f, -0.38f)
                    pathBuilder.g(12.0f, 6.1f)
                    pathBuilder.h(1.71f, 4.04f)
                    pathBuilder.h(4.38f, 0.38f)
                    pathBuilder.h(-3.32f, 2.88f)
                    pathBuilder.h(1.0f, 4.28f)
                    pathBuilder.g(12.0f, 15.4f)
                    pathBuilder.b()
                    c_2.a_2.a(builder, pathBuilder.a, 0, solidColor)
                    val built = builder.b()
                    // It is stored before use, so later rows skip the whole path build.
                    z.n_2.a = built
                    icon = built
                }
            }
            // This content description is a fixed string and does not go through vm.tr like the
            // other labels.
            androidx.compose.material3.N_2.a(icon, "Избранное", null, if (vm.isFav(ch.url)) pal.star else pal.muted, composer, 48, 4)
        }
    }
}
