/*
 * Shows a modal over a dimmed screen while the view model's showUpdatePrompt is on, and reads all
 * of its state from RenleNiaViewModel. With no updateOffer it only says the app is up to date and
 * offers the "later" button. With an offer it shows the version, the changelog, a progress bar
 * while the download runs and any updateMsg. Its action button calls acceptUpdate to download, or
 * installUpdate once pendingApk is set.
 */
package space.renlenia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.renlenia.player.RenleNiaViewModel

/**
 * Предложение обновить приложение: версия и что в ней нового, скачивание с прогрессом,
 * установка и её ошибки.
 */
@Composable
fun UpdatePromptHost(vm: RenleNiaViewModel) {
    // Composes nothing while the prompt is off, so the full-screen scrim below never covers the
    // screen beneath.
    if (!vm.showUpdatePrompt) return
    val pal = tap()
    val offer = vm.updateOffer
    // The box fills the screen with translucent black, and the card sits centred on top of it.
    Box(Modifier.fillMaxSize().background(Color(0xAA000000)), contentAlignment = Alignment.Center) {
        // The modifier order matters: 24dp of outer margin, then the rounded card background, then
        // 20dp of inner padding. The width is capped at 460dp so the card stays narrow on wide
        // screens.
        Column(
            Modifier.widthIn(max = 460.dp).fillMaxWidth().padding(24.dp)
                .background(pal.card, RoundedCornerShape(16.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // For example, an offer with versionName "3.1.70" gives the translated "update_found"
            // text followed by " 3.1.70". The same title is compared at the updateMsg line.
            val title = if (offer != null) "${vm.tr("update_found")} ${offer.versionName}" else vm.tr("up_to_date")
            Text(
                title,
                color = pal.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
            if (offer != null) {
                Text(vm.tr("update_body"), color = pal.muted, fontSize = 14.sp)
                // Only the entries that changelog returns with newerOnly set are listed, and the
                // heading is skipped when that list is empty.
                val changes = offer.changelog(399, newerOnly = true)
                if (changes.isNotEmpty()) {
                    Text(vm.tr("update_changes"), color = pal.text, fontWeight = FontWeight.SemiBold)
                    // The changelog is capped at 220dp and scrolls, so a long history cannot push
                    // the buttons off the card.
                    Column(Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState())) {
                        changes.forEach { v ->
                            Text(v.versionName, color = pal.accent, fontSize = 14.sp)
                            v.changes.forEach { Text("• $it", color = pal.text, fontSize = 14.sp) }
                        }
                    }
                }
            }
            // A negative updateProgress hides the bar. Once pendingApk exists the download is
            // finished, so the bar goes away as well.
            if (vm.updateProgress >= 0f && vm.pendingApk == null) TapProgressBar(vm.updateProgress)
            // A message identical to the title is dropped so the same text is not shown twice.
            vm.updateMsg?.takeIf { it != title }?.let { Text(it, color = pal.muted, fontSize = 14.sp) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = vm::dismissUpdate) { Text(vm.tr("update_later"), color = pal.muted) }
                // Without an offer, or while updateBusy is true, only the "later" button is shown,
                // so nothing can be started twice.
                if (offer != null && !vm.updateBusy) {
                    val install = vm.pendingApk != null
                    // Once a downloaded APK is pending, the same button installs it instead of
                    // downloading again.
                    TextButton(onClick = if (install) vm::installUpdate else vm::acceptUpdate) {
                        Text(vm.tr(if (install) "install" else "update_now"), color = pal.accent, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
