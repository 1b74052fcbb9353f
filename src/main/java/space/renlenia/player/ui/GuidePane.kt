package space.renlenia.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.data.Channel
import space.renlenia.player.data.DevicePerf
import space.renlenia.player.data.Programme

/**
 * Программа канала [detail] по дням (vm.openGuide): слева каналы открытой папки, справа передачи
 * загруженных дней. Выбор идущей передачи включает эфир, прошедшей из архива — запись с её начала;
 * «Назад» закрывает программу.
 */
@Composable
fun GuidePane(vm: RenleNiaViewModel, detail: Channel) {
    val pal = tap()
    val context = LocalContext.current
    val tv = remember { DevicePerf.preferRemoteBrowse(context) }
    val channels = vm.visible(vm.folder, false)
    val day = vm.guideDay
    val chIndex = remember { mutableIntStateOf(channels.indexOfFirst { it.url == detail.url }.coerceAtLeast(0)) }
    val progIndex = remember(day) { mutableIntStateOf(day.indexOfFirst { vm.epgLookMs() < it.stopMs }.coerceAtLeast(0)) }
    val pick = remember { mutableStateOf<Programme?>(null) }
    val focus = remember { FocusRequester() }
    BackHandler { vm.guideBack() }
    LaunchedEffect(Unit) { if (tv) focus.postRequestFocus() }
    // Новый день открывается на идущей передаче; над передачами две строки: название канала и
    // текущая передача (или заглушка).
    val list = remember(day) { LazyListState(progIndex.intValue + 2) }
    LaunchedEffect(list, progIndex.intValue) { if (tv) ensureIndexVisible(list, progIndex.intValue + 2) }
    LaunchedEffect(pick.value) {
        val p = pick.value ?: return@LaunchedEffect
        pick.value = null
        val look = vm.epgLookMs()
        if (p.startMs <= look && look < p.stopMs) vm.playLive(detail)
        else if (vm.canWatchFromStart(detail, p)) vm.playProgramme(detail, p)
        else return@LaunchedEffect
        vm.guideBack()
    }
    Row(Modifier.fillMaxSize().background(pal.bg).pointerInput(Unit) {}.padding(8.dp)) {
        LazyColumn(Modifier.weight(0.4f).fillMaxHeight().onKeyEvent(GuidePaneChannelKeyHandler(channels, chIndex, vm)).then(if (tv) Modifier.focusable() else Modifier)) {
            guideChannelItems(channels, { i, c -> "$i|${c.url}" }, vm, tv, chIndex)
        }
        LazyColumn(
            Modifier.weight(0.6f).fillMaxHeight().focusRequester(focus).onKeyEvent(GuidePaneDayKeyHandler(day, vm, pick, progIndex))
                .then(if (tv) Modifier.focusable() else Modifier),
            list,
            PaddingValues(start = 8.dp),
        ) {
            item { Text(vm.channelTitle(detail), color = pal.text, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            item { if (day.isEmpty()) GuidePaneDetailPlaceholder(vm, detail, pal)(this) else ChannelEpgItem(vm, detail, pal)(this) }
            guideProgrammeItems(day, vm, detail, day, tv, progIndex, pal, pick)
        }
    }
}
