package space.renlenia.player

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import space.renlenia.player.data.Channel
import space.renlenia.player.data.EpgIndex
import space.renlenia.player.data.EpgXmltvStore
import space.renlenia.player.data.FastZapTrace
import space.renlenia.player.data.Group
import space.renlenia.player.data.PlaybackLog
import space.renlenia.player.data.PlaylistApi
import space.renlenia.player.data.PlaylistResponse
import space.renlenia.player.data.PlaylistStore
import space.renlenia.player.data.Prefs
import space.renlenia.player.data.Programme
import space.renlenia.player.data.SourceIdentity
import space.renlenia.player.data.VersionInfo
import space.renlenia.player.ui.I18n

/**
 * Состояние приложения для Compose-слоя: плейлист, папки, воспроизведение, EPG, обновление.
 * Свойства, которые читаются при композиции, хранятся в Compose state.
 */
class RenleNiaViewModel(app: Application) : AndroidViewModel(app) {

    val prefs = Prefs(app)
    @get:JvmName("applicationContext")
    val application: Application get() = getApplication()

    // ───────── язык ─────────
    var lang by mutableStateOf(prefs.getLang())
        private set

    fun setLanguage(code: String) {
        prefs.setLang(code)
        lang = code
    }

    fun tr(key: String): String = I18n.t(lang, key)

    /** Тема: light / dark / teal / amoled. */
    var themeMode by mutableStateOf(prefs.getThemeMode())
        private set

    // ───────── вход и плейлист ─────────
    var token by mutableStateOf(prefs.token)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var setupStep by mutableIntStateOf(0)
    var channels by mutableStateOf<List<Channel>>(emptyList())
    var groups by mutableStateOf<List<Group>>(emptyList())
    var playlistProgress by mutableFloatStateOf(-1f)
    var cacheMsg by mutableStateOf<String?>(null)
    var playlistInfo by mutableStateOf<PlaylistResponse?>(null)
        private set
    var resumeLastOnNextPlaylist = false
    private var playlistJob: Job? = null

    /** Код из экрана входа: загрузка плейлиста с нуля. */
    fun submitCode(code: String) {
        val clean = code.trim()
        if (clean.isEmpty()) {
            error = tr("bad_code")
            return
        }
        startPlaylistLoad(clean, refreshing = false)
    }

    /** Повтор после ошибки: тот же сохранённый код. */
    fun retryLoad() = refreshPlaylist()

    /** Обновить плейлист по сохранённому коду; silent — без сообщения «плейлист обновлён». */
    fun refreshPlaylist(silent: Boolean = false) {
        if (token.isNotBlank()) startPlaylistLoad(token, refreshing = channels.isNotEmpty(), silent = silent)
    }

    private fun startPlaylistLoad(code: String, refreshing: Boolean, silent: Boolean = false) {
        if (playlistJob?.isActive == true) return
        loading = true
        error = null
        playlistProgress = 0f
        playlistJob = viewModelScope.launch {
            val shown = cacheMsg
            loadPlaylist(this, code, refreshing)
            if (silent) cacheMsg = shown
        }
    }

    /** Применить ответ сервера; fresh — ответ только что получен (сохраняется в кэш). */
    fun applyPlaylist(res: PlaylistResponse, fresh: Boolean) {
        if (fresh) {
            PlaylistStore.save(application, res)
            prefs.setLastPlaylistSync(System.currentTimeMillis())
            prefs.rematchChannelUrls(res.channels)
        }
        // The folder is chosen once, when the first playlist arrives; refreshes keep the current one.
        if (channels.isEmpty() && prefs.getRestoreLastCategory()) {
            folder = FolderSel.fromKey(prefs.getLastFolder(), res.groups, prefs.favFolders().map { it.id })
        }
        playlistInfo = res
        groups = res.groups
        channels = res.channels
        streamEdge = res.streamEdge
        streamEdgeAuto = res.streamEdgeAuto
    }

    /** Выход: токен, плейлист и кэш забываются, возвращается экран входа. */
    fun logout() {
        playlistJob?.cancel()
        closePlayer()
        prefs.token = ""
        PlaylistStore.clear(application)
        token = ""
        channels = emptyList()
        groups = emptyList()
        playlistInfo = null
        error = null
        setupStep = 0
        loading = false
    }

    /** Возврат в приложение: плейлист обновляется, если подошёл срок по настройке. */
    fun onAppResume() {
        backgrounded = false
        val mode = prefs.getRefreshMode()
        // «При открытии» обновляет только при запуске (init), не при каждом возврате.
        if (token.isBlank() || loading || mode == "open") return
        if (playlistRefreshDue(mode, prefs.getLastPlaylistSync(), System.currentTimeMillis())) {
            refreshPlaylist(silent = true)
        }
    }

    fun maybeReloadEpg() {}

    fun loadDevices() {}

    fun probeUpdate(silent: Boolean) {}

    fun maybeResumeLastChannel() {
        if (!prefs.getAutoplayLast()) return
        val last = prefs.getLastUrl()
        if (last.isBlank()) return
        channels.firstOrNull { SourceIdentity.sameChannel(it.url, last) }?.let { playChannel(it) }
    }

    // ───────── папки и каналы ─────────
    var folder by mutableStateOf(FolderSel(FolderKind.All))
    var sortMode by mutableIntStateOf(prefs.getSortMode())
        private set
    @set:JvmName("assignFavFolderUi")
    var favFolderUi by mutableStateOf<FavFolderUi>(FavFolderUi.Hidden)
    @set:JvmName("assignParentalUi")
    internal var parentalUi by mutableStateOf<ParentalUi>(ParentalUi.Hidden)
    internal var reorderUi by mutableStateOf<ReorderUi>(ReorderUi.Hidden)
    var blockPickMode by mutableStateOf(false)
    private var favsVersion by mutableIntStateOf(0)

    fun applySortMode(mode: Int) {
        prefs.setSortMode(mode)
        sortMode = prefs.getSortMode()
    }

    /** Открыть папку; false — папка закрыта родительским замком. */
    fun openFolder(sel: FolderSel, remember: Boolean): Boolean {
        folder = sel
        if (remember) prefs.setLastFolder(sel.key)
        return true
    }

    fun cycleFolder(dir: Int) {}

    /** Каналы папки sel (null — текущей) в порядке показа. */
    fun visible(sel: FolderSel?, includeLocked: Boolean): List<Channel> {
        favsVersion
        val s = sel ?: folder
        return when (s.kind) {
            FolderKind.All -> channels
            FolderKind.Favs -> channels.filter { prefs.isFav(it.url) }
            FolderKind.FavFolder -> prefs.favFolder(s.group)?.urls.orEmpty()
                .mapNotNull { url -> channels.firstOrNull { SourceIdentity.sameChannel(it.url, url) } }
            FolderKind.Recent -> prefs.recents()
                .mapNotNull { url -> channels.firstOrNull { SourceIdentity.sameChannel(it.url, url) } }
            FolderKind.Group -> channels.filter { it.group == s.group }
        }
    }

    fun groupTitle(name: String): String = prefs.groupAliases()[name]?.takeIf { it.isNotBlank() } ?: name

    fun channelTitle(ch: Channel): String = prefs.channelAliases()[ch.url]?.takeIf { it.isNotBlank() } ?: ch.name

    fun isFav(url: String): Boolean {
        favsVersion
        return prefs.isFav(url)
    }

    fun toggleFav(url: String) {
        prefs.setFav(url, !prefs.isFav(url))
        favsVersion++
    }

    fun isMarked(url: String): Boolean {
        favsVersion
        return prefs.isMarked(url)
    }

    fun toggleMark(url: String) {
        prefs.setMarked(url, !prefs.isMarked(url))
        favsVersion++
    }

    fun renameChannel(url: String, name: String) {}
    fun renameGroup(group: String, name: String) {}
    fun unhideGroup(name: String) {}
    fun setFavFolderUi(ui: FavFolderUi) { favFolderUi = ui }
    fun deleteFavFolder(id: String) {}
    fun isInFavFolder(url: String, id: String): Boolean = false
    fun setInFavFolder(url: String, id: String, inFolder: Boolean) {}
    fun moveChannelToFavFolder(url: String, toId: String, fromId: String?) {}
    fun currentFavFolderIdOrNull(): String? = null
    fun removeChannelFromCurrentFavFolder(url: String) {}
    fun startReorderGroup(group: String) {}
    fun startReorderChannel(ch: Channel) {}
    fun startReorderFavFolder(id: String) {}
    fun reorderNudge(delta: Int) {}
    fun reorderCommit() {}

    // ───────── TV-навигация ─────────
    var tvBrowsePane by mutableIntStateOf(0)
    var tvRequestChannelFocus by mutableIntStateOf(0)
    var tvRequestFolderFocus by mutableIntStateOf(0)
    var tvFocusOnChannels by mutableStateOf(false)

    fun tvConsumeChannelOk(): Boolean = false

    // ───────── родительский контроль ─────────
    var parentalOn by mutableStateOf(prefs.parentalOn)
        private set
    var parentalUsePin by mutableStateOf(prefs.getParentalUsePin())
        private set
    var parentalHideCounts by mutableStateOf(prefs.parentalHideCounts)
        private set
    var playbackLocked by mutableStateOf(false)

    internal fun setParentalUi(ui: ParentalUi) { parentalUi = ui }
    fun dismissParentalUi() { parentalUi = ParentalUi.Hidden }
    fun unlockWithPin(pin: String, askEvery: Boolean?): String? = null
    fun isGroupBlocked(group: String): Boolean = false
    fun isChannelBlocked(url: String): Boolean = false
    fun requestToggleGroupBlock(group: String) {}
    fun toggleGroupBlock(group: String) {}
    fun requestBlockChannel(url: String) {}
    fun requestUnlockPlay() {}
    fun startBlockPick() {}

    // ───────── воспроизведение ─────────
    var playingIndex by mutableIntStateOf(-1)
    var playing by mutableStateOf<Channel?>(null)
        private set
    var playGen by mutableIntStateOf(0)
        private set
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
    private var playList: List<Channel> = emptyList()
    private var sleepJob: Job? = null

    fun playChannel(ch: Channel, archiveStartSec: Long? = null) {
        playList = visible(null, false).ifEmpty { channels }
        val idx = playList.indexOfFirst { it.url == ch.url }
        if (idx < 0) playList = listOf(ch) + playList
        play(playList.indexOfFirst { it.url == ch.url }, archiveStartSec)
    }

    fun play(index: Int, archiveStartSec: Long?) {
        val ch = playList.getOrNull(index) ?: return
        playGen++
        FastZapTrace.onClick(ch.name, playGen)
        archiveTs = archiveStartSec
        playing = ch
        playingIndex = index
        prefs.setLastUrl(ch.url)
        prefs.pushRecent(ch.url)
        PlaybackLog.event("PLAY", "channel=${ch.name.take(40)} generation=$playGen archive=${archiveStartSec != null}")
    }

    fun playLive(ch: Channel) { playChannel(ch) }
    fun tuneChannel(ch: Channel) { playChannel(ch) }

    /** Передача из архива с её начала. */
    fun playProgramme(ch: Channel, p: Programme) = playChannel(ch, p.startMs / 1000L)

    /** Соседний канал списка; если есть помеченные каналы, листаются только они. */
    fun zap(step: Int) {
        if (playList.isEmpty() || playingIndex < 0) return
        val marks = prefs.marked()
        var i = playingIndex
        for (n in playList.indices) {
            i = Math.floorMod(i + step, playList.size)
            if (marks.isEmpty() || playList[i].url in marks) return play(i, null)
        }
    }

    fun zapFromDpad(up: Boolean) { zap(if (up == prefs.getZapUpNext()) 1 else -1) }

    fun closePlayer() {
        sleepJob?.cancel()
        playingIndex = -1
        playing = null
        archiveTs = null
    }

    fun markPlayerReady() {
        PlaybackLog.event("PLAYER_READY", "channel=${playing?.name.orEmpty().take(40)} generation=$playGen")
    }
    fun setPipMode(on: Boolean) { pipMode = on }
    fun cycleAspect() {
        prefs.setAspect((aspect + 1) % 3)
        aspect = prefs.getAspect()
    }
    /** Таймер сна: через min минут плеер закрывается; 0 — выключить. */
    fun setSleepMinutes(min: Int) {
        prefs.setSleepPickMin(min)
        sleepJob?.cancel()
        if (min > 0) sleepJob = viewModelScope.launch {
            delay(min * 60_000L)
            closePlayer()
        }
    }

    fun cycleDiagnosticsMode() {
        val modes = listOf("off", "1", "5", "10", "always")
        prefs.setDiagnosticsMode(modes[(modes.indexOf(diagnosticsMode) + 1) % modes.size])
        diagnosticsMode = prefs.getDiagnosticsMode()
    }

    /** Идёт или уже прошла и ещё лежит в архиве канала. */
    fun canWatchFromStart(ch: Channel, p: Programme, nowMs: Long = epgLookMs()): Boolean =
        ch.catchupDays > 0 && p.startMs <= nowMs && p.startMs >= nowMs - ch.catchupDays * 86_400_000L

    fun commitArchiveSeek(utcSec: Long): Boolean {
        if (playingIndex < 0) return false
        play(playingIndex, utcSec)
        return true
    }

    fun commitArchiveLive(): Boolean {
        if (playingIndex < 0) return false
        play(playingIndex, null)
        return true
    }

    fun resumeArchiveAt(utcSec: Long): Boolean = commitArchiveSeek(utcSec)

    // ───────── сервер потока и устройства ─────────
    var streamEdge by mutableStateOf<String?>(null)
    var streamEdgeAuto by mutableStateOf(false)
    var edgeBusy by mutableStateOf(false)
    var deviceOverLimit by mutableStateOf(false)

    /** Поток встал: следующий сервер из streamEdges плейлиста, затем тот же канал с нового адреса. */
    fun rotateStreamEdgeForStallRecovery() {
        val edges = playlistInfo?.streamEdges.orEmpty()
        if (edgeBusy || edges.size < 2) return
        val next = edges[(edges.indexOfFirst { it.id == streamEdge } + 1) % edges.size]
        val was = playing ?: return
        edgeBusy = true
        viewModelScope.launch {
            val res = runCatching { PlaylistApi.setStreamEdge(token, next.id) }.getOrNull()
            if (res?.ok == true) {
                streamEdge = res.edge
                refreshPlaylist(silent = true)
                playlistJob?.join()
                if (playing == was) channels.firstOrNull { it.tvgId == was.tvgId && it.name == was.name }?.let(::playChannel)
            }
            edgeBusy = false
        }
    }
    fun openDevices() {}

    // ───────── EPG ─────────
    var epg by mutableStateOf<EpgIndex?>(null)
    var epgFull by mutableStateOf(prefs.getEpgFull())
        private set
    var loadEpgEnabled by mutableStateOf(prefs.getLoadEpg())
        private set
    var epgLoading by mutableStateOf(false)
    var epgProgress by mutableFloatStateOf(-1f)
    var epgStage by mutableStateOf("")
    var epgError by mutableStateOf<String?>(null)
    var epgUpdated by mutableLongStateOf(0L)
    var epgDownloadedAt by mutableLongStateOf(0L)
    var epgJob: Job? = null
    var guideChannel by mutableStateOf<Channel?>(null)
    var guideDay by mutableStateOf<List<Programme>>(emptyList())
    var guideDayFor by mutableStateOf<String?>(null)
    var guideDayLoading by mutableStateOf(false)

    /** «Сейчас» для EPG с учётом сдвига часов из настроек. */
    fun epgLookMs(): Long = System.currentTimeMillis() - prefs.getEpgOffsetHours() * 3_600_000L
    fun epgShowMs(ms: Long): Long = ms + prefs.getEpgOffsetHours() * 3_600_000L
    fun epgPlaceholder(ch: Channel): String = tr("no_programme")
    fun openGuide(ch: Channel) {}
    fun guideBack() {}
    fun loadGuideDay(ch: Channel, weak: Boolean) {}
    fun primeGuideDay(ch: Channel) {}
    fun loadGuideDayAfterFirstFrame(ch: Channel) {}
    fun isIncompleteGuideDay(list: List<Programme>): Boolean = list.size <= 2
    fun prefetchEpgIcons(urls: List<String>) {}
    fun prefetchMissingProgrammes(index: EpgIndex) {}
    fun reloadEpgJson(silent: Boolean) {}
    fun refreshNowFromDisk() {}
    fun applyXmltv(out: EpgXmltvStore.Outcome.Updated) {}
    fun onXmltvProgress(p: EpgXmltvStore.Progress) {}

    // ───────── обновление приложения ─────────
    var updateEpoch = 0
    var installEpoch = 0
    var updateBusy by mutableStateOf(false)
    var updateMsg by mutableStateOf<String?>(null)
    var updateOffer by mutableStateOf<VersionInfo?>(null)
    var versionInfo by mutableStateOf<VersionInfo?>(null)
    var updateProgress by mutableFloatStateOf(-1f)
    var updateSheet by mutableStateOf(false)
    var dismissedUpdateCode = prefs.dismissedUpdateCode
    var pendingApk by mutableStateOf<File?>(null)
    var downloadJobActive = false
    var installing by mutableStateOf(false)
    var installJobActive = false
    var installUiShown = false
    var allowAutoUpdatePrompt = false
    val showUpdatePrompt: Boolean get() = updateSheet

    fun openUpdatePrompt() { updateSheet = true }
    fun acceptUpdate() {}
    fun clearPendingApk() { pendingApk = null }
    fun pendingReady(code: Int): Boolean = false
    fun updateApkFile(): File = File(application.cacheDir, "update.apk")
    fun updateTmpFile(): File = File(application.cacheDir, "update.apk.part")
    fun isValidUpdateApk(apk: File, code: Int, size: Long): Boolean = false
    fun apkVersionCode(apk: File): Int = 0
    fun partialDownloadProgress(): Float = -1f
    fun friendlyUpdateError(e: Exception): String = e.message.orEmpty()
    fun installViaSession(ctx: Application, f: File): Boolean = false
    fun installViaView(ctx: Application, f: File) {}
    fun isCorruptApkError(msg: String?): Boolean = false
    fun scheduleFreshUpdateDownload() {}
    fun onInstallSessionFinished(success: Boolean, message: String?) {}
    fun noteInstallUiShown() { installUiShown = true }
    fun fallbackInstallView(msg: String? = null) {}
    /** Запуск системного экрана от активити на экране, а без неё — новой задачей. */
    fun startHostActivity(i: Intent) {
        val host = (application as? RenleNiaApp)?.currentHost()
        if (host != null) host.startActivity(i) else application.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // ───────── резервная копия ─────────
    fun backupDirs(): List<File> = emptyList()
    fun readLatestBackupFromMediaStore(): ByteArray? = null
    fun saveBackupToMediaStoreDownloads(data: ByteArray, name: String): String? = null
    fun mediaScan(path: String) {}

    // После всех свойств: applyPlaylist пишет в состояние, объявленное выше.
    init {
        // Кэш плейлиста показывается сразу, затем он обновляется с сервера: без кэша — сразу,
        // с кэшем — тихо и только когда подошёл срок по настройке.
        loadCachedPlaylist(app)?.let { applyPlaylist(it, false) }
        if (token.isNotBlank()) {
            if (channels.isEmpty()) {
                resumeLastOnNextPlaylist = true
                refreshPlaylist()
            } else {
                maybeResumeLastChannel()
                if (playlistRefreshDue(prefs.getRefreshMode(), prefs.getLastPlaylistSync(), System.currentTimeMillis())) {
                    refreshPlaylist(silent = true)
                }
            }
        }
    }

    companion object {
        /** Подошёл ли срок обновить плейлист при режиме mode и прошлой загрузке в lastSyncMs. */
        fun playlistRefreshDue(mode: String, lastSyncMs: Long, nowMs: Long): Boolean {
            val age = nowMs - lastSyncMs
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
