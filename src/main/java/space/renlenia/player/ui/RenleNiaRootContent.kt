/*
 * Builds the root screen from view-model state, with a full-size backdrop holding a content layer
 * and then the update prompt host. The content layer picks the main shell, boot screen or setup
 * screen from channels, token and loading. It then adds the player, guide, folder and parental
 * hosts over that, so later calls draw on top.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import space.renlenia.player.RenleNiaViewModel

class RenleNiaRootContent(
    private val model: RenleNiaViewModel,
) {
    @Composable
    operator fun invoke() {
        val showUpdatePrompt = model.showUpdatePrompt
        Box(
            Modifier
                .fillMaxSize()
                .background(tapBackdrop()),
        ) {
            val lvm = model
            Box(
                Modifier
                    .fillMaxSize()
                    .then(
                        // While the update prompt is shown, the content below it can't take focus.
                        if (showUpdatePrompt) {
                            Modifier.focusProperties {
                                disableFocus()
                            }
                        } else {
                            Modifier
                        },
                    ),
            ) {
                lvm.channels.isNotEmpty().let { isNotEmpty ->
                    if (isNotEmpty) {
                        MainShell(lvm)
                    } else {
                        // BootScreen unless the token is blank and nothing is loading: a blank
                        // token while loading still shows BootScreen, but a blank idle token shows
                        // SetupScreen.
                        if (!(lvm.token.isBlank() && !lvm.loading)) {
                            BootScreen(lvm)
                        } else {
                            SetupScreen(lvm)
                        }
                    }
                }
                // Zero or more means something is playing; negative values hide the player.
                lvm.playingIndex.let { v ->
                    if (v >= 0) {
                        PlayerScreen(lvm)
                    }
                }
                // The guide of vm.openGuide is composed after the player, so it draws over both.
                lvm.guideChannel?.let { GuidePane(lvm, it) }
                FavFolderHost(lvm)
                ParentalHost(lvm)
            }
            // Composed last and outside the focus-disabled box, so the prompt draws on top and
            // keeps focus.
            UpdatePromptHost(lvm)
        }
    }

    companion object {
        /**
         * Used by the focusProperties block above to stop that box from taking focus.
         */
        private fun FocusProperties.disableFocus() {
            canFocus = false
        }
    }
}
