/*
 * Draws the favourites and list-customisation overlays on top of the screen, choosing them from
 * view-model state rather than from navigation. FavFolderHost reads favFolderUi, favFolderMenu,
 * channelSheet, channelRename, parentalUi and reorderUi on each recomposition, and shows the
 * matching dialog, sheet or bar; several can be present at once. Overlays close by writing those
 * fields back to Hidden or null, so the state owns visibility. SheetFrame and CustomiseDialog
 * supply the dimmed backdrop and Back handling, while SheetHeader and ChannelSheetRow build the
 * headers and rows that the content classes use.
 */
package space.renlenia.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.renlenia.player.FavFolderUi
import space.renlenia.player.ParentalUi
import space.renlenia.player.RenleNiaViewModel
import space.renlenia.player.ReorderUi
import space.renlenia.player.data.Channel
import space.renlenia.player.data.DevicePerf

/**
 * Диалоги избранного и настройки списков поверх всего экрана: папки избранного (создать,
 * переименовать, удалить, выбрать папку для канала, меню папки), лист действий канала и его
 * переименование, меню категории и её переименование, панель переноса.
 */
@Composable
fun FavFolderHost(vm: RenleNiaViewModel) {
    val context = LocalContext.current
    // Computed once and remembered; when true, the sheets' scrims take no clicks.
    val tv = remember { DevicePerf.preferRemoteBrowse(context) }
    // At most one folder dialog shows, chosen by the current favFolderUi value.
    when (val ui = vm.favFolderUi) {
        is FavFolderUi.Create -> FavFolderNameDialog(vm, vm.tr("create_fav_folder"), "", vm.tr("create")) { vm.createFavFolder(it, ui.addUrl, ui.moveFromId) }
        is FavFolderUi.Rename -> FavFolderNameDialog(vm, vm.tr("rename_fav_folder"), vm.prefs.favFolder(ui.id)?.name.orEmpty(), vm.tr("save")) { vm.renameFavFolder(ui.id, it) }
        is FavFolderUi.Delete -> CustomiseDialog({ vm.setFavFolderUi(FavFolderUi.Hidden) }, vm.prefs.favFolder(ui.id)?.name, { FavFolderDeleteAction(vm, ui, tap())() }, { FavFolderDismissAction(vm, tap())() }) {
            // Body of the delete confirmation; the title is the folder's name, and it is left out
            // when prefs no longer find that id.
            Text(vm.tr("fav_folder_delete_q"), color = tap().muted)
        }
        is FavFolderUi.Pick -> FavFolderPickSheet(vm, tv, vm.tr("add_to_folder"), ui.url, true, null)
        is FavFolderUi.MoveTo -> FavFolderPickSheet(vm, tv, vm.tr("move_to_folder"), ui.url, false, ui.fromFolderId)
        FavFolderUi.Hidden -> {}
    }
    // The folder menu is independent of favFolderUi, so it can show alongside a folder dialog; its
    // dismiss clears only favFolderMenu.
    vm.favFolderMenu.value?.let { FavFolderItemMenu(vm, tv, it) { vm.favFolderMenu.value = null } }
    // The sheet stays open while channelSheet holds a channel; each action runs its view-model
    // call and then close(), which clears channelSheet so the sheet leaves on the next
    // recomposition.
    vm.channelSheet?.let { ch ->
        val close = { vm.channelSheet = null }
        // When this is null, onRemoveFromFolder is null and the sheet hides its remove row;
        // otherwise it goes into MoveTo as the folder being left, which FavFolderPickSheet then
        // filters out of the targets.
        val folderId = vm.currentFavFolderIdOrNull()
        // moveIn and moveFolder are both non-null here, so canMove is true and the Move row opens
        // the move page instead of running a single target.
        ChannelActionSheet(
            vm, ch, tv, close,
            onWatch = { vm.playChannel(ch); close() },
            onMark = { vm.toggleMark(ch.url); close() },
            onGuide = { vm.openGuide(ch); close() },
            onExternal = { vm.openExternal(ch.url); close() },
            onFav = { vm.toggleFav(ch.url); close() },
            onBlock = { vm.requestBlockChannel(ch.url); close() },
            onRename = { vm.channelRename = ch; close() },
            moveIn = { vm.startReorderChannel(ch); close() },
            moveFolder = { vm.setFavFolderUi(FavFolderUi.MoveTo(ch.url, folderId)); close() },
            onRemoveFromFolder = folderId?.let { { vm.removeChannelFromCurrentFavFolder(ch.url); close() } },
        )
    }
    // Shown while channelRename holds a channel; the sheet's rename action sets it just before
    // closing the sheet, and dismissing clears it.
    vm.channelRename?.let { ChannelRenameDialog(vm, it) { vm.channelRename = null } }
    // Only CatMenu and Rename are drawn here; every other parental state draws nothing in this
    // host.
    when (val p = vm.parentalUi) {
        is ParentalUi.CatMenu -> {
            // A new requester comes with each entry into the CatMenu branch and is handed to the
            // dialog's first action row.
            val first = remember { FocusRequester() }
            // Back closes the menu; CategoryActionDialog installs no Back handler of its own.
            BackHandler { vm.parentalUi = ParentalUi.Hidden }
            // The lock state is read on each recomposition, so the first row's label and action
            // follow the group's current block state.
            CategoryActionDialog(tv, vm, tap(), vm.isGroupBlocked(p.group), p.group, first)
        }
        is ParentalUi.Rename -> GroupRenameDialog(vm, p.group)
        else -> {}
    }
    // Any active reorder shows the bar; keys is false only for channel reordering, so only group
    // and folder moves pull focus to Save.
    if (vm.reorderUi != ReorderUi.Hidden) ReorderBar(vm, vm.reorderUi !is ReorderUi.Channels)
}

/** Лист поверх экрана: затемнение (на телефоне касание по нему — onDismiss, «Назад» — тоже) и карточка. */
@Composable
internal fun SheetFrame(tv: Boolean, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val pal = tap()
    // Back runs the same onDismiss as a scrim tap, which matters on TV because the scrim is not
    // clickable there.
    BackHandler(onBack = onDismiss)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The scrim never takes focus, so D-pad focus stays inside the card.
        Box(Modifier.fillMaxSize().background(Color(0x99000000)).focusProperties { canFocus = false }
            .then(if (!tv) Modifier.clickable(onClick = onDismiss) else Modifier))
        // Card height is capped at 520 dp; this Column adds no scrolling itself.
        Column(
            Modifier.padding(horizontal = 28.dp).clip(RoundedCornerShape(18.dp)).background(pal.card)
                .border(1.dp, pal.line, RoundedCornerShape(18.dp)).fillMaxWidth().heightIn(max = 520.dp),
            content = content,
        )
    }
}

/** Заголовок листа: кнопка назад/закрыть (без фокуса пульта), название и черта под ними. */
@Composable
internal fun SheetHeader(title: String, pal: TapPalette, onBack: () -> Unit, icon: @Composable () -> Unit) {
    // The row and its button refuse focus, so D-pad focus moves only among the sheet's rows;
    // onBack is reached by touch or through Back.
    Row(Modifier.fillMaxWidth().padding(8.dp, 8.dp, 16.dp, 8.dp).focusProperties { canFocus = false }, verticalAlignment = Alignment.CenterVertically) {
        IconButton(onBack, Modifier.focusProperties { canFocus = false }) { icon() }
        PlaylistEmojiText(title, pal.text, 16, Modifier.weight(1f))
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(pal.line))
}

/** Строка листа: подпись, под ней пояснение; last — без черты снизу; focus — фокус пульта при открытии. */
@Composable
fun ChannelSheetRow(label: String, pal: TapPalette, onClick: () -> Unit, last: Boolean = false, subtitle: String? = null, focus: FocusRequester? = null) {
    // Tracks this row's focus so it can tint itself.
    var focused by remember { mutableStateOf(false) }
    // Фокус пульта ставится только при управлении с клавиш (на телефоне строка не подсвечивается).
    val keys = LocalInputModeManager.current.inputMode == InputMode.Keyboard
    // Keyed on focus, the request is posted when the row first composes with a requester and again
    // only if a different requester is passed; keys is read at that moment, so switching to keys
    // later does not refocus.
    LaunchedEffect(focus) { if (keys) focus?.postRequestFocus() }
    // Modifier order matters: focusRequester and onFocusChanged come before clickable, which
    // provides the focus target they attach to, and padding after clickable makes the whole padded
    // area the touch target.
    Column(
        Modifier.fillMaxWidth().then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .onFocusChanged { focused = it.isFocused }.background(if (focused) pal.accent.copy(alpha = 0.3f) else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(label, color = pal.text, fontSize = 15.sp)
        subtitle?.let { Text(it, color = pal.muted, fontSize = 12.sp) }
    }
    // A divider follows every row except the last one; it is inset 12 dp and half transparent,
    // unlike the full-width header line.
    if (!last) Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(1.dp).background(pal.line.copy(alpha = 0.5f)))
}

/** Окно в палитре приложения (в дереве Compose, как окно обновления): заголовок, содержимое, кнопки. */
@Composable
internal fun CustomiseDialog(onDismiss: () -> Unit, title: String?, confirm: @Composable () -> Unit, dismiss: @Composable () -> Unit, text: @Composable () -> Unit) {
    val pal = tap()
    // Back dismisses; the backdrop has no click handler, so a tap outside the card does not close
    // the dialog.
    BackHandler(onBack = onDismiss)
    Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
        // Width is capped at 460 dp; the outer padding keeps a margin from the screen edge, and
        // the inner padding sits inside the rounded card.
        Column(
            Modifier.widthIn(max = 460.dp).fillMaxWidth().padding(24.dp).background(pal.card, RoundedCornerShape(16.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null title leaves the heading out.
            title?.let { Text(it, color = pal.text, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            text()
            // Buttons align to the end, with dismiss placed before confirm.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                dismiss()
                confirm()
            }
        }
    }
}

/** Имя папки избранного: onConfirm сохраняет его и возвращает ошибку (повтор имени, предел) или null. */
@Composable
fun FavFolderNameDialog(vm: RenleNiaViewModel, title: String, initial: String, confirm: String, onConfirm: (String) -> String?) {
    val pal = tap()
    // name and error last as long as the dialog stays composed; initial is read only on the first
    // composition.
    val name = remember { mutableStateOf(initial) }
    val error = remember { mutableStateOf<String?>(null) }
    // Shared close path for Back, Cancel and a successful confirm.
    val hide = { vm.setFavFolderUi(FavFolderUi.Hidden) }
    // Confirm wraps onConfirm: a null result means saved and closes the dialog, while a message
    // (for example a duplicate name) keeps it open and goes back to the content.
    CustomiseDialog(
        hide, title,
        confirm = { FavFolderNameDialogContent({ n -> onConfirm(n).also { if (it == null) hide() } }, name, error, confirm, pal)() },
        dismiss = { TextButton(hide) { FavFolderNameDialogCancelText(vm, pal)() } },
    ) { FavFolderNameDialogField(pal, name, error, vm)() }
}

/** Выбор папки для канала url: multiToggle — добавить в папку или убрать из неё (Pick), иначе перенести из fromFolderId (MoveTo). */
@Composable
fun FavFolderPickSheet(vm: RenleNiaViewModel, tv: Boolean, title: String, url: String, multiToggle: Boolean, fromFolderId: String?) {
    val first = remember { FocusRequester() }
    // Pick lists every folder, so the channel can be toggled in or out of any of them; MoveTo
    // drops the source folder, so moving out of folder A offers every folder except A.
    val folders = vm.prefs.favFolders().filter { multiToggle || it.id != fromFolderId }
    // The dismiss callback resets favFolderUi to Hidden.
    FavFolderPickSheetContent(tv, { vm.setFavFolderUi(FavFolderUi.Hidden) }, tap(), title, vm, folders, url, multiToggle, fromFolderId, first)()
}

/** Меню папки избранного id: перенести, переименовать, удалить. */
@Composable
fun FavFolderItemMenu(vm: RenleNiaViewModel, tv: Boolean, id: String, onDismiss: () -> Unit) {
    // Remembered for the menu's lifetime and handed to the content for first-row focus.
    val first = remember { FocusRequester() }
    FavFolderItemMenuContent(tv, onDismiss, tap(), vm, id, first)()
}

/** Лист действий канала; moveIn — перенос в категории, moveFolder — в другую папку избранного. */
@Composable
fun ChannelActionSheet(
    vm: RenleNiaViewModel, ch: Channel, tv: Boolean, onDismiss: () -> Unit,
    onWatch: () -> Unit, onMark: () -> Unit, onGuide: () -> Unit, onExternal: () -> Unit, onFav: () -> Unit,
    onBlock: () -> Unit, onRename: () -> Unit, moveIn: (() -> Unit)?, moveFolder: (() -> Unit)?, onRemoveFromFolder: (() -> Unit)?,
) {
    // Keyed on the channel: the same channel keeps its page across recompositions, and another
    // channel starts on the action list.
    val movePage = remember(ch) { mutableStateOf(false) }
    val first = remember { FocusRequester() }
    // canMove is true when at least one move target exists, and that decides whether the Move row
    // appears.
    ChannelActionSheetContent(
        tv, movePage, onDismiss, tap(), moveIn, vm, first, moveFolder, onRemoveFromFolder, ch,
        onMark, onWatch, onGuide, onExternal, onFav, moveIn != null || moveFolder != null, onBlock, onRename,
    )()
}

/** Своё название канала; пустое — название из плейлиста. */
@Composable
fun ChannelRenameDialog(vm: RenleNiaViewModel, ch: Channel, onDismiss: () -> Unit) {
    val pal = tap()
    // Starts from the channel's current display title and resets when the dialog is opened for a
    // different channel.
    val name = remember(ch) { mutableStateOf(vm.channelTitle(ch)) }
    // Confirm and cancel both receive onDismiss; from FavFolderHost that clears channelRename.
    CustomiseDialog(
        onDismiss, vm.tr("rename_channel"),
        confirm = { ChannelRenameDialogContent(vm, ch, onDismiss, name, pal)() },
        dismiss = { TextButton(onDismiss) { ChannelRenameCancelButton(vm, pal)() } },
    ) { ChannelRenameField(name)() }
}

/** Своё название группы (категории). */
@Composable
fun GroupRenameDialog(vm: RenleNiaViewModel, group: String) {
    val pal = tap()
    // Starts from the group's current title, and a different group gets a fresh field.
    val name = remember(group) { mutableStateOf(vm.groupTitle(group)) }
    // Back resets parentalUi to Hidden, which removes this dialog from FavFolderHost's parental
    // branch.
    CustomiseDialog(
        { vm.parentalUi = ParentalUi.Hidden }, vm.tr("parental_rename"),
        confirm = { RenameDialogConfirm(vm, group, name, pal)() },
        dismiss = { GroupRenameCancelButton(vm, pal)() },
    ) { GroupRenameField(name)() }
}

/** Панель переноса: подсказка, сдвиг вверх/вниз, сохранить, отмена («Назад»); keys — пульт ведёт её сам (категории, папки). */
@Composable
private fun ReorderBar(vm: RenleNiaViewModel, keys: Boolean) {
    val pal = tap()
    val save = remember { FocusRequester() }
    // Back cancels the reorder rather than saving it.
    BackHandler { vm.reorderCancel() }
    // Pulls focus to Save only in keys mode; the key handler below sees keys only while focus is
    // inside the bar.
    LaunchedEffect(keys) { if (keys) save.postRequestFocus() }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.padding(12.dp).widthIn(max = 520.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(pal.card)
                .border(1.dp, pal.focus, RoundedCornerShape(14.dp)).padding(8.dp)
                .onPreviewKeyEvent { e ->
                    val step = when (e.key) { Key.DirectionUp -> -1; Key.DirectionDown -> 1; else -> 0 }
                    // Only KeyDown nudges, so one press moves one step: Up gives -1 and Down gives
                    // +1.
                    if (step != 0 && e.type == KeyEventType.KeyDown) vm.reorderNudge(step)
                    // Up and Down are consumed on both their down and up events, so vertical focus
                    // never moves; other keys such as Left, Right or Enter go on to the focused
                    // button.
                    step != 0
                },
        ) {
            Text(vm.tr("reorder_hint"), Modifier.padding(8.dp), color = pal.muted, fontSize = 13.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The arrow buttons make the same nudges for touch.
                TextButton({ vm.reorderNudge(-1) }) { Text("▲", color = pal.text) }
                TextButton({ vm.reorderNudge(1) }) { Text("▼", color = pal.text) }
                TextButton(vm::reorderCancel) { Text(vm.tr("cancel"), color = pal.muted) }
                // Save commits the new order and is the focus target requested above.
                TextButton(vm::reorderCommit, Modifier.focusRequester(save)) { Text(vm.tr("save"), color = pal.accent, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
