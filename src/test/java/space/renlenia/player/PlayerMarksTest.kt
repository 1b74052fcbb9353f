/*
 * Marks only the third channel, then zaps forward and back from the first; each zap lands on that
 * channel.
 */
package space.renlenia.player

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Marked channels: zapping in the player skips the unmarked ones. */
@RunWith(RobolectricTestRunner::class)
class PlayerMarksTest {

    @Test
    fun withMarkedChannelsZapSkipsTheRest() = AppDriver().use { app ->
        app.signIn()
        val vm = app.activity.vm
        val chs = vm.channels
        vm.toggleMark(chs[2].url)
        vm.playChannel(chs[0])
        // From chs[0], zap(1) passes over the unmarked chs[1]; with one mark, zap(-1) comes back
        // to chs[2].
        vm.zap(1)
        assertEquals(chs[2], vm.playing)
        vm.zap(-1)
        assertEquals(chs[2], vm.playing)
    }

}
