package space.renlenia.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.renlenia.player.ParentalUi
import space.renlenia.player.RenleNiaViewModel

/** Диалоги родительского контроля: ввод пароля на каждом шаге и полоска режима блокировки категорий. */
@Composable
fun ParentalHost(vm: RenleNiaViewModel) {
    when (val ui = vm.parentalUi) {
        // Меню категории и переименование рисуют свои диалоги.
        ParentalUi.Hidden, is ParentalUi.CatMenu, is ParentalUi.Rename -> if (vm.blockPickMode) BlockPickBar(vm)
        else -> ParentalPinDialog(vm, ui)
    }
}

/** Пароль для шага [ui] поверх экрана; «Спрашивать каждый раз» — при открытии канала или папки. */
@Composable
internal fun ParentalPinDialog(vm: RenleNiaViewModel, ui: ParentalUi) {
    val pal = tap()
    val repeat = vm.parentalPinRepeat
    val pin = remember(ui, repeat) { mutableStateOf("") }
    val err = remember(ui) { mutableStateOf<String?>(null) }
    val every = remember(ui) { mutableStateOf(vm.prefs.parentalAskEvery) }
    val askEvery = ui is ParentalUi.UnlockPlay || ui is ParentalUi.UnlockFolder
    BackHandler { dismissParentalDialog(vm) }
    Box(
        Modifier.fillMaxSize().background(Color(0x99000000)).clickable(interactionSource = null, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(horizontal = 28.dp).clip(RoundedCornerShape(16.dp)).background(pal.card)
                .border(1.dp, pal.line, RoundedCornerShape(16.dp)).padding(20.dp),
        ) {
            Text(
                vm.tr(if (repeat) "parental_repeat" else "parental"), color = pal.text, fontSize = 18.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp),
            )
            ParentalPinDialogContent(askEvery, vm, pal, pin, err, every)
            Row(Modifier.align(Alignment.End).padding(top = 8.dp)) {
                ParentalPinDismissButton(vm, pal)
                ParentalPinDialogContent(vm, askEvery, pin, every, err, vm.tr(if (ui is ParentalUi.UnlockPlay) "parental_watch" else "done"), pal)()
            }
        }
    }
}

/** Режим блокировки: нажатие на категорию закрывает или открывает её; «Готово» или «Назад» — выход. */
@Composable
private fun BlockPickBar(vm: RenleNiaViewModel) {
    val pal = tap()
    BackHandler { vm.blockPickMode = false }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Row(Modifier.fillMaxWidth().background(pal.card).padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(vm.tr("blocking_hint"), color = pal.text, modifier = Modifier.weight(1f))
            TextButton({ vm.blockPickMode = false }) { Text(vm.tr("blocking_done"), color = pal.accent, fontWeight = FontWeight.Bold) }
        }
    }
}
