/*
 * Keeps the app state that the Compose screens read, and turns user actions into Prefs writes,
 * PlaylistApi calls and calls to the EPG and update helpers. Most list getters read the
 * favsVersion counter. Every change to favorites, aliases, folders or locks bumps that counter, so
 * any composition that called those getters runs again. Playback goes through playChannel, which
 * snapshots the visible list into playList, and then play, which checks the parental lock and
 * either parks the request in pendingPlay or starts the channel. The init block runs after all
 * properties exist: cached playlist and EPG first, then a server refresh or a resume of the last
 * channel.
 */
package space.renlenia.player

import android.app.Application
import android.content.Intent
import android.app.PendingIntent
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageInstaller
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import space.renlenia.player.data.Channel
import space.renlenia.player.data.CrashReporter
import space.renlenia.player.data.DevicesResult
import space.renlenia.player.data.EpgIconStore
import space.renlenia.player.data.EpgIndex
import space.renlenia.player.data.EpgXmltvStore
import space.renlenia.player.data.FavFolder
import space.renlenia.player.data.FavoritesReorder
import space.renlenia.player.data.FastZapTrace
import space.renlenia.player.data.NetErrors
import space.renlenia.player.data.Group
import space.renlenia.player.data.PlaybackLog
import space.renlenia.player.data.PlaylistApi
import space.renlenia.player.data.PlaylistResponse
import space.renlenia.player.data.PlaylistStore
import space.renlenia.player.data.Prefs
import space.renlenia.player.data.Programme
import space.renlenia.player.data.SourceIdentity
import space.renlenia.player.data.VersionInfo
import space.renlenia.player.data.displayTitle
import space.renlenia.player.ui.I18n
import space.renlenia.player.ui.loadLogo

/**
 * Состояние приложения для Compose-слоя: плейлист, папки, воспроизведение, EPG, обновление.
 * Свойства, которые читаются при композиции, хранятся в Compose state.
 */
class RenleNiaViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Declared first because the Compose state fields below take their start values from prefs,
     * and Kotlin runs property initializers in declaration order.
     */
    val prefs = Prefs(app)
    /**
     * The getter is renamed on the JVM so that this property's generated getApplication() does not
     * clash with the inherited AndroidViewModel.getApplication().
     */
    @get:JvmName("applicationContext")
    val application: Application get() = getApplication()

    // ───────── язык ─────────
    var lang by mutableStateOf(prefs.getLang())
        /**
         * Only setLanguage and restoreBackup change lang; tr reads it, so every string built
         * through tr in composition follows it.
         */
        private set

    /**
     * The code is saved to prefs before the state changes, so a recomposition triggered by the new
     * lang already finds the stored value.
     */
    fun setLanguage(code: String) {
        prefs.setLang(code)
        lang = code
    }

    /**
     * Because lang is Compose state, a composable that calls tr is re-run when the language
     * changes, without any extra signal.
     */
    fun tr(key: String): String = I18n.t(lang, key)

    /** Тема: light / dark / teal / amoled. */
    var themeMode by mutableStateOf(prefs.getThemeMode())
        /**
         * Changed only by setTheme and restoreBackup, both of which read the value back from prefs
         * after writing it.
         */
        private set

    // ───────── вход и плейлист ─────────
    var token by mutableStateOf(prefs.token)
    /**
     * Set to true by startPlaylistLoad, cleared by logout; onAppResume skips its refresh check
     * while it is true.
     */
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /**
     * Reset to 0 whenever a playlist load ends with an error, and by logout.
     */
    var setupStep by mutableIntStateOf(0)
    var channels by mutableStateOf<List<Channel>>(emptyList())
    var groups by mutableStateOf<List<Group>>(emptyList())
    /**
     * Starts at -1f; startPlaylistLoad sets it to 0f when a load begins.
     */
    var playlistProgress by mutableFloatStateOf(-1f)
    var cacheMsg by mutableStateOf<String?>(null)
    /**
     * Set only by applyPlaylist and logout; stream edges and EPG URLs are read from it.
     */
    var playlistInfo by mutableStateOf<PlaylistResponse?>(null)
        private set
    /**
     * Set by init when a token exists but no cached channels were found, so the next playlist can
     * resume the last channel.
     */
    var resumeLastOnNextPlaylist = false
    /**
     * Lets startPlaylistLoad refuse a second load while one runs, and lets the stream-edge code
     * join the running load before replaying.
     */
    private var playlistJob: Job? = null

    /** Код из экрана входа: загрузка плейлиста с нуля. */
    fun submitCode(code: String) {
        // Surrounding spaces are dropped, so "  ab12 " is sent as "ab12".
        val clean = code.trim()
        // An empty or all-space code does not start a load; it only sets the localized bad_code
        // error for the login screen.
        if (clean.isEmpty()) {
            error = tr("bad_code")
            return
        }
        // refreshing is false because a code typed on the login screen loads a playlist from
        // nothing.
        startPlaylistLoad(clean, refreshing = false)
    }

    /** Повтор после ошибки: тот же сохранённый код. */
    fun retryLoad() = refreshPlaylist()

    /** Обновить плейлист по сохранённому коду; silent — без сообщения «плейлист обновлён». */
    fun refreshPlaylist(silent: Boolean = false) {
        // A blank token makes this a no-op; refreshing is true only when channels are already
        // shown, so an empty list counts as a first load.
        if (token.isNotBlank()) startPlaylistLoad(token, refreshing = channels.isNotEmpty(), silent = silent)
    }

    private fun startPlaylistLoad(code: String, refreshing: Boolean, silent: Boolean = false) {
        // A request that arrives while a load is active is dropped, not queued, so a silent
        // refresh during a manual load does nothing.
        if (playlistJob?.isActive == true) return
        // Loading flag, cleared error and zero progress are set before the coroutine starts, so
        // the screen shows the load at once.
        loading = true
        error = null
        playlistProgress = 0f
        playlistJob = viewModelScope.launch {
            // The message shown before the load is captured here so that a silent refresh can put
            // it back afterwards.
            val shown = cacheMsg
            // Runs the actual request and parsing in this coroutine's scope; when it returns,
            // error holds its outcome.
            loadPlaylist(this, code, refreshing)
            // Any load error sends the setup flow back to its first step.
            if (error != null) setupStep = 0
            // For a silent refresh, any message the load set, such as "playlist updated", is
            // replaced with what was on screen before.
            if (silent) cacheMsg = shown
        }
    }

    /** Применить ответ сервера; fresh — ответ только что получен (сохраняется в кэш). */
    fun applyPlaylist(res: PlaylistResponse, fresh: Boolean) {
        // Only a response just received from the server is written to the cache, stamped with the
        // sync time and used to rematch stored channel URLs; a cached response applied at start
        // skips all three.
        if (fresh) {
            PlaylistStore.save(application, res)
            prefs.setLastPlaylistSync(System.currentTimeMillis())
            // Stored per-channel URLs are matched against the new channel list, so favorites and
            // similar data keep pointing at channels whose URLs changed.
            prefs.rematchChannelUrls(res.channels)
            // The server counts this device on the playlist request; the over-limit flag comes with the list.
            loadDevices()
        }
        // The folder is chosen once, when the first playlist arrives; refreshes keep the current one.
        if (channels.isEmpty() && prefs.getRestoreLastCategory()) {
            // Runs only while channels is still empty, that is, for the first playlist of this
            // view model, and only when the restore-last-category setting is on.
            folder = FolderSel.fromKey(prefs.getLastFolder(), res.groups, prefs.favFolders().map { it.id })
        }
        // Playlist, groups and channels are replaced as a whole; the stream edge comes from the
        // response and overwrites any value set earlier by selectStreamEdge.
        playlistInfo = res
        groups = res.groups
        channels = res.channels
        streamEdge = res.streamEdge
        streamEdgeAuto = res.streamEdgeAuto
    }

    /** Выход: токен, плейлист и кэш забываются, возвращается экран входа. */
    fun logout() {
        // The running load is cancelled first so that it cannot fill channels again after they are
        // cleared below.
        playlistJob?.cancel()
        // Playback stops and the sleep timer is cancelled before the session data goes away.
        closePlayer()
        // The saved token and the cached playlist are both cleared, so init after a restart finds
        // neither and shows the login screen.
        prefs.token = ""
        PlaylistStore.clear(application)
        token = ""
        channels = emptyList()
        groups = emptyList()
        playlistInfo = null
        error = null
        setupStep = 0
        loading = false
        // Settings are closed too, because they only exist for a logged-in session.
        settingsOpen = false
    }

    /** Возврат в приложение: плейлист обновляется, если подошёл срок по настройке. */
    fun onAppResume() {
        // Any return to the app marks it as foreground before the refresh check.
        backgrounded = false
        // The mode string also feeds refreshDue, which treats any mode it does not know as daily.
        val mode = prefs.getRefreshMode()
        // «При открытии» обновляет только при запуске (init), не при каждом возврате.
        if (token.isBlank() || loading || mode == "open") return
        // Example: in mode "6h" with the last sync 5 hours ago, refreshDue is false and nothing
        // happens; at 6 hours or more a silent refresh starts.
        if (refreshDue(mode, prefs.getLastPlaylistSync(), System.currentTimeMillis())) {
            refreshPlaylist(silent = true)
        }
    }

    /**
     * Passes no done key, so a successful load leaves devicesMsg null and only a failure shows
     * text.
     */
    fun loadDevices() = devicesCall(null) { PlaylistApi.loadDevices(token) }

    fun maybeResumeLastChannel() {
        // Autoplay must be enabled and a last URL stored; otherwise nothing plays.
        if (!prefs.getAutoplayLast()) return
        val last = prefs.getLastUrl()
        if (last.isBlank()) return
        // Matching uses SourceIdentity.sameChannel rather than string equality, so the last
        // channel is found even if its stored URL differs in form; the first match wins.
        channels.firstOrNull { SourceIdentity.sameChannel(it.url, last) }?.let { playChannel(it) }
    }

    // ───────── папки и каналы ─────────
    var folder by mutableStateOf(FolderSel(FolderKind.All))
    /**
     * Only applySortMode and restoreBackup change it; visible and sortedGroups branch on it.
     */
    var sortMode by mutableIntStateOf(prefs.getSortMode())
        private set
    /**
     * The JvmName on the setter keeps the generated setFavFolderUi from clashing with the explicit
     * setFavFolderUi method below.
     */
    @set:JvmName("assignFavFolderUi")
    var favFolderUi by mutableStateOf<FavFolderUi>(FavFolderUi.Hidden)
    /**
     * The JvmName keeps the generated setter apart from the explicit setParentalUi method; the
     * current step decides what unlockWithPin does.
     */
    @set:JvmName("assignParentalUi")
    internal var parentalUi by mutableStateOf<ParentalUi>(ParentalUi.Hidden)
    /**
     * Hidden when no reorder is running; otherwise it carries the item being moved, which
     * reorderNudge reads.
     */
    internal var reorderUi by mutableStateOf<ReorderUi>(ReorderUi.Hidden)
    var blockPickMode by mutableStateOf(false)
    /**
     * Its value is never used: the getters read it only so that composition subscribes to it, and
     * each mutation of prefs-backed lists increments it to force those getters to run again.
     */
    private var favsVersion by mutableIntStateOf(0)
    /** Канал, чей лист действий открыт (долгое нажатие в списке каналов). */
    var channelSheet by mutableStateOf<Channel?>(null)
    /** Канал, чьё название меняют. */
    var channelRename by mutableStateOf<Channel?>(null)
    /** Папка избранного, чьё меню открыто (долгое нажатие в колонке папок). */
    val favFolderMenu = mutableStateOf<String?>(null)

    /**
     * The value is read back from prefs after writing, so any normalization done by prefs shows on
     * screen.
     */
    fun applySortMode(mode: Int) {
        prefs.setSortMode(mode)
        sortMode = prefs.getSortMode()
    }

    /** Открыть папку; false — папка закрыта родительским замком. */
    fun openFolder(sel: FolderSel, remember: Boolean): Boolean {
        // A locked group does not open; the parental dialog is asked to unlock it, and the current
        // folder stays unchanged.
        if (sel.kind == FolderKind.Group && groupLocked(sel.group)) {
            parentalUi = ParentalUi.UnlockFolder(sel.group)
            return false
        }
        // Moving to any folder with a different group forgets the unlocked group, so coming back
        // to a locked group asks for the PIN again.
        if (sel.group != unlockedGroup) unlockedGroup = null
        folder = sel
        // remember=false opens the folder without making it the one restored on the next start.
        if (remember) prefs.setLastFolder(sel.key)
        return true
    }

    /** Соседняя папка в порядке [folderList] (свайп, D-pad); по кругу. */
    fun cycleFolder(dir: Int) {
        // The list always holds at least All, Favs and Recent, so its size is never zero and
        // floorMod cannot divide by zero.
        val list = folderList()
        // If the current folder is missing from the list, for example a group just hidden, indexOf
        // gives -1 and a step of +1 lands on index 0, All.
        val i = list.indexOf(folder)
        // floorMod wraps both ways. With 6 folders: index 5 plus 1 gives 0, and index 0 minus 1
        // gives 5.
        openFolder(list[Math.floorMod(i + dir, list.size)], true)
    }

    /** Открытый поиск: строка запроса; null — поиск закрыт. */
    var searchQuery by mutableStateOf<String?>(null)

    /** Папки в порядке показа: все, избранное, папки избранного, недавние, группы. */
    fun folderList(): List<FolderSel> =
        listOf(FolderSel(FolderKind.All), FolderSel(FolderKind.Favs)) +
            prefs.favFolders().map { FolderSel(FolderKind.FavFolder, it.id) } +
            FolderSel(FolderKind.Recent) + sortedGroups().map { FolderSel(FolderKind.Group, it.name) }

    /** Группы без скрытых: свой порядок ([RankComparator]) или по имени (sortMode 2/3), при равенстве — как в плейлисте. */
    fun sortedGroups(): List<Group> {
        // Read only to subscribe the caller to favorites, alias and order changes.
        favsVersion
        // Maps each group name to its position in the user's saved group order.
        val rank = HashMap<String, Int>().apply { prefs.groupOrder().forEachIndexed { i, g -> put(g, i) } }
        // Maps each group name to its playlist position; this is the tie-break after the base
        // comparator.
        val pl = HashMap<String, Int>().apply { groups.forEachIndexed { i, g -> put(g.name, i) } }
        // Sort modes 2 and 3 compare display titles, aliases included, while ignoring case. Every
        // other mode uses the saved rank.
        val base: Comparator<Group> = when (sortMode) {
            2 -> compareBy(String.CASE_INSENSITIVE_ORDER) { groupTitle(it.name) }
            3 -> compareByDescending(String.CASE_INSENSITIVE_ORDER) { groupTitle(it.name) }
            else -> RankComparator(rank)
        }
        // Hidden groups are always left out. Blocked groups are left out as well, but only while
        // parental control is on and its hide-groups option is set.
        val hidden = prefs.hiddenGroups() + if (parentalOn && prefs.parentalHideGroups) prefs.blockedGroups() else emptySet()
        // Filtering happens before sorting, so hidden groups never take part in ranking.
        return groups.filter { it.name !in hidden }.sortedWith(ThenByPlaylistComparator(base, pl))
    }

    /** Скрытые группы, что есть в плейлисте. */
    fun hiddenGroups(): List<String> {
        // The read subscribes the settings list to hide and unhide changes.
        favsVersion
        val hidden = prefs.hiddenGroups()
        // The result keeps playlist order and leaves out hidden names that the current playlist no
        // longer has.
        return groups.map { it.name }.filter { it in hidden }
    }

    fun clearRecents() {
        // Recents are read by folderChannels, so the counter bump refreshes the Recent folder.
        prefs.clearRecents()
        favsVersion++
    }

    /** Каналы папки sel (null — текущей) в порядке показа: sortMode 1 — по номеру, 2/3 — по имени А–Я / Я–А. */
    fun visible(sel: FolderSel?, includeLocked: Boolean): List<Channel> {
        // A null sel means the open folder. Channels hidden by parental settings are dropped
        // unless includeLocked is true.
        val list = folderChannels(sel ?: folder).filter { includeLocked || !hiddenByParental(it) }
        // For modes other than 1–3, the folder's saved URL order applies. Example: order [b, a]
        // and list [a, b, c] give b, a, c, because URLs missing from the order rank as
        // Int.MAX_VALUE and keep their relative place.
        return when (sortMode) {
            // A channel number that is not an integer sorts last. sortedBy is stable, so such
            // channels keep playlist order among themselves.
            1 -> list.sortedBy { it.chno.toIntOrNull() ?: Int.MAX_VALUE }
            // Compares display titles, aliases included, without case; mode 3 below is the same
            // key in reverse.
            2 -> list.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { channelTitle(it) })
            3 -> list.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { channelTitle(it) })
            else -> prefs.channelOrder((sel ?: folder).key).let { order ->
                // Свой порядок папки (перенос); каналы не из него — после, как были.
                if (order.isEmpty()) list else list.sortedBy { ch -> order.indexOf(ch.url).let { if (it < 0) Int.MAX_VALUE else it } }
            }
        }
    }

    /**
     * Returns the raw channel set of one folder before any parental filter or sort.
     */
    private fun folderChannels(s: FolderSel): List<Channel> {
        // Subscribes every caller of visible to favorite, folder and recent changes.
        favsVersion
        return when (s.kind) {
            FolderKind.All -> channels
            // Favorites keep playlist order and match by exact URL.
            FolderKind.Favs -> channels.filter { prefs.isFav(it.url) }
            // A favorites folder keeps its stored URL order. Each stored URL is matched to the
            // first channel that sameChannel accepts, and URLs with no current channel are
            // dropped.
            FolderKind.FavFolder -> prefs.favFolder(s.group)?.urls.orEmpty()
                .mapNotNull { url -> channels.firstOrNull { SourceIdentity.sameChannel(it.url, url) } }
            // Recents are resolved the same way, in the order prefs returns them.
            FolderKind.Recent -> prefs.recents()
                .mapNotNull { url -> channels.firstOrNull { SourceIdentity.sameChannel(it.url, url) } }
            // A group folder keeps playlist order, matching on the exact group name.
            FolderKind.Group -> channels.filter { it.group == s.group }
        }
    }

    /**
     * A blank alias counts as none, so the playlist name is shown.
     */
    fun groupTitle(name: String): String {
        favsVersion
        return prefs.groupAliases()[name]?.takeIf { it.isNotBlank() } ?: name
    }

    /**
     * Aliases are keyed by channel URL, so a channel whose URL changes loses its custom title.
     */
    fun channelTitle(ch: Channel): String {
        favsVersion
        return prefs.channelAliases()[ch.url]?.takeIf { it.isNotBlank() } ?: ch.name
    }

    /**
     * The read makes star icons update after toggleFav or a backup restore.
     */
    fun isFav(url: String): Boolean {
        favsVersion
        return prefs.isFav(url)
    }

    fun toggleFav(url: String) {
        // Reads the current state and writes its opposite; the counter bump then refreshes every
        // favorites view.
        prefs.setFav(url, !prefs.isFav(url))
        favsVersion++
    }

    /**
     * Marks restrict zap: when any channel is marked, zap steps only through marked ones.
     */
    fun isMarked(url: String): Boolean {
        favsVersion
        return prefs.isMarked(url)
    }

    fun toggleMark(url: String) {
        // Toggled like favorites; zap reads prefs.marked afresh on each call.
        prefs.setMarked(url, !prefs.isMarked(url))
        favsVersion++
    }

    /** Своё название канала; пустое возвращает название из плейлиста. */
    fun renameChannel(url: String, name: String) {
        // The whole alias map is rewritten. A blank name removes the entry, and any other name is
        // stored trimmed, so "  News " becomes "News".
        prefs.setChannelAliases(prefs.channelAliases().toMutableMap().apply { if (name.isBlank()) remove(url) else put(url, name.trim()) })
        favsVersion++
    }

    /** Своё название группы; пустое возвращает название из плейлиста. */
    fun renameGroup(group: String, name: String) {
        // Same rule as channel aliases, keyed by the playlist group name.
        prefs.setGroupAliases(prefs.groupAliases().toMutableMap().apply { if (name.isBlank()) remove(group) else put(group, name.trim()) })
        favsVersion++
    }

    /** Скрыть категорию: она уходит из списков в «Скрытые» колонки папок. */
    fun hideGroup(name: String) {
        // The group is added to the hidden set; sortedGroups and folderList leave it out from then
        // on.
        prefs.setHiddenGroups(prefs.hiddenGroups() + name)
        // If the hidden group is open, All opens instead and is remembered as the last folder.
        if (folder == FolderSel(FolderKind.Group, name)) openFolder(FolderSel(FolderKind.All), true)
        favsVersion++
    }

    /**
     * Removing a name that is not hidden leaves the set as it was.
     */
    fun unhideGroup(name: String) {
        prefs.setHiddenGroups(prefs.hiddenGroups() - name)
        favsVersion++
    }
    /**
     * Plain setter for the favorites folder dialog state.
     */
    fun setFavFolderUi(ui: FavFolderUi) { favFolderUi = ui }

    /** Папки избранного (читается при композиции: меняются вместе с избранным). */
    fun favFolders(): List<FavFolder> {
        // The read subscribes the folder column to creation, renaming, deletion and reordering.
        favsVersion
        return prefs.favFolders()
    }

    /** Новая папка избранного (не больше [MAX_FAV_FOLDERS], имена без повторов); addUrl — сразу положить в неё канал. Ошибка для диалога или null. */
    fun createFavFolder(name: String, addUrl: String? = null, moveFromId: String? = null): String? {
        // Checks run against the stored list, before anything is written.
        val folders = prefs.favFolders()
        // Example: with 30 folders, which is MAX_FAV_FOLDERS, the localized folder_limit text is
        // returned and nothing is created.
        if (folders.size >= MAX_FAV_FOLDERS) return tr("folder_limit")
        // Names are compared trimmed and without case, so "Kids " clashes with an existing "kids".
        if (folders.any { it.name.equals(name.trim(), true) }) return tr("folder_exists")
        val id = UUID.randomUUID().toString()
        // The folder is saved before any channel is added, so moveChannelToFavFolder finds it.
        prefs.setFavFolders(folders + FavFolder(id, name.trim()))
        // With moveFromId, the channel also leaves its old folder; without addUrl the new folder
        // starts empty.
        if (addUrl != null) moveChannelToFavFolder(addUrl, id, moveFromId)
        favsVersion++
        return null
    }

    /** Новое имя папки; ошибка для диалога или null. */
    fun renameFavFolder(id: String, name: String): String? {
        // The folder being renamed is excluded from the clash check, so changing only the case of
        // its own name is allowed.
        val folders = prefs.favFolders()
        if (folders.any { it.id != id && it.name.equals(name.trim(), true) }) return tr("folder_exists")
        // Only the matching folder's name changes; its id and channels stay.
        prefs.setFavFolders(folders.map { if (it.id == id) it.copy(name = name.trim()) else it })
        favsVersion++
        return null
    }

    /** Удаляется только папка; общее избранное не меняется. Открытая папка сменяется избранным. */
    fun deleteFavFolder(id: String) {
        // Only the folder entry is removed; channels stay in general favorites and in other
        // folders.
        prefs.setFavFolders(prefs.favFolders().filterNot { it.id == id })
        // If the deleted folder is open, general favorites opens instead.
        if (currentFavFolderIdOrNull() == id) openFolder(FolderSel(FolderKind.Favs), true)
        favsVersion++
    }

    /**
     * Matching uses sameChannel, the same rule folderChannels uses.
     */
    fun isInFavFolder(url: String, id: String): Boolean {
        favsVersion
        // An unknown folder id gives an empty list and so false.
        return prefs.favFolder(id)?.urls.orEmpty().any { SourceIdentity.sameChannel(it, url) }
    }

    fun setInFavFolder(url: String, id: String, inFolder: Boolean) {
        // Adds or removes the URL in one folder; the counter bump refreshes the folder views.
        prefs.setInFavFolder(url, id, inFolder)
        favsVersion++
    }

    /** Канал в папку toId; из папки fromId (если это другая папка) он убирается. */
    fun moveChannelToFavFolder(url: String, toId: String, fromId: String?) {
        // The add happens before the remove. When toId equals fromId, only the add runs, so a move
        // within the same folder keeps the channel.
        prefs.setInFavFolder(url, toId, true)
        if (fromId != null && fromId != toId) prefs.setInFavFolder(url, fromId, false)
        favsVersion++
    }

    /**
     * Null unless a favorites folder is open, in which case FolderSel.group holds the folder id.
     */
    fun currentFavFolderIdOrNull(): String? = folder.group.takeIf { folder.kind == FolderKind.FavFolder }

    /**
     * Does nothing when the open folder is not a favorites folder.
     */
    fun removeChannelFromCurrentFavFolder(url: String) {
        currentFavFolderIdOrNull()?.let { setInFavFolder(url, it, false) }
    }

    // Перенос: переносимое двигается в reorderIds и сразу сохраняется через reorderSave (списки
    // показывают его на новом месте); отмена возвращает reorderBefore.
    private var reorderIds = mutableListOf<String>()
    /**
     * The saved order at the start of the reorder; reorderCancel writes it back.
     */
    private var reorderBefore: List<String> = emptyList()
    /**
     * The save function chosen by the reorder that was started; each nudge calls it with the whole
     * new order.
     */
    private var reorderSave: (List<String>) -> Unit = {}

    /**
     * The lists and the save function are set before reorderUi, so reorderNudge never sees a
     * visible reorder without its data.
     */
    private fun startReorder(ui: ReorderUi, ids: List<String>, before: List<String>, save: (List<String>) -> Unit) {
        // A mutable copy, so nudges never change the caller's list.
        reorderIds = ids.toMutableList()
        reorderBefore = before
        reorderSave = save
        reorderUi = ui
    }

    /**
     * Starts from the groups as shown now, hidden ones excluded, so each nudge saves exactly the
     * shown groups as the full group order.
     */
    fun startReorderGroup(group: String) =
        startReorder(ReorderUi.Groups(group), sortedGroups().map { it.name }, prefs.groupOrder(), prefs::setGroupOrder)

    /**
     * The folder key is captured here, so saves go to the folder where the reorder began even if
     * another folder opens meanwhile.
     */
    fun startReorderChannel(ch: Channel) {
        val key = folder.key
        // If the folder has no saved order yet, the before value is empty; cancelling writes that
        // back, and visible then falls back to playlist order.
        startReorder(ReorderUi.Channels(key, ch.url), visible(null, false).map { it.url }, prefs.channelOrder(key)) { prefs.setChannelOrder(key, it) }
    }

    /**
     * Start and before are the same id list, since favorites folders always have a stored order.
     */
    fun startReorderFavFolder(id: String) {
        val ids = prefs.favFolders().map { it.id }
        startReorder(ReorderUi.FavFolders(id), ids, ids, prefs::setFavFolderOrder)
    }

    /** Сдвинуть переносимое на delta мест. */
    fun reorderNudge(delta: Int) {
        // The id of the moving item comes from the current reorder kind; with no reorder running,
        // nothing happens.
        val moving = when (val r = reorderUi) {
            is ReorderUi.Groups -> r.moving
            is ReorderUi.Channels -> r.url
            is ReorderUi.FavFolders -> r.id
            ReorderUi.Hidden -> return
        }
        // When nudge reports no move, for example at the end of the list, nothing is saved and the
        // counter stays.
        if (!FavoritesReorder.nudge(reorderIds, moving, delta)) return
        // A copy is saved so later nudges do not change the list that prefs received.
        reorderSave(reorderIds.toList())
        // The counter bump makes the lists show the item in its new place at once.
        favsVersion++
    }

    /**
     * Nothing to write on commit, because each nudge has already saved.
     */
    fun reorderCommit() { reorderUi = ReorderUi.Hidden }

    /** Отмена переноса: прежний порядок. */
    fun reorderCancel() {
        // The order from the start is written back, undoing every nudge since then.
        reorderSave(reorderBefore)
        reorderCommit()
        // Forces the lists to re-read the restored order.
        favsVersion++
    }

    // ───────── TV-навигация ─────────
    var tvBrowsePane by mutableIntStateOf(0)
    /**
     * Counters the TV screens can watch as focus requests.
     */
    var tvRequestChannelFocus by mutableIntStateOf(0)
    var tvRequestFolderFocus by mutableIntStateOf(0)
    var tvFocusOnChannels by mutableStateOf(false)

    /**
     * Always returns false.
     */
    fun tvConsumeChannelOk(): Boolean = false

    // ───────── родительский контроль ─────────
    var parentalOn by mutableStateOf(prefs.parentalOn)
        /**
         * Changed only through setParentalEnabled and restoreBackup.
         */
        private set
    @set:JvmName("assignParentalUsePin")
    var parentalUsePin by mutableStateOf(prefs.getParentalUsePin())
        private set
    @set:JvmName("assignParentalHideCounts")
    var parentalHideCounts by mutableStateOf(prefs.parentalHideCounts)
        private set
    /** Канал ждёт пароля, чтобы заиграть. */
    val playbackLocked: Boolean get() = parentalUi is ParentalUi.UnlockPlay
    /** Первый ввод пароля при настройке; null — ждём первый. */
    private var setupPin by mutableStateOf<String?>(null)
    /** При настройке пароль вводится второй раз. */
    val parentalPinRepeat: Boolean get() = setupPin != null
    /** Пароль введён без «спрашивать каждый раз»: до выхода из приложения не спрашивается. */
    private var pinSession = false
    /** Группа и канал, открытые паролем (пока не открыта другая папка / не включён другой канал). */
    private var unlockedGroup: String? = null
    private var unlockedUrl: String? = null
    /**
     * The index in playList and the archive start of a play stopped by the lock; unlockWithPin
     * replays it after a correct PIN.
     */
    private var pendingPlay: Pair<Int, Long?>? = null

    /**
     * Lets other parts of the UI open any parental step directly.
     */
    internal fun setParentalUi(ui: ParentalUi) { parentalUi = ui }
    /**
     * Closing the dialog leaves pendingPlay, the unlock fields and any half-entered setup PIN
     * unchanged.
     */
    fun dismissParentalUi() { parentalUi = ParentalUi.Hidden }

    /** Переключатель в настройках: включение — настройка пароля или ввод прежнего, выключение — ввод пароля. */
    fun requestParental(on: Boolean) {
        // A half-done PIN setup is discarded on every toggle, so setup always starts with the
        // first entry.
        setupPin = null
        // Off asks for the PIN to disable. On with no stored hash starts setup. On with a stored
        // hash asks for the old PIN.
        parentalUi = when {
            !on -> ParentalUi.Disable
            prefs.parentalHash.isBlank() -> ParentalUi.Setup
            else -> ParentalUi.EnableWithPin
        }
    }

    /**
     * Saved and then mirrored into state; pinAsked reads the state value.
     */
    fun setParentalUsePin(on: Boolean) {
        prefs.setParentalUsePin(on)
        parentalUsePin = on
    }

    /**
     * Saved and mirrored into state for the screens that show counts.
     */
    fun setParentalHideCounts(on: Boolean) {
        prefs.parentalHideCounts = on
        parentalHideCounts = on
    }

    /**
     * The counter bump is needed because parentalOn changes which groups are hidden and which
     * channels are blocked.
     */
    private fun setParentalEnabled(on: Boolean) {
        prefs.parentalOn = on
        parentalOn = on
        favsVersion++
    }

    /** Пароль из диалога для текущего шага [parentalUi]; текст ошибки или null. */
    fun unlockWithPin(pin: String, askEvery: Boolean?): String? {
        // The step is captured first, because parentalUi is set to Hidden below before the step's
        // action runs.
        val ui = parentalUi
        if (ui == ParentalUi.Setup) {
            // Both setup entries must be at least four characters; a short second entry returns
            // the error and keeps the first.
            if (pin.length < 4) return tr("parental_pin_short")
            // On the first entry the PIN is kept in setupPin and null is returned, so the dialog
            // asks again.
            val first = setupPin ?: run { setupPin = pin; return null }
            // Cleared before comparing, so a mismatch restarts setup from the first entry.
            setupPin = null
            if (first != pin) return tr("parental_pin_mismatch")
            // Only the hash is stored; later checks hash the entered PIN and compare.
            prefs.parentalHash = prefs.pinHash(pin)
            parentalUi = ParentalUi.Hidden
            setParentalEnabled(true)
            return null
        }
        // Every step except setup needs the entered PIN to hash to the stored value.
        if (prefs.pinHash(pin) != prefs.parentalHash) return tr("parental_bad_pin")
        // askEvery is null when the dialog does not offer the choice. false sets pinSession, which
        // stops PIN checks for as long as this view model lives.
        askEvery?.let {
            prefs.parentalAskEvery = it
            if (!it) pinSession = true
        }
        // Hidden is set before the action, so an action that opens another step is not
        // overwritten.
        parentalUi = ParentalUi.Hidden
        when (ui) {
            ParentalUi.EnableWithPin -> setParentalEnabled(true)
            ParentalUi.Disable -> setParentalEnabled(false)
            // With no pending play, a correct PIN only closes the dialog.
            ParentalUi.UnlockPlay -> pendingPlay?.let { (i, at) ->
                unlockedUrl = playList.getOrNull(i)?.url
                // unlockedUrl is set before play, so playLocked sees the match and lets this one
                // channel through.
                play(i, at)
            }
            is ParentalUi.UnlockFolder -> {
                // unlockedGroup is set before openFolder, so groupLocked passes and openFolder
                // keeps the unlock, because the group is the same.
                unlockedGroup = ui.group
                openFolder(FolderSel(FolderKind.Group, ui.group), true)
            }
            is ParentalUi.LockPin -> toggleGroupBlock(ui.group)
            is ParentalUi.BlockChannelPin -> toggleChannelBlock(ui.url)
            is ParentalUi.HidePin -> hideGroup(ui.group)
            else -> {}
        }
        // A correct PIN always ends with null, whatever the step's action did.
        return null
    }

    /** Пароль задан и спрашивается. */
    private fun pinAsked(): Boolean = parentalOn && parentalUsePin && prefs.parentalHash.isNotBlank()

    /** Группа или канал закрыты паролем и ещё не открыты им. */
    private fun groupLocked(group: String): Boolean = pinAsked() && !pinSession && group != unlockedGroup && isGroupBlocked(group)

    /**
     * Returns true when this channel needs the PIN before it can play.
     */
    private fun playLocked(ch: Channel): Boolean {
        // The channel just unlocked by PIN plays without asking again.
        if (ch.url == unlockedUrl) return false
        // Any other channel clears the unlock. Example: after unlocking A, zapping to B and back
        // to A asks for the PIN again.
        unlockedUrl = null
        // Blocked if its group is locked, or if its own URL is blocked while the PIN is asked and
        // no PIN session is active.
        return groupLocked(ch.group) || (pinAsked() && !pinSession && isChannelBlocked(ch.url))
    }

    /**
     * The blocked lists stay in prefs while parental control is off; this returns false for all of
     * them until it is on again.
     */
    fun isGroupBlocked(group: String): Boolean {
        favsVersion
        return parentalOn && group in prefs.blockedGroups()
    }

    /**
     * Matches the exact URL, unlike folder matching, which uses sameChannel.
     */
    fun isChannelBlocked(url: String): Boolean {
        favsVersion
        return parentalOn && url in prefs.blockedChannels()
    }

    /** Скрыт ли канал настройкой «не показывать заблокированные каналы». */
    private fun hiddenByParental(ch: Channel): Boolean =
        prefs.parentalHideChannels && (isGroupBlocked(ch.group) || isChannelBlocked(ch.url))

    /**
     * When the PIN is asked, the change waits for it; otherwise the block toggles at once.
     */
    fun requestToggleGroupBlock(group: String) {
        if (pinAsked()) parentalUi = ParentalUi.LockPin(group) else toggleGroupBlock(group)
    }

    /**
     * Adds the group if it is absent and removes it if present; the counter bump refreshes lists
     * and locks.
     */
    fun toggleGroupBlock(group: String) {
        val set = prefs.blockedGroups()
        prefs.setBlockedGroups(if (group in set) set - group else set + group)
        favsVersion++
    }

    /**
     * Called directly or after a correct PIN; toggles in the same way as groups.
     */
    private fun toggleChannelBlock(url: String) {
        val set = prefs.blockedChannels()
        prefs.setBlockedChannels(if (url in set) set - url else set + url)
        favsVersion++
    }

    /** Заблокировать канал (или снять блокировку); без родительского контроля — сначала его включение. */
    fun requestBlockChannel(url: String) {
        // With parental control off, its enabling starts first, and the channel stays unblocked
        // until requested again.
        when {
            !parentalOn -> requestParental(true)
            pinAsked() -> parentalUi = ParentalUi.BlockChannelPin(url)
            else -> toggleChannelBlock(url)
        }
    }

    /**
     * Opens the PIN step that replays pendingPlay once it succeeds.
     */
    fun requestUnlockPlay() { parentalUi = ParentalUi.UnlockPlay }

    /** Режим «нажимайте категории, чтобы закрыть их»; без родительского контроля — сначала его включение. */
    fun startBlockPick() {
        // Block-pick mode needs parental control on; otherwise enabling starts instead.
        if (parentalOn) blockPickMode = true else requestParental(true)
    }

    // ───────── воспроизведение ─────────
    var playingIndex by mutableIntStateOf(-1)
    var playing by mutableStateOf<Channel?>(null)
        private set
    /**
     * Incremented by every play, including replays of the same channel, and logged with it, so
     * events of one start can be told apart.
     */
    var playGen by mutableIntStateOf(0)
        private set
    /**
     * Archive start in seconds for the current play; null means live.
     */
    var archiveTs by mutableStateOf<Long?>(null)
    var aspect by mutableIntStateOf(prefs.getAspect())
        private set
    var autoPip by mutableStateOf(prefs.getAutoPip())
        private set
    @set:JvmName("assignPipMode")
    var pipMode by mutableStateOf(false)
        private set
    var fullscreen by mutableStateOf(false)
    var backgrounded by mutableStateOf(false)
    var showZapQuality by mutableStateOf(prefs.getShowZapQuality())
        private set
    /** Диагностика под видео: off / 1 / 5 / 10 (минут после переключения) / always. */
    var diagnosticsMode by mutableStateOf(prefs.getDiagnosticsMode())
        private set
    /**
     * The list zap walks through, taken when playChannel is called; it stays fixed until the next
     * playChannel.
     */
    private var playList: List<Channel> = emptyList()
    private var sleepJob: Job? = null

    /**
     * With the external player setting, an archive request opens the catch-up URL for that time
     * instead of the live URL.
     */
    fun playChannel(ch: Channel, archiveStartSec: Long? = null) {
        if (prefs.getUseExternalPlayer()) return openExternal(archiveStartSec?.let { PlaylistApi.catchupUrl(ch, it) } ?: ch.url)
        // The snapshot is the open folder's visible channels, or all channels when that folder is
        // empty.
        playList = visible(null, false).ifEmpty { channels }
        val idx = playList.indexOfFirst { it.url == ch.url }
        // A channel outside the snapshot is put in front. Example: list [A, B] and channel C give
        // [C, A, B].
        if (idx < 0) playList = listOf(ch) + playList
        // The index is looked up again because the list may just have changed.
        play(playList.indexOfFirst { it.url == ch.url }, archiveStartSec)
    }

    /**
     * An index outside playList does nothing.
     */
    fun play(index: Int, archiveStartSec: Long?) {
        val ch = playList.getOrNull(index) ?: return
        // A locked channel changes no playback state; the request waits in pendingPlay and the PIN
        // step opens.
        if (playLocked(ch)) {
            pendingPlay = index to archiveStartSec
            return requestUnlockPlay()
        }
        // The generation is bumped before the state changes, so the trace and the log carry the
        // new value.
        playGen++
        FastZapTrace.onClick(ch.name, playGen)
        archiveTs = archiveStartSec
        playing = ch
        playingIndex = index
        // Last URL and recents are written for every play, archive included.
        prefs.setLastUrl(ch.url)
        prefs.pushRecent(ch.url)
        // Recents changed, so the Recent folder is refreshed.
        favsVersion++
        PlaybackLog.event("PLAY", "channel=${ch.name.take(40)} generation=$playGen archive=${archiveStartSec != null}")
    }

    /** Настройка «Внешний плеер»: поток открывается в установленном плеере (выбор приложения). */
    fun openExternal(url: String) =
        startHostActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"), tr("ext_player")))

    /**
     * Both are plain aliases of playChannel with live playback.
     */
    fun playLive(ch: Channel) { playChannel(ch) }
    fun tuneChannel(ch: Channel) { playChannel(ch) }

    /** Передача из архива с её начала. */
    fun playProgramme(ch: Channel, p: Programme) = playChannel(ch, p.startMs / 1000L)

    /** Соседний канал списка; если есть помеченные каналы, листаются только они. */
    fun zap(step: Int) {
        // Does nothing before the first play or after closePlayer.
        if (playList.isEmpty() || playingIndex < 0) return
        // Marks are read on each call, so marking during playback takes effect on the next zap.
        val marks = prefs.marked()
        var i = playingIndex
        // At most one full round. Example: 5 channels, index 4, step +1, only index 1 marked: 0 is
        // skipped and 1 plays. If nothing in the list is marked but marks exist elsewhere, nothing
        // plays.
        for (n in playList.indices) {
            i = Math.floorMod(i + step, playList.size)
            if (marks.isEmpty() || playList[i].url in marks) return play(i, null)
        }
    }

    /**
     * The setting picks which key means next. Up equal to zapUpNext gives +1; otherwise -1.
     */
    fun zapFromDpad(up: Boolean) { zap(if (up == prefs.getZapUpNext()) 1 else -1) }

    /**
     * playList is kept, so the next playChannel replaces it anyway.
     */
    fun closePlayer() {
        // A running sleep timer stops with the player.
        sleepJob?.cancel()
        playingIndex = -1
        playing = null
        archiveTs = null
    }

    /**
     * Logs the ready event with the current generation so it can be paired with its PLAY event.
     */
    fun markPlayerReady() {
        PlaybackLog.event("PLAYER_READY", "channel=${playing?.name.orEmpty().take(40)} generation=$playGen")
    }
    /**
     * Set by the activity when picture-in-picture mode changes.
     */
    fun setPipMode(on: Boolean) { pipMode = on }
    fun cycleAspect() {
        // Cycles 0, 1, 2 and back to 0, then reads the stored value back.
        prefs.setAspect((aspect + 1) % 3)
        aspect = prefs.getAspect()
    }
    /** Таймер сна: через min минут плеер закрывается; 0 — выключить. */
    fun setSleepMinutes(min: Int) {
        // The choice is saved even when it is 0.
        prefs.setSleepPickMin(min)
        // Any earlier timer is cancelled, so only the latest choice counts.
        sleepJob?.cancel()
        // min is Int but 60_000L is Long, so 90 minutes gives 5,400,000 ms with no Int overflow.
        if (min > 0) sleepJob = viewModelScope.launch {
            delay(min * 60_000L)
            closePlayer()
        }
    }

    /**
     * Steps through the five modes in order.
     */
    fun cycleDiagnosticsMode() {
        val modes = listOf("off", "1", "5", "10", "always")
        // An unknown stored mode gives index -1, and -1 + 1 is 0, so it resets to "off". "always"
        // also wraps to "off".
        prefs.setDiagnosticsMode(modes[(modes.indexOf(diagnosticsMode) + 1) % modes.size])
        diagnosticsMode = prefs.getDiagnosticsMode()
    }

    /** Идёт или уже прошла и ещё лежит в архиве канала. */
    fun canWatchFromStart(ch: Channel, p: Programme, nowMs: Long = epgLookMs()): Boolean =
        ch.catchupDays > 0 && p.startMs <= nowMs && p.startMs >= nowMs - ch.catchupDays * 86_400_000L

    /**
     * Seeking in the archive is a fresh play of the same index with a start time, so it goes
     * through the lock check and is logged.
     */
    fun commitArchiveSeek(utcSec: Long): Boolean {
        if (playingIndex < 0) return false
        play(playingIndex, utcSec)
        return true
    }

    /**
     * Back to live: the same index again with no archive start.
     */
    fun commitArchiveLive(): Boolean {
        if (playingIndex < 0) return false
        play(playingIndex, null)
        return true
    }

    /**
     * Same as commitArchiveSeek; it exists so callers can name their intent.
     */
    fun resumeArchiveAt(utcSec: Long): Boolean = commitArchiveSeek(utcSec)

    // ───────── сервер потока и устройства ─────────
    var streamEdge by mutableStateOf<String?>(null)
    var streamEdgeAuto by mutableStateOf(false)
    /**
     * Guards both server switches, so only one runs at a time.
     */
    var edgeBusy by mutableStateOf(false)
    /**
     * Set from the devices response on each successful device call.
     */
    var deviceOverLimit by mutableStateOf(false)

    /** Поток встал: следующий сервер из streamEdges плейлиста, затем тот же канал с нового адреса. */
    fun rotateStreamEdgeForStallRecovery() {
        // Needs at least two servers; a switch already running stops this one.
        val edges = playlistInfo?.streamEdges.orEmpty()
        if (edgeBusy || edges.size < 2) return
        // Takes the server after the current one. An unknown current id gives -1 + 1 = 0, the
        // first server; with 3 servers, index 2 wraps to 0.
        val next = edges[(edges.indexOfFirst { it.id == streamEdge } + 1) % edges.size]
        // The channel is captured before switching, to check after the reload that the viewer has
        // not moved on.
        val was = playing ?: return
        edgeBusy = true
        viewModelScope.launch {
            // A network failure gives null and ends the attempt without a message.
            val res = runCatching { PlaylistApi.setStreamEdge(token, next.id) }.getOrNull()
            if (res?.ok == true) {
                streamEdge = res.edge
                // The playlist is reloaded because channel URLs depend on the server. If a load is
                // already running this request is dropped, and the join waits for the running one.
                refreshPlaylist(silent = true)
                playlistJob?.join()
                // Replays only if the same channel is still playing. It is found by tvgId and
                // name, since its URL changed with the server.
                if (playing == was) channels.firstOrNull { it.tvgId == was.tvgId && it.name == was.name }?.let(::playChannel)
            }
            // Reset on every path, so a failed switch does not block later ones.
            edgeBusy = false
        }
    }

    /** Выбор сервера потока (id или «auto»); плейлист перечитывается с адресами нового сервера. */
    fun selectStreamEdge(id: String) {
        // Ignored while another server switch runs.
        if (edgeBusy) return
        edgeBusy = true
        viewModelScope.launch {
            val res = runCatching { PlaylistApi.setStreamEdge(token, id) }.getOrNull()
            if (res?.ok == true) {
                streamEdge = res.edge
                // Besides the server id, stores whether the server now picks itself.
                streamEdgeAuto = res.auto
                refreshPlaylist(silent = true)
                // Waits for the reload so edgeBusy stays true until the new URLs are in place.
                playlistJob?.join()
            }
            // Reset whatever the server answered.
            edgeBusy = false
        }
    }

    /** Пинг каждого сервера плейлиста, мс; null — недоступен. */
    var edgePings by mutableStateOf<Map<String, Int?>>(emptyMap())
    /**
     * Old pings are cleared first. Each server then gets its own coroutine, and results arrive in
     * any order, each merged into the map as it comes.
     */
    fun pingEdges() {
        edgePings = emptyMap()
        playlistInfo?.streamEdges.orEmpty().forEach { e ->
            viewModelScope.launch { PlaylistApi.pingMs(e.healthUrl).let { edgePings = edgePings + (e.id to it) } }
        }
    }

    // Устройства: кто смотрит по этому коду, отключение (бан на сутки) и разбан.
    var devicesOpen by mutableStateOf(false)
    /**
     * Last successful devices response; a failed call keeps the previous one.
     */
    var devices by mutableStateOf<DevicesResult?>(null)
    /**
     * Result text for the devices screen; null means nothing to show.
     */
    var devicesMsg by mutableStateOf<String?>(null)

    /**
     * Playback stops before the devices screen opens.
     */
    fun openDevices() {
        if (playing != null) closePlayer()
        devicesOpen = true
        // The list is fetched again on every opening.
        loadDevices()
    }

    /**
     * The done values are string keys; devicesCall passes them through tr.
     */
    fun kickDevice(ip: String) = devicesCall("device_kicked") { PlaylistApi.kickDevice(token, ip) }
    fun unbanDevice(ip: String) = devicesCall("device_unbanned") { PlaylistApi.unbanDevice(token, ip) }

    /**
     * Runs one devices request and applies its answer to state.
     */
    private fun devicesCall(done: String?, call: suspend () -> DevicesResult) {
        viewModelScope.launch {
            // Any exception becomes a failed result carrying a user message, so the code below
            // handles only one type.
            val res = try { call() } catch (e: Exception) { DevicesResult(error = NetErrors.userMessage(e, tr("update_offline"))) }
            // The list and the over-limit flag change only on success.
            if (res.ok) {
                devices = res
                deviceOverLimit = res.over
            }
            // Success shows the translated done key, or nothing when done is null; failure shows
            // the server's or the network's error text.
            devicesMsg = if (res.ok) done?.let(::tr) else res.error
        }
    }

    // ───────── EPG ─────────
    var epg by mutableStateOf<EpgIndex?>(null)
    var epgFull by mutableStateOf(prefs.getEpgFull())
        private set
    /**
     * Changed only through setEpgEnabled and restoreBackup; when it is false, maybeReloadEpg does
     * nothing.
     */
    var loadEpgEnabled by mutableStateOf(prefs.getLoadEpg())
        private set
    var epgLoading by mutableStateOf(false)
    /**
     * Starts at -1f; set to 0f when a loud load begins, and onXmltvProgress only ever raises it.
     */
    var epgProgress by mutableFloatStateOf(-1f)
    var epgStage by mutableStateOf("")
    var epgError by mutableStateOf<String?>(null)
    var epgUpdated by mutableLongStateOf(0L)
    var epgDownloadedAt by mutableLongStateOf(0L)
    /**
     * The running EPG load. reloadEpg hands the previous job to the new body.
     */
    var epgJob: Job? = null
    var guideChannel by mutableStateOf<Channel?>(null)
    var guideDay by mutableStateOf<List<Programme>>(emptyList())
    /**
     * URL of the channel whose day is in guideDay; primeGuideDay uses it to skip repeat work.
     */
    var guideDayFor by mutableStateOf<String?>(null)
    var guideDayLoading by mutableStateOf(false)

    /** «Сейчас» для EPG с учётом сдвига часов из настроек. */
    fun epgLookMs(): Long = System.currentTimeMillis() - prefs.getEpgOffsetHours() * 3_600_000L
    /**
     * The reverse of epgLookMs. With a 2-hour offset, look time is now minus 7,200,000 ms, and
     * this adds the 7,200,000 ms back for display.
     */
    fun epgShowMs(ms: Long): Long = ms + prefs.getEpgOffsetHours() * 3_600_000L

    /** Текущая передача канала, а без неё — «программа отсутствует». */
    fun epgPlaceholder(ch: Channel): String =
        epg?.nowNext(ch, epgLookMs(), channelTitle(ch))?.first?.let { displayTitle(it, "") }?.takeIf { it.isNotEmpty() }
            ?: tr("no_programme")

    /** Программа канала по дням: сначала из памяти, затем с диска или сервера. */
    fun openGuide(ch: Channel) {
        // Clearing guideDayFor makes primeGuideDay fill the day even for the channel last shown.
        guideChannel = ch
        guideDayFor = null
        primeGuideDay(ch)
    }

    /**
     * Only the guide closes; the loaded day stays in guideDay.
     */
    fun guideBack() {
        guideChannel = null
    }

    fun loadGuideDay(ch: Channel, weak: Boolean) {
        // The alias is part of the lookup, so a renamed channel can still match guide data by its
        // custom title.
        val alias = channelTitle(ch)
        // With no EPG loaded, an empty index is used. If it gives no ids, the tvgId is tried, or
        // the name when the tvgId is blank.
        val ids = (epg ?: EpgIndex.empty()).idsToTry(ch, alias).ifEmpty { listOf(ch.tvgId.ifBlank { ch.name }) }
        viewModelScope.launch {
            // The qualified name calls the package-level loadGuideDay, not this method. Catch-up
            // days are clamped, so 0 becomes 1 and 30 becomes 14.
            space.renlenia.player.loadGuideDay(this@RenleNiaViewModel, ids, weak, ch.catchupDays.coerceIn(1, 14), ch, alias)
        }
    }

    /** Показать то, что уже есть, и догрузить день канала, если он ещё не загружен. */
    fun primeGuideDay(ch: Channel) {
        // Skips the work when this channel's day is already shown and not empty.
        if (guideDayFor == ch.url && guideDay.isNotEmpty()) return
        guideDayFor = ch.url
        // Shows what the in-memory index already has right away, then loads the rest.
        guideDay = epg?.day(ch, epgLookMs(), channelTitle(ch)).orEmpty()
        guideDayLoading = true
        loadGuideDay(ch, false)
    }

    /**
     * Runs only while that channel is still playing and its in-memory day looks incomplete; the
     * load is then made with weak=true.
     */
    fun loadGuideDayAfterFirstFrame(ch: Channel) {
        if (playing?.url == ch.url && isIncompleteGuideDay(epg?.day(ch, epgLookMs(), channelTitle(ch)).orEmpty())) {
            loadGuideDay(ch, true)
        }
    }

    /**
     * Two or fewer programmes count as incomplete, so an empty day does too.
     */
    fun isIncompleteGuideDay(list: List<Programme>): Boolean = list.size <= 2
    /** Иконки передач и логотипы каналов заранее в кэш, чтобы строки рисовались сразу. */
    fun prefetchEpgIcons(urls: List<String>) {
        // Runs on the IO dispatcher, one logo after another.
        viewModelScope.launch(Dispatchers.IO) { urls.forEach { loadLogo(it) } }
    }

    /**
     * The two-argument call resolves to the package-level function, not to this method.
     */
    fun prefetchMissingProgrammes(index: EpgIndex) {
        viewModelScope.launch { prefetchMissingProgrammes(this@RenleNiaViewModel, index) }
    }

    /** EPG по интервалу из настроек: XMLTV плейлиста, а без него — now/next с сервера. */
    fun maybeReloadEpg() {
        // Nothing loads while EPG loading is turned off.
        if (!loadEpgEnabled) return
        val mode = prefs.getEpgRefreshMode()
        // «Авто» проверяет архив при каждой загрузке плейлиста: сервер отвечает 304, если он не менялся.
        if (epg == null || mode == "auto" || refreshDue(mode, prefs.lastEpgSync, System.currentTimeMillis())) {
            // Reloads when nothing is loaded, in mode "auto", or once the mode's interval has
            // passed; always silent.
            reloadEpg(silent = true)
        }
    }

    /**
     * Chooses between the XMLTV download and the server's JSON now/next.
     */
    fun reloadEpg(silent: Boolean) {
        val res = playlistInfo
        // Full mode uses epgUrl. Lite mode uses epgLiteUrl, or epgUrl when the lite URL is blank;
        // a null lite URL gives an empty string and so the JSON path.
        val url = (if (epgFull) res?.epgUrl else res?.epgLiteUrl?.ifBlank { res.epgUrl }).orEmpty()
        if (url.isBlank()) {
            reloadEpgJson(silent)
            return
        }
        // The previous job is captured before epgJob is replaced and passed to the new body.
        val prev = epgJob
        // A silent reload shows no progress.
        if (!silent) {
            epgLoading = true
            epgProgress = 0f
        }
        // Channels and display titles are captured here, so the load works on one fixed list even
        // if the playlist changes meanwhile.
        val snapshot = channels.map { it to channelTitle(it) }
        epgJob = viewModelScope.launch { reloadEpgBody(this@RenleNiaViewModel, prev, silent, application, url, epgFull, snapshot) }
    }

    /**
     * JSON now/next path, used when the playlist has no XMLTV URL.
     */
    fun reloadEpgJson(silent: Boolean) {
        if (!silent) {
            epgLoading = true
            epgProgress = 0f
        }
        // Replaces epgJob, but no previous job is passed here.
        epgJob = viewModelScope.launch { reloadEpgJsonBody(this@RenleNiaViewModel, silent) }
    }

    /** Список now/next с диска после ответа «не изменилось». */
    fun refreshNowFromDisk() {
        // With no index loaded, it starts from an empty one.
        val base = epg ?: EpgIndex.empty()
        // Now entries from disk are added over the current ones, and on equal keys the disk entry
        // wins. Icons, names and days are kept.
        val next = EpgIndex(base.nowMap() + refreshNowFromDiskNow(application), base.iconMap(), base.nameMap(), base.dayMap())
        epg = next
        // Keeps the old download time if no metadata can be read.
        epgDownloadedAt = loadMeta(application)?.downloadedAt ?: epgDownloadedAt
        refreshNowFromDiskSave(application, next)
    }

    fun applyXmltv(out: EpgXmltvStore.Outcome.Updated) {
        // The new index takes icons from the previous one through mergeIcons; with no previous
        // index it is used as it is.
        val fresh = epg?.let { out.index.mergeIcons(it) } ?: out.index
        epg = fresh
        epgDownloadedAt = out.meta.downloadedAt
        epgUpdated = out.meta.serverUpdated
        // Persisting the new index runs on the IO dispatcher after the state is set.
        viewModelScope.launch(Dispatchers.IO) { ApplyXmltvCoroutine(application, fresh).run() }
    }

    fun onXmltvProgress(p: EpgXmltvStore.Progress) {
        // The label key is epg_stage_ followed by the stage name in lower case.
        epgStage = tr("epg_stage_" + p.stage.name.lowercase())
        // Progress only grows, and only during a loud load, so silent loads and late smaller
        // values do not move the bar.
        if (epgLoading && p.fraction > epgProgress) epgProgress = p.fraction
    }

    // ───────── обновление приложения ─────────
    var updateEpoch = 0
    /**
     * Each install start takes a new value; onInstallSessionFinished passes on the current one.
     */
    var installEpoch = 0
    var updateBusy by mutableStateOf(false)
    var updateMsg by mutableStateOf<String?>(null)
    var updateOffer by mutableStateOf<VersionInfo?>(null)
    var versionInfo by mutableStateOf<VersionInfo?>(null)
    var updateProgress by mutableFloatStateOf(-1f)
    var updateSheet by mutableStateOf(false)
    /**
     * Start value comes from prefs; dismissUpdate raises it.
     */
    var dismissedUpdateCode by mutableIntStateOf(prefs.dismissedUpdateCode)
    /**
     * The fully downloaded APK waiting to install; pendingReady checks that it is complete.
     */
    var pendingApk by mutableStateOf<File?>(null)
    var downloadJobActive = false
    var installing by mutableStateOf(false)
    var installJobActive = false
    var installUiShown = false
    var allowAutoUpdatePrompt = false
    /**
     * Set by scheduleFreshUpdateDownload and consumed by the next acceptUpdate as its retrying
     * flag.
     */
    private var freshDownload = false

    /** Окно обновления: открыто вручную или есть новая версия, которую не откладывали. */
    val showUpdatePrompt: Boolean
        get() = updateSheet || (updateOffer?.versionCode ?: 0) > dismissedUpdateCode

    /**
     * Opens the sheet even when no new version is offered.
     */
    fun openUpdatePrompt() { updateSheet = true }

    /** «Позже»: эта версия больше не предлагается сама. */
    fun dismissUpdate() {
        // Example: after dismissing version code 57, an offer of 57 no longer shows the prompt by
        // itself, while 58 does.
        updateOffer?.let {
            dismissedUpdateCode = it.versionCode
            prefs.dismissedUpdateCode = it.versionCode
        }
        updateSheet = false
        updateMsg = null
    }

    /** Проверка обновления; silent — без сообщений, если новой версии нет. */
    fun probeUpdate(silent: Boolean) {
        // Every call takes a new epoch, loud or silent.
        val epoch = ++updateEpoch
        // A silent check leaves the busy flag and the message alone.
        if (!silent) {
            updateBusy = true
            updateMsg = null
        }
        viewModelScope.launch { probeUpdate(epoch, silent) }
    }

    /** Скачать предложенную версию, а уже скачанную — установить. */
    fun acceptUpdate() {
        // Uses the offered version, or the current version info, and does nothing without either.
        val info = updateOffer ?: versionInfo ?: return
        // A download or install already running makes this a no-op.
        if (downloadJobActive || installing) return
        // A complete APK of this exact version is installed instead of being downloaded again.
        if (pendingApk != null && pendingReady(info.versionCode)) {
            installUpdate()
            return
        }
        val epoch = ++updateEpoch
        // The retry flag is read once and cleared, so only the download right after a forced fresh
        // start sees it.
        val retrying = freshDownload
        freshDownload = false
        downloadJobActive = true
        updateBusy = true
        updateProgress = 0f
        updateMsg = tr("downloading")
        // Passes whether a partial file exists, so the download coroutine knows a partial is
        // there.
        viewModelScope.launch { AcceptUpdateCoroutine(this@RenleNiaViewModel, info, epoch, updateTmpFile().isFile, retrying).run() }
    }

    fun installUpdate() {
        // Nothing to install without a downloaded APK.
        val apk = pendingApk ?: return
        // Without permission to install, the settings screen opens and this call ends; the user
        // has to start the install again. If that screen cannot open, the install goes on.
        if (!application.packageManager.canRequestPackageInstalls() && openUnknownSourcesSettings(application)) return
        // The epoch is taken before launching, so the result of this session is tied to it.
        val epoch = ++installEpoch
        installing = true
        updateBusy = true
        installJobActive = true
        viewModelScope.launch { installPendingApk(epoch, application, apk) }
    }

    /**
     * Deletes the file and forgets its saved version and size together, so pendingReady fails
     * until a new download completes.
     */
    fun clearPendingApk() {
        pendingApk?.delete()
        pendingApk = null
        prefs.pendingUpdateCode = 0
        prefs.pendingUpdateBytes = 0L
    }

    /** Скачанный файл — именно версия code и целиком. */
    fun pendingReady(code: Int): Boolean {
        // No file known means not ready.
        val apk = pendingApk ?: return false
        // File present, same version code as requested, and length equal to the size stored after
        // download.
        return apk.isFile && prefs.pendingUpdateCode == code && apk.length() == prefs.pendingUpdateBytes
    }

    /**
     * The complete APK and its partial download both live under cacheDir/updates.
     */
    fun updateApkFile(): File = File(application.cacheDir, "updates/update.apk")
    fun updateTmpFile(): File = File(application.cacheDir, "updates/update.apk.part")

    /** Размер (если известен), сигнатура ZIP и, если читается, код версии совпадают. */
    fun isValidUpdateApk(apk: File, code: Int, size: Long): Boolean {
        // A known size must match exactly; size 0 or less skips the size check.
        if (!apk.isFile || (size > 0L && apk.length() != size)) return false
        // Reads the first two bytes; a shorter file leaves zeros, which fail the check below.
        val magic = apk.inputStream().use { ByteArray(2).also { b -> it.read(b) } }
        // Rejects any file without the ZIP signature, which every APK carries.
        if (magic[0] != 0x50.toByte() || magic[1] != 0x4b.toByte()) return false
        val got = apkVersionCode(apk)
        // An unreadable version code, 0 or less, is accepted; a readable one must equal the
        // requested code.
        return got <= 0 || got == code
    }

    /**
     * Any failure, or an archive the package manager cannot read, gives 0.
     */
    fun apkVersionCode(apk: File): Int =
        runCatching { application.packageManager.getPackageArchiveInfo(apk.path, 0)?.longVersionCode?.toInt() }.getOrNull() ?: 0

    /**
     * Fraction of the partial file against the announced APK size.
     */
    fun partialDownloadProgress(): Float {
        val size = (updateOffer ?: versionInfo)?.apkSize ?: 0L
        val tmp = updateTmpFile()
        // Example: 30 MB of 60 MB gives 0.5. Clamped to 0..1, and -1f when the size or the file is
        // missing.
        return if (size > 0L && tmp.isFile) (tmp.length().toFloat() / size).coerceIn(0f, 1f) else -1f
    }

    /**
     * Same message rules as the devices calls, with update_offline as the fallback text.
     */
    fun friendlyUpdateError(e: Exception): String = NetErrors.userMessage(e, tr("update_offline"))

    /** Установка через PackageInstaller; результат приходит в InstallResultReceiver. */
    fun installViaSession(ctx: Application, f: File): Boolean {
        // A full install session is created. The APK is streamed in, flushed with fsync and
        // committed.
        val installer = ctx.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            f.inputStream().use { input ->
                session.openWrite("update.apk", 0, f.length()).use { out ->
                    input.copyTo(out)
                    session.fsync(out)
                }
            }
            val intent = Intent(ctx, InstallResultReceiver::class.java).setAction(MainActivity.ACTION_INSTALL_RESULT)
            // The session id is the request code, so each session gets its own PendingIntent.
            // FLAG_MUTABLE lets the system add the install status extras.
            val pending = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            session.commit(pending.intentSender)
        }
        // Always true once the commit is sent; exceptions from the session reach the caller.
        return true
    }

    /** Запасной путь: системный установщик по ссылке FileProvider. */
    fun installViaView(ctx: Application, f: File) {
        // The authority is the package name plus .files.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
        startHostActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    /**
     * The message is lowercased and searched for a few substrings; null counts as empty and gives
     * false.
     */
    fun isCorruptApkError(msg: String?): Boolean {
        val m = msg.orEmpty().lowercase()
        return "corrupt" in m || "parse" in m || "invalid apk" in m
    }

    /** Файл испорчен: стереть и скачать заново. */
    fun scheduleFreshUpdateDownload() {
        // The order matters: the pending APK and the partial file go first, so acceptUpdate finds
        // neither and downloads from zero.
        clearPendingApk()
        updateTmpFile().delete()
        // Read by the acceptUpdate call just below as retrying.
        freshDownload = true
        updateMsg = tr("update_redownload")
        acceptUpdate()
    }

    fun onInstallSessionFinished(success: Boolean, message: String?) {
        // The current install epoch is captured for the coroutine that handles this result.
        val epoch = installEpoch
        viewModelScope.launch {
            // Success first; a failure with no message is handled as plain failure, a corrupt-file
            // message resets the install, and anything else is reported.
            when {
                success -> InstallSucceededCoroutine(epoch, this@RenleNiaViewModel).run()
                message.isNullOrBlank() -> InstallFailedCoroutine(epoch, this@RenleNiaViewModel).run()
                isCorruptApkError(message) -> resetStaleInstall(epoch)
                else -> reportInstallFailure(epoch, Exception(message))
            }
        }
    }

    /**
     * Records that the system install screen was shown.
     */
    fun noteInstallUiShown() { installUiShown = true }

    fun fallbackInstallView(msg: String? = null) {
        // Without a downloaded APK nothing opens.
        val apk = pendingApk ?: return
        // If the system installer cannot open, the given message is shown, or the generic
        // install_failed text.
        runCatching { installViaView(application, apk) }.onFailure { updateMsg = msg ?: tr("install_failed") }
    }

    /** Запуск системного экрана от активити на экране, а без неё — новой задачей. */
    fun startHostActivity(i: Intent) {
        // Prefers the activity on screen, held by the application object.
        val host = (application as? RenleNiaApp)?.currentHost()
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from the application context.
        if (host != null) host.startActivity(i) else application.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // ───────── резервная копия и обслуживание ─────────
    var settingsOpen by mutableStateOf(false)

    /**
     * External files first, then internal; a missing external directory is skipped.
     */
    fun backupDirs(): List<File> =
        listOfNotNull(application.getExternalFilesDir(null)?.let { File(it, "backups") }, File(application.filesDir, "backups"))

    /** Новейший файл .backup из «Загрузок». */
    fun readLatestBackupFromMediaStore(): ByteArray? = runCatching {
        // Only rows whose name ends in .backup are queried, newest modified first.
        val resolver = application.contentResolver
        resolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID),
            "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?", arrayOf("%.backup"),
            "${MediaStore.Downloads.DATE_MODIFIED} DESC",
        )?.use { c ->
            if (!c.moveToFirst()) return@use null
            // Only the first row, the newest, is read; an empty result gives null.
            val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0))
            // Any failure in query or read becomes null through runCatching.
            resolver.openInputStream(uri)?.use { it.readBytes() }
        }
    }.getOrNull()

    /** Копия в «Загрузки»; путь для сообщения или null. */
    fun saveBackupToMediaStoreDownloads(data: ByteArray, name: String): String? = runCatching {
        // The file goes into Downloads as a generic binary.
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        // A failed insert gives null.
        val uri = application.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return@runCatching null
        // A null output stream also gives null, so the path is returned only after the bytes were
        // written.
        application.contentResolver.openOutputStream(uri)?.use { it.write(data) } ?: return@runCatching null
        "${Environment.DIRECTORY_DOWNLOADS}/$name"
    }.getOrNull()

    /**
     * Makes a written file show up in media listings.
     */
    fun mediaScan(path: String) {
        MediaScannerConnection.scanFile(application, arrayOf(path), null, null)
    }

    /** Сохранить копию в выбранный файл, а без него — в запасные места. */
    fun saveBackup(uri: Uri?) {
        // The result text goes to cacheMsg; writing happens on the IO dispatcher.
        viewModelScope.launch {
            cacheMsg = try {
                if (uri != null) {
                    withContext(Dispatchers.IO) { writeBackup(uri) }
                    tr("backup_saved")
                } else {
                    // The fallback gives all written paths and a primary file; only the first path
                    // goes into the message.
                    val (paths, _) = withContext(Dispatchers.IO) { saveBackupFallback() }
                    if (paths.isEmpty()) tr("backup_failed") else "${tr("backup_saved_path")} ${paths.first()}"
                }
            } catch (e: Exception) {
                // Any exception from either path shows backup_failed.
                tr("backup_failed")
            }
        }
    }

    /** Сохранить копию в запасные места и отправить основную через системный выбор приложения. */
    fun shareBackup() {
        // The copy is written to the fallback places first; only the primary file is shared.
        viewModelScope.launch {
            val primary = runCatching { withContext(Dispatchers.IO) { saveBackupFallback().second } }.getOrNull()
            // A failed or missing primary copy ends with backup_share_fail.
            if (primary == null) {
                cacheMsg = tr("backup_share_fail")
                return@launch
            }
            // The file is shared through the FileProvider, with read permission granted to the
            // receiving app.
            val uri = FileProvider.getUriForFile(application, application.packageName + ".files", primary)
            val send = Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            runCatching { startHostActivity(Intent.createChooser(send, tr("backup_share"))) }
                .onFailure { cacheMsg = tr("backup_share_fail") }
        }
    }

    /** Загрузить копию из выбранного файла, а без него — самую новую найденную. */
    fun restoreBackup(uri: Uri?) {
        // Reading runs on the IO dispatcher; any failure there gives null bytes.
        viewModelScope.launch {
            val bytes = withContext(Dispatchers.IO) {
                runCatching {
                    if (uri != null) readBackupBytes(uri)
                    else BackupFileFinder.latestBackup(this@RenleNiaViewModel)?.readBytes() ?: readBackupBytes()
                }.getOrNull()
            }
            // Unreadable bytes or a failed import both show backup_bad, and no state changes.
            if (bytes == null || !prefs.importBackup(bytes)) {
                cacheMsg = tr("backup_bad")
                return@launch
            }
            // Состояние заново из восстановленных настроек.
            lang = prefs.getLang()
            themeMode = prefs.getThemeMode()
            sortMode = prefs.getSortMode()
            epgFull = prefs.getEpgFull()
            loadEpgEnabled = prefs.getLoadEpg()
            autoPip = prefs.getAutoPip()
            parentalOn = prefs.parentalOn
            parentalUsePin = prefs.getParentalUsePin()
            parentalHideCounts = prefs.parentalHideCounts
            favsVersion++
            cacheMsg = tr("backup_loaded")
            // A different token in the backup replaces the current one and loads its playlist;
            // with the same token nothing loads.
            if (prefs.token.isNotBlank() && prefs.token != token) {
                token = prefs.token
                startPlaylistLoad(token, refreshing = channels.isNotEmpty())
            }
        }
    }

    /** Лог плеера на сервер статистики; итог — в cacheMsg. */
    fun sendLogs() {
        // The sending message shows at once; sendPlayerLog gets only whether the send succeeded.
        cacheMsg = tr("player_log_sending")
        viewModelScope.launch {
            sendPlayerLog(runCatching { withContext(Dispatchers.IO) { CrashReporter.sendManual(application) } }.isSuccess)
        }
    }

    /**
     * Saved and read back, so the theme shown is the one stored.
     */
    fun setTheme(mode: String) {
        prefs.setThemeMode(mode)
        themeMode = prefs.getThemeMode()
    }

    /**
     * Turning EPG on checks right away whether a reload is due.
     */
    fun setEpgEnabled(on: Boolean) {
        prefs.setLoadEpg(on)
        loadEpgEnabled = on
        if (on) maybeReloadEpg()
    }

    /**
     * The new mode takes effect on the next reloadEpg, which picks its URL from epgFull.
     */
    fun setEpgFullMode(on: Boolean) {
        prefs.setEpgFull(on)
        epgFull = on
    }

    /**
     * Saved and mirrored for the player's picture-in-picture check.
     */
    fun setAutoPipEnabled(on: Boolean) {
        prefs.setAutoPip(on)
        autoPip = on
    }

    fun setZapQualityShown(on: Boolean) {
        prefs.setShowZapQuality(on)
        showZapQuality = on
    }

    fun clearCache() {
        // Deletes everything under cacheDir, including the updates folder that holds the
        // downloaded APK and the partial file.
        application.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        cacheMsg = tr("cache_done")
    }

    fun clearEpgCache() {
        // Both EPG stores on disk are cleared and the in-memory index dropped, so guides are empty
        // until the next load.
        EpgXmltvStore.clear(application)
        EpgIconStore.clear(application)
        epg = null
        epgDownloadedAt = 0L
        cacheMsg = tr("epg_cache_done")
    }

    /** Удаление данных: настройки, кэши и плейлист; снова экран входа. */
    fun clearAllData() {
        // Caches go first, then local prefs, then logout, which also clears the token and the
        // cached playlist.
        clearEpgCache()
        clearCache()
        prefs.clearAllLocal()
        favsVersion++
        logout()
    }

    /** Избранное, недавние или отметки изменены в обход методов выше: списки перечитываются. */
    fun refreshFavs() { favsVersion++ }

    /** Страница «О приложении» / помощи во встроенном браузере. */
    fun openPage(url: String) = startHostActivity(SafeBrowserActivity.intent(application, url))

    /** Обработчик результата установки, который этот экземпляр отдал приложению; снимается в onCleared. */
    private var installResultHandler: ((Intent) -> Unit)? = null

    // После всех свойств: applyPlaylist пишет в состояние, объявленное выше.
    init {
        // Кэш плейлиста показывается сразу, затем он обновляется с сервера: без кэша — сразу,
        // с кэшем — тихо и только когда подошёл срок по настройке.
        loadCachedPlaylist(app)?.let { applyPlaylist(it, false) }
        // Родительский контроль с «запрашивать пароль при запуске».
        if (pinAsked() && prefs.parentalAskStart) parentalUi = ParentalUi.AppGate
        // Результат установки (PackageInstaller → InstallResultReceiver) возвращается в MainActivity.
        (app as? RenleNiaApp)?.installHandler = { result ->
            startHostActivity(
                Intent(result).setClass(app, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            )
        }
        // This instance's handler is remembered, so onCleared removes only its own and not one
        // installed by a later view model.
        installResultHandler = (app as? RenleNiaApp)?.installHandler
        // The cached EPG and its download time load only when EPG loading is enabled.
        if (loadEpgEnabled) {
            epg = loadCachedEpg(app)
            epgDownloadedAt = loadMeta(app)?.downloadedAt ?: 0L
        }
        // Without a token nothing loads and the login screen stays.
        if (token.isNotBlank()) {
            // No cached playlist: a loud load starts and the last channel is resumed later.
            if (channels.isEmpty()) {
                resumeLastOnNextPlaylist = true
                refreshPlaylist()
            } else {
                // With a cached playlist the last channel resumes at once; the refresh that
                // follows is silent.
                maybeResumeLastChannel()
                if (refreshDue(prefs.getRefreshMode(), prefs.getLastPlaylistSync(), System.currentTimeMillis())) {
                    refreshPlaylist(silent = true)
                } else {
                    // When no refresh is due, only the EPG interval is checked here.
                    maybeReloadEpg()
                }
            }
        }
    }

    /**
     * The application's handler is cleared only when it is still the one this instance set.
     */
    override fun onCleared() {
        (application as? RenleNiaApp)?.let { if (it.installHandler === installResultHandler) it.installHandler = null }
        // The super call runs after the handler is removed.
        super.onCleared()
    }

    /**
     * Shared constant and the refresh rule used by both the playlist and the EPG code.
     */
    companion object {
        /** Больше папок избранного не создаётся. */
        const val MAX_FAV_FOLDERS = 30

        /** Подошёл ли срок обновления (плейлиста, EPG) при режиме mode и прошлой загрузке в lastSyncMs. */
        fun refreshDue(mode: String, lastSyncMs: Long, nowMs: Long): Boolean {
            // Age in ms since the last sync; a clock set back gives a negative age, so only "open"
            // is due.
            val age = nowMs - lastSyncMs
            // "open" is always due, and any unknown mode is daily. Example in "6h": a last sync at
            // 0 and now at 21,600,000 gives exactly 6 hours, so it is due.
            return when (mode) {
                "open" -> true
                "6h" -> age >= 6 * 3_600_000L
                "12h" -> age >= 12 * 3_600_000L
                "weekly" -> age >= 7 * 86_400_000L
                else -> age >= 86_400_000L
            }
        }
    }
}
