/*
 * Keeps the player's settings and user lists in one private SharedPreferences file. Each getter
 * reads its key with a default and often clamps or whitelists the value, and each setter writes
 * through an asynchronous apply. Lists and maps are stored as string sets, newline-joined text or
 * JSON from the shared Json instance, and every JSON reader falls back to an empty result on blank
 * or unreadable text. Several getters run one-time migrations guarded by flag keys, so a first
 * read may also write. exportBackup and importBackup turn all stored keys into a JSON snapshot and
 * back, passing the bytes through BackupCrypto.
 */
package space.renlenia.player.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString

/** Ключ кэша EPG-иконок (Base64) в файле бекапа. */
private const val KEY_EPG_CACHE_BACKUP = "epg_cache_b64"

/** Метка приложения в файле бекапа. */
private const val PHONE_BACKUP_APP_ID = "renlenia"

/**
 * Every instance opens the same named file, so separate instances see the same values. Only the
 * application context is kept, so holding an instance does not hold the passed context.
 */
class Prefs(context: Context) {
    private val appContext = context.applicationContext
    private val sp: SharedPreferences =
        appContext.getSharedPreferences("renlenia", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode. encodeDefaults writes
     * fields even when they equal their defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Reads through safeString, so a non-string value under the key is rewritten as a string
     * instead of throwing.
     */
    var token: String get() = safeString("token", "")
        set(value) = sp.edit().putString("token", value).apply()

    var lastStatsPing: Long get() = sp.getLong("lastStatsPing", 0L)
        set(v) = sp.edit().putLong("lastStatsPing", v).apply()

    /**
     * The "ru" fallback covers both a missing key and a null result.
     */
    fun getLang(): String = sp.getString("lang", "ru") ?: "ru"
    fun setLang(value: String) = sp.edit().putString("lang", value).apply()

    fun getGridView(): Boolean = sp.getBoolean("gridView", false)
    fun setGridView(value: Boolean) = sp.edit().putBoolean("gridView", value).apply()

    /** Вид списка каналов: list, poster, grid, tile. Миграция с gridView. */
    fun getChannelViewMode(): String {
        // On the first read without the new key, the mode comes from the legacy gridView flag
        // (true gives tile, false gives list) and is stored, so this branch runs once.
        if (!sp.contains("channelViewMode")) {
            val v = if (sp.getBoolean("gridView", false)) "tile" else "list"
            sp.edit().putString("channelViewMode", v).apply(); return v
        }
        val v = sp.getString("channelViewMode", "list")
        // Any stored value outside poster, grid and tile reads as list, including list itself.
        return if (v in setOf("poster", "grid", "tile")) (sp.getString("channelViewMode", "list") ?: "list") else "list"
    }
    fun setChannelViewMode(value: String) {
        val v = if (value in setOf("poster", "grid", "tile")) value else "list"
        // gridView is kept in step (true for every mode but list), so readers of the old flag see
        // a matching value.
        sp.edit().putString("channelViewMode", v).putBoolean("gridView", v != "list").apply()
    }

    /**
     * Clamped on both read and write, so a stored 7 reads as 3 and a negative value reads as 0.
     */
    fun getSortMode(): Int = sp.getInt("sortMode", 0).coerceIn(0, 3)
    fun setSortMode(value: Int) = sp.edit().putInt("sortMode", value.coerceIn(0, 3)).apply()

    /**
     * A non-blank themeMode is returned as stored. Otherwise the legacy darkTheme flag, which
     * defaults to true, maps to dark or light.
     */
    fun getThemeMode(): String {
        val saved = sp.getString("themeMode", null)
        if (!saved.isNullOrBlank()) return saved
        return if (sp.getBoolean("darkTheme", true)) "dark" else "light"
    }

    /**
     * amoled and teal also count as dark, since only light yields false.
     */
    fun getDarkTheme(): Boolean = getThemeMode() != "light"

    fun setThemeMode(value: String) {
        // Unknown names, blank ones included, fall back to dark.
        val mode = when (value) {
            "amoled", "teal", "light" -> value
            else -> "dark"
        }
        // Both keys are written in one edit so getThemeMode and darkTheme readers agree.
        sp.edit()
            .putString("themeMode", mode)
            .putBoolean("darkTheme", mode != "light")
            .apply()
    }

    /**
     * Only dark or light can come from here, so calling it replaces an amoled or teal choice.
     */
    fun setDarkTheme(value: Boolean) = setThemeMode(if (value) "dark" else "light")

    /**
     * The set comes straight from SharedPreferences and must not be modified in place. Callers
     * that change it copy it first, as setFav does.
     */
    fun favs(): Set<String> {
        return sp.getStringSet("favs", emptySet()) ?: emptySet()
    }
    fun setFav(url: String, fav: Boolean) {
        // Blank URLs are ignored.
        if (url.isBlank()) return
        val set = favs().toMutableSet()
        // An empty identity means no normalized form exists for the URL, so only exact strings are
        // compared.
        val identity = SourceIdentity.channelIdentity(url)
        if (fav) {
            if (identity.isNotEmpty()) {
                // Adding first drops every stored URL with the same identity, so a channel whose
                // URL changed keeps one entry: the new URL.
                set.removeAll { SourceIdentity.channelIdentity(it) == identity }
            }
            set.add(url)
        } else {
            if (identity.isNotEmpty()) {
                // Removal uses sameChannel when the URL has an identity, and exact string equality
                // otherwise.
                set.removeAll { SourceIdentity.sameChannel(it, url) }
            } else {
                set.remove(url)
            }
        }
        sp.edit().putStringSet("favs", set).apply()
    }
    /**
     * Checks the exact string first. Then it scans all favourites, computing channelIdentity for
     * each one.
     */
    fun isFav(url: String): Boolean {
        if (url.isBlank()) return false
        val saved = favs()
        if (saved.contains(url)) return true
        val identity = SourceIdentity.channelIdentity(url)
        if (identity.isEmpty()) return false
        return saved.any { SourceIdentity.channelIdentity(it) == identity }
    }

    // ——— Папки Избранного ———
    fun favFolders(): List<FavFolder> {
        // Blank text gives an empty list. Text that fails to decode also reads as empty until the
        // next setFavFolders overwrites it.
        val raw = sp.getString("favFolders", "") ?: ""
        if (raw.isBlank()) return emptyList()
        return try { json.decodeFromString<List<FavFolder>>(raw) } catch (_: Exception) { emptyList() }
    }
    /**
     * The whole list is re-encoded and stored on every change; there is no partial update.
     */
    fun setFavFolders(list: List<FavFolder>) { sp.edit().putString("favFolders", json.encodeToString(list)).apply() }
    /**
     * Returns the first folder with that id.
     */
    fun favFolder(id: String): FavFolder? = favFolders().firstOrNull { it.id == id }

    /** Переставляет сохранённые папки в порядке [ids]: незнакомые и повторные id пропускаются,
     *  папки, которых нет в [ids], дописываются в прежнем порядке. Пишет только при изменении. */
    fun setFavFolderOrder(ids: List<String>) {
        val cur = favFolders()
        if (cur.isEmpty()) return
        val byId = cur.associateBy { it.id }
        val ordered = LinkedHashSet<String>()
        val out = ArrayList<FavFolder>(cur.size)
        // Example: with stored A,B,C and ids [C, X, C], this loop yields C (X is unknown and the
        // second C is skipped). The next loop appends A and B, giving C,A,B.
        for (id in ids) { val f = byId[id] ?: continue; if (ordered.add(id)) out.add(f) }
        for (f in cur) if (ordered.add(f.id)) out.add(f)
        // Compared with list equals, so an unchanged order writes nothing.
        if (out != cur) setFavFolders(out)
    }

    /** Добавить/убрать канал (по URL) из конкретной папки. Совпадение — SourceIdentity.sameChannel;
     *  при добавлении убирает все совпадения и дописывает текущий URL. */
    fun setInFavFolder(url: String, folderId: String, inFolder: Boolean) {
        val folders = favFolders().toMutableList()
        val idx = folders.indexOfFirst { it.id == folderId }
        // An unknown folder id leaves everything unchanged.
        if (idx < 0) return
        val f = folders[idx]
        val urls = f.urls.toMutableList()
        // Removing matches before adding keeps one entry per channel and moves it to the end of
        // the folder.
        if (inFolder) { urls.removeAll { SourceIdentity.sameChannel(it, url) }; urls.add(url) }
        else urls.removeAll { SourceIdentity.sameChannel(it, url) }
        folders[idx] = f.copy(urls = urls)
        setFavFolders(folders)
    }
    /** Убрать канал (по URL) из всех папок. */
    fun removeUrlFromAllFolders(url: String) {
        // Rewrites the folder list even when no folder held the URL.
        setFavFolders(favFolders().map { f -> f.copy(urls = f.urls.filterNot { SourceIdentity.sameChannel(it, url) }) })
    }

    /**
     * Uses safeString, like token.
     */
    fun getLastUrl(): String = safeString("lastUrl", "")
    fun setLastUrl(value: String) = sp.edit().putString("lastUrl", value).apply()

    fun groupOrder(): List<String> {
        val raw = sp.getString("groupOrder", "") ?: ""
        if (raw.isBlank()) return emptyList()
        return try { json.decodeFromString<List<String>>(raw) } catch (_: Exception) { emptyList() }
    }
    fun setGroupOrder(list: List<String>) {
        // An empty list removes the key instead of storing an empty JSON array. groupOrder returns
        // an empty list either way.
        if (list.isEmpty()) sp.edit().remove("groupOrder").apply()
        else sp.edit().putString("groupOrder", json.encodeToString(list)).apply()
    }

    /** Сброс своего порядка групп: убирает только ключ порядка. */
    fun clearGroupOrder() { sp.edit().remove("groupOrder").apply() }

    /** Карта своих порядков каналов: ключ папки → упорядоченный список URL. */
    private fun channelOrderMap(): Map<String, List<String>> {
        // The orders of all folders share one JSON object under a single key, so each read parses
        // the whole map.
        val raw = sp.getString("channelOrderMap", "") ?: ""
        if (raw.isBlank()) return emptyMap()
        return try { json.decodeFromString<Map<String, List<String>>>(raw) } catch (_: Exception) { emptyMap() }
    }
    private fun setChannelOrderMap(value: Map<String, List<String>>) {
        // An empty map removes the key.
        if (value.isEmpty()) sp.edit().remove("channelOrderMap").apply()
        else sp.edit().putString("channelOrderMap", json.encodeToString(value)).apply()
    }
    /**
     * A blank folder key never has an order.
     */
    fun channelOrder(folderKey: String): List<String> =
        if (folderKey.isBlank()) emptyList() else (channelOrderMap()[folderKey] ?: emptyList())
    fun setChannelOrder(folderKey: String, urls: List<String>) {
        if (folderKey.isBlank()) return
        val m = channelOrderMap().toMutableMap()
        // An empty list deletes that folder's entry, as clearChannelOrder does.
        if (urls.isEmpty()) m.remove(folderKey) else m[folderKey] = urls
        setChannelOrderMap(m)
    }

    /** Сброс своего порядка каналов одной папки. */
    fun clearChannelOrder(folderKey: String) {
        if (folderKey.isBlank()) return
        val m = channelOrderMap().toMutableMap()
        // Skips the write when the folder had no saved order.
        if (m.remove(folderKey) == null) return
        setChannelOrderMap(m)
    }

    /**
     * Unlike groupOrder, an empty map is stored here as an empty JSON object instead of removing
     * the key.
     */
    fun channelAliases(): Map<String, String> {
        val raw = sp.getString("channelAliases", "") ?: ""
        if (raw.isBlank()) return emptyMap()
        return try { json.decodeFromString<Map<String, String>>(raw) } catch (_: Exception) { emptyMap() }
    }
    fun setChannelAliases(map: Map<String, String>) {
        sp.edit().putString("channelAliases", json.encodeToString(map)).apply()
    }

    fun groupAliases(): Map<String, String> {
        val raw = sp.getString("groupAliases", "") ?: ""
        if (raw.isBlank()) return emptyMap()
        return try { json.decodeFromString<Map<String, String>>(raw) } catch (_: Exception) { emptyMap() }
    }
    fun setGroupAliases(map: Map<String, String>) {
        sp.edit().putString("groupAliases", json.encodeToString(map)).apply()
    }

    fun hiddenGroups(): Set<String> = sp.getStringSet("hiddenGroups", emptySet()) ?: emptySet()
    /**
     * A copy is stored, so the caller may keep changing its own set.
     */
    fun setHiddenGroups(v: Set<String>) = sp.edit().putStringSet("hiddenGroups", v.toSet()).apply()

    // ——— «Недавние» ———
    fun recents(): List<String> {
        val raw = sp.getString("recents", "") ?: ""
        // Entries are newline-separated; blank pieces are dropped, so an empty or missing value
        // gives an empty list.
        return raw.split('\n').filter { it.isNotBlank() }
    }

    /** Ставит URL первым в «Недавние», убирая тот же канал; хранится не больше 40 записей. */
    fun pushRecent(url: String) {
        if (url.isBlank()) return
        // Example: with recents [B, A] and a url A2 that sameChannel matches with A, the result is
        // [A2, B]. take keeps at most 40 entries.
        val list = (listOf(url) + recents().filterNot { SourceIdentity.sameChannel(it, url) }).take(40)
        sp.edit().putString("recents", list.joinToString("\n")).apply()
    }

    fun clearRecents() = sp.edit().remove("recents").apply()

    /**
     * Removes flat favourites and folders but leaves recents and marks.
     */
    fun clearFavs() = sp.edit().remove("favs").remove("favFolders").apply()

    /** Переписывает сохранённые URL (избранное, папки, «Недавние») на текущие URL каналов
     *  с той же нормированной идентичностью; в папках и «Недавних» убирает повторы. */
    fun rematchChannelUrls(channels: List<Channel>) {
        if (channels.isEmpty()) return
        // Идентичность → первый URL текущего списка с этой идентичностью.
        val uniqueIdentityUrl = HashMap<String, String>(channels.size)
        for (channel in channels) {
            val id = SourceIdentity.channelIdentity(channel.url)
            if (id.isEmpty()) continue
            // putIfAbsent keeps the first channel for an identity, so later channels with the same
            // identity never win.
            uniqueIdentityUrl.putIfAbsent(id, channel.url)
        }
        // With no identities in the current list there is nothing to map.
        if (uniqueIdentityUrl.isEmpty()) return

        // URLs with no identity, or whose identity is not in the current list, are returned
        // unchanged.
        fun rematchUrl(url: String) = SourceIdentity.channelIdentity(url)
            .takeIf { it.isNotEmpty() }
            ?.let { uniqueIdentityUrl[it] }
            ?: url

        val savedFavs = favs()
        // Mapping into a set merges favourites that now resolve to the same URL. linkedSetOf keeps
        // their order.
        val rematchedFavs = savedFavs.mapTo(linkedSetOf(), ::rematchUrl)
        // Writes only when at least one favourite changed.
        if (rematchedFavs != savedFavs) sp.edit().putStringSet("favs", rematchedFavs).apply()

        val folders = favFolders()
        if (folders.isNotEmpty()) {
            val rematchedFolders = folders.map { folder ->
                val seen = HashSet<String>()
                // Repeats are detected by identity, or by the URL itself when it has none.
                // seen.add returns false for a repeat, so later copies are dropped and the first
                // one is kept.
                val rematchedUrls = folder.urls
                    .map(::rematchUrl)
                    .filter { url ->
                        val id = SourceIdentity.channelIdentity(url).ifEmpty { url }
                        seen.add(id)
                    }
                // An unchanged folder keeps its object, so the check below can skip the write.
                if (rematchedUrls == folder.urls) folder else folder.copy(urls = rematchedUrls)
            }
            if (rematchedFolders != folders) setFavFolders(rematchedFolders)
        }

        val savedRecents = recents()
        if (savedRecents.isNotEmpty()) {
            // Same dedup as in folders. The first occurrence stays, so a channel keeps its most
            // recent position.
            val seen = HashSet<String>()
            val rematchedRecents = savedRecents
                .map(::rematchUrl)
                .filter { url ->
                    val id = SourceIdentity.channelIdentity(url).ifEmpty { url }
                    seen.add(id)
                }
            if (rematchedRecents != savedRecents) {
                sp.edit().putString("recents", rematchedRecents.joinToString("\n")).apply()
            }
        }
    }

    /**
     * Some keys carry suffixes the getter names do not. Renaming a key resets its value to the
     * default.
     */
    fun getSwipeCats(): Boolean = sp.getBoolean("swipeCats32", true)
    fun setSwipeCats(value: Boolean) = sp.edit().putBoolean("swipeCats32", value).apply()
    fun getZapUpNext(): Boolean = sp.getBoolean("zapUpNext", true)
    fun setZapUpNext(value: Boolean) = sp.edit().putBoolean("zapUpNext", value).apply()
    fun getAutoplayLast(): Boolean = sp.getBoolean("autoplayLast22", false)
    fun setAutoplayLast(value: Boolean) = sp.edit().putBoolean("autoplayLast22", value).apply()
    /**
     * "all" is the default folder key.
     */
    fun getLastFolder(): String = safeString("lastFolder", "all")
    fun setLastFolder(value: String) = sp.edit().putString("lastFolder", value).apply()
    /** Читает строку; если под ключом лежит значение другого типа, переписывает его строкой. */
    private fun safeString(key: String, default: String): String = try {
        // getString throws ClassCastException when the key holds a value of another type.
        sp.getString(key, default) ?: default
    } catch (_: ClassCastException) {
        // Example: an Int 5 under the key becomes the string "5" and is stored back, so later
        // reads take the normal path.
        val recovered = sp.all[key]?.toString() ?: default
        sp.edit().putString(key, recovered).apply()
        recovered
    }
    fun getCardFolders(): Boolean = sp.getBoolean("cardFolders", false)
    fun setCardFolders(value: Boolean) = sp.edit().putBoolean("cardFolders", value).apply()
    fun getLoadEpg(): Boolean = sp.getBoolean("loadEpg", true)
    fun setLoadEpg(value: Boolean) = sp.edit().putBoolean("loadEpg", value).apply()

    fun getRefreshMode(): String {
        // The migration runs before every read. After its flag is set, it costs one boolean
        // lookup.
        migrateRefreshDefault()
        return sp.getString("refreshMode", defaultRefreshMode()) ?: defaultRefreshMode()
    }
    fun setRefreshMode(value: String) = sp.edit().putString("refreshMode", value).apply()

    private fun defaultRefreshMode(): String = "daily"

    /** Одноразово: пустой или "open" режим обновления становится "daily". */
    private fun migrateRefreshDefault() {
        // The refreshDailyDefault flag makes the migration run once.
        if (sp.getBoolean("refreshDailyDefault", false)) return
        val saved = sp.getString("refreshMode", null)
        // Any non-blank value other than open is kept as is; only the flag is written.
        if (saved != null && saved.isNotBlank() && saved != "open") {
            sp.edit().putBoolean("refreshDailyDefault", true).apply()
        } else {
            // A missing, blank or open value becomes daily, in the same edit that sets the flag.
            sp.edit().putString("refreshMode", "daily").putBoolean("refreshDailyDefault", true).apply()
        }
    }

    /**
     * The value is returned as stored, without a whitelist.
     */
    fun getEpgRefreshMode(): String = sp.getString("epgRefreshMode", "auto") ?: "auto"
    fun setEpgRefreshMode(value: String) = sp.edit().putString("epgRefreshMode", value).apply()

    fun getLastPlaylistSync(): Long = sp.getLong("lastPlaylistSync", 0L)
    fun setLastPlaylistSync(millis: Long) = sp.edit().putLong("lastPlaylistSync", millis).apply()
    var lastEpgSync: Long get() = sp.getLong("lastEpgSync", 0L)
        set(millis) = sp.edit().putLong("lastEpgSync", millis).apply()

    // Выбранный край стриминга.
    fun getStreamEdge(): String = sp.getString("streamEdge", "ru") ?: "ru"
    /**
     * Stored unchecked; getStreamEdge falls back to "ru" only when the key is missing.
     */
    fun setStreamEdge(value: String) = sp.edit().putString("streamEdge", value).apply()

    /** Автоматический выбор края стриминга. */
    fun getStreamEdgeAuto(): Boolean = sp.getBoolean("streamEdgeAuto", false)
    fun setStreamEdgeAuto(value: Boolean) = sp.edit().putBoolean("streamEdgeAuto", value).apply()

    fun getWebCats(): Boolean = sp.getBoolean("webCats", true)
    fun setWebCats(value: Boolean) = sp.edit().putBoolean("webCats", value).apply()

    fun getRestoreLastCategory(): Boolean = sp.getBoolean("restoreLastCategory", false)
    fun setRestoreLastCategory(value: Boolean) = sp.edit().putBoolean("restoreLastCategory", value).apply()

    /**
     * Also removed by logout.
     */
    var wizardRefreshSet: Boolean get() = sp.getBoolean("wizardRefreshSet", false)
        set(value) = sp.edit().putBoolean("wizardRefreshSet", value).apply()

    // Несколько аудиодорожек в одном HLS: по умолчанию включено.
    fun getMultiAudioMuxedHls(): Boolean = sp.getBoolean("multi_audio_muxed_hls", true)
    fun setMultiAudioMuxedHls(value: Boolean) = sp.edit().putBoolean("multi_audio_muxed_hls", value).apply()

    // Режим декодера видео, 0..2; старые сохранённые значения мигрируются по флагам V2/V3.
    val decoderMode: Int get() {
        // Step V2: the old value is clamped to 0..1, then 1 becomes 2 and 0 stays 0. It must run
        // before V3, which reads what this step wrote.
        if (!sp.getBoolean("decoderModeV2", false)) {
            val old = sp.getInt("decoderMode", 0).coerceIn(0, 1)
            val new = if (old == 1) 2 else 0
            sp.edit().putInt("decoderMode", new).putBoolean("decoderModeV2", true).apply()
        }
        if (!sp.getBoolean("decoderModeV3", false)) {
            // Example: an old stored 1 becomes 2 in V2, then 0 here unless decoderModeManual is
            // true.
            val current = sp.getInt("decoderMode", 0)
            val manual = sp.getBoolean("decoderModeManual", false)
            if (current == 2 && !manual) {
                // A legacy value of 2 without a manual choice becomes AUTO.
                sp.edit().putInt("decoderMode", 0).putBoolean("decoderModeV3", true).apply()
                // The change is logged only when a value is actually rewritten.
                PlaybackLog.event("DECODER_POLICY", "requested=SW selected=AUTO reason=legacy_sw_migrated_to_auto")
            } else {
                // Any other value is kept; only the V3 flag is set.
                sp.edit().putBoolean("decoderModeV3", true).apply()
            }
        }
        // The final clamp keeps the result in 0..2 whatever a later write stored.
        return sp.getInt("decoderMode", 0).coerceIn(0, 2)
    }
    /**
     * Does not touch decoderModeManual; callers set that through setDecoderModeManual.
     */
    fun setDecoderMode(value: Int) = sp.edit().putInt("decoderMode", value.coerceIn(0, 2)).apply()
    /** Whether the decoder mode was chosen manually. */
    fun getDecoderModeManual(): Boolean = sp.getBoolean("decoderModeManual", false)
    fun setDecoderModeManual(value: Boolean) = sp.edit().putBoolean("decoderModeManual", value).apply()

    // Диагностика под видео: off / always / 1 / 5 / 10.
    fun getDiagnosticsMode(): String {
        // Without the new key, the mode is derived from the legacy showDiagnostics flag. It is not
        // stored here, so the derivation repeats until setDiagnosticsMode is called.
        if (!sp.contains("diagnosticsMode")) {
            val v = if (sp.getBoolean("showDiagnostics", false)) "always" else "off"
            return v
        }
        // Anything outside always, 1, 5 and 10 reads as off.
        return sp.getString("diagnosticsMode", "off")?.takeIf { it in setOf("always", "1", "5", "10") } ?: "off"
    }
    fun setDiagnosticsMode(value: String) {
        val v = if (value in setOf("always", "1", "5", "10")) value else "off"
        // showDiagnostics is kept in step, true for every mode but off.
        sp.edit().putString("diagnosticsMode", v).putBoolean("showDiagnostics", v != "off").apply()
    }

    // Движок проигрывателя. Старые сохранённые значения мигрируются по флагам V3/V4;
    // значение 2 всегда читается и пишется как 0.
    fun getPlayerEngine(): Int {
        // Step V3 maps old values 0 to 2, 1 to 1 and 2 to 3 after clamping to 0..2.
        if (!sp.getBoolean("playerEngineV3", false)) {
            val old = sp.getInt("playerEngine", 0).coerceIn(0, 2)
            val new = when (old) { 0 -> 2; 1 -> 1; 2 -> 3; else -> 0 }
            sp.edit().putInt("playerEngine", new).putBoolean("playerEngineV3", true).apply()
        }

        // Одноразовая миграция: сохранённое 2 становится 0.
        if (!sp.getBoolean("playerEngineV4", false)) {
            val old = sp.getInt("playerEngine", 0)
            // Example: an old 0 becomes 2 in V3 and then 0 here. An old 2 becomes 3 in V3 and
            // stays 3.
            val migrated = if (old == 2) 0 else old.coerceIn(0, 3)
            sp.edit().putInt("playerEngine", migrated).putBoolean("playerEngineV4", true).apply()
        }
        // A 2 stored later is still read as 0, and anything else is clamped to 0..3.
        return sp.getInt("playerEngine", 0).let { if (it == 2) 0 else it.coerceIn(0, 3) }
    }
    /**
     * Writes follow the same rule, so 2 is never stored by this setter.
     */
    fun setPlayerEngine(value: Int) { sp.edit().putInt("playerEngine", if (value == 2) 0 else value.coerceIn(0, 3)).apply() }

    /**
     * Example: a stored 9 reads as 3.
     */
    fun getLiveOffsetProfile(): Int = sp.getInt("liveOffsetProfile", 0).coerceIn(0, 3)
    fun setLiveOffsetProfile(value: Int) = sp.edit().putInt("liveOffsetProfile", value.coerceIn(0, 3)).apply()

    /**
     * Negative values read and write as 0. There is no upper bound.
     */
    fun getSleepPickMin(): Int = sp.getInt("sleepPickMin", 0).let { if (it < 0) 0 else it }
    fun setSleepPickMin(value: Int) { sp.edit().putInt("sleepPickMin", if (value < 0) 0 else value).apply() }

    // Случайный идентификатор для статистики, создаётся при первом обращении.
    val statsId: String get() {
        // Created on the first read. apply updates the in-memory map at once, so an immediate
        // second read returns the same id.
        var id = sp.getString("statsId", "") ?: ""
        if (id.isBlank()) {
            id = UUID.randomUUID().toString()
            sp.edit().putString("statsId", id).apply()
        }
        return id
    }

    var sendStats: Boolean get() = sp.getBoolean("sendStats", true)
        set(value) = sp.edit().putBoolean("sendStats", value).apply()

    var lastEpgRemoteBytes: Long get() = sp.getLong("lastEpgRemoteBytes", 0L)
        set(value) = sp.edit().putLong("lastEpgRemoteBytes", value.coerceAtLeast(0L)).apply()

    var lastEpgServerUpdated: Long get() = sp.getLong("lastEpgServerUpdated", 0L)
        set(value) = sp.edit().putLong("lastEpgServerUpdated", value.coerceAtLeast(0L)).apply()

    // Каналы с двумя аудиодорожками: ключи — DualAudioMemory.norm от названия канала.
    fun dualAudioChannelKeys(): Set<String> =
        buildSet {
            // Stored rows are raw trimmed names. The read normalizes each one and drops empty
            // keys, and rows with equal keys collapse in the set.
            for (row in (sp.getStringSet("dualAudioChannels", emptySet()) ?: emptySet()))
                DualAudioMemory.norm(row).takeIf { it.isNotEmpty() }?.let(::add)
        }
    fun addDualAudioChannel(channel: String) {
        val trimmed = channel.trim()
        if (trimmed.isEmpty()) return
        val normalized = DualAudioMemory.norm(trimmed)
        // A copy, since the set from SharedPreferences must not be modified.
        val current = (sp.getStringSet("dualAudioChannels", emptySet()) ?: emptySet()).toMutableSet()
        // Канал уже есть, если совпадает нормированный ключ.
        if (current.any { DualAudioMemory.norm(it) == normalized }) return
        // The trimmed name is stored, not its normalized key.
        current += trimmed
        // Не больше 80 записей: удаляются прежние записи, новая остаётся.
        while (current.size > 80) {
            // Drops entries other than the new name, in the set's iteration order. break covers
            // the case where only the new name is left.
            val oldest = current.firstOrNull { it != trimmed } ?: break
            current.remove(oldest)
        }
        sp.edit().putStringSet("dualAudioChannels", current).apply()
    }


    // ——— Отметки на каналах ———
    fun marked(): Set<String> = sp.getStringSet("marked", emptySet()) ?: emptySet()
    fun setMarked(url: String, value: Boolean) {
        val set = marked().toMutableSet()
        // Marks use exact URL matching, without the channel identity used by favourites.
        if (value) set.add(url) else set.remove(url)
        sp.edit().putStringSet("marked", set).apply()
    }
    fun isMarked(url: String): Boolean = marked().contains(url)
    fun clearMarked() = sp.edit().remove("marked").apply()

    // Заблокированные группы и каналы.
    fun blockedGroups(): Set<String> = sp.getStringSet("blockedGroups", emptySet()) ?: emptySet()
    /**
     * Copies so later changes to the caller's set do not affect the edit.
     */
    fun setBlockedGroups(v: Set<String>) = sp.edit().putStringSet("blockedGroups", v.toSet()).apply()

    fun blockedChannels(): Set<String> = sp.getStringSet("blockedChannels", emptySet()) ?: emptySet()
    fun setBlockedChannels(v: Set<String>) = sp.edit().putStringSet("blockedChannels", v.toSet()).apply()

    /**
     * Pairs with getEpgFull below, which reads the same key with default true.
     */
    fun setEpgFull(v: Boolean) = sp.edit().putBoolean("epgFull23", v).apply()

    /** Предпочитаемый язык аудио; пусто — берётся из языка приложения (первые две буквы), иначе "ru". */
    fun getPreferredAudioLanguage(): String = sp.getString("preferredAudioLanguage", "") ?: ""
    /**
     * Trimmed and lowercased on write, so the getter returns a normalized code.
     */
    fun setPreferredAudioLanguage(value: String) = sp.edit().putString("preferredAudioLanguage", value.trim().lowercase()).apply()
    fun effectivePreferredAudioLanguage(): String {
        val explicit = getPreferredAudioLanguage().trim()
        if (explicit.isNotEmpty()) return explicit
        // Example: lang "en" gives "en". A blank lang gives "ru".
        return getLang().trim().take(2).lowercase().ifBlank { "ru" }
    }

    // Коды обновлений приложения.
    fun getSkippedUpdateCode(): Int = sp.getInt("skippedUpdateCode", 0)
    fun setSkippedUpdateCode(v: Int) = sp.edit().putInt("skippedUpdateCode", v).apply()
    var dismissedUpdateCode: Int get() = sp.getInt("dismissedUpdateCode", 0)
        set(v) = sp.edit().putInt("dismissedUpdateCode", v).apply()
    var pendingUpdateCode: Int get() = sp.getInt("pendingUpdateCode", 0)
        set(v) = sp.edit().putInt("pendingUpdateCode", v).apply()
    var pendingUpdateBytes: Long get() = sp.getLong("pendingUpdateBytes", 0L)
        set(v) = sp.edit().putLong("pendingUpdateBytes", v).apply()

    // Авто-скрытие панели плеера, сек.
    fun getOsdHideSec(): Int = sp.getInt("osdHideSec", 5).coerceIn(1, 10)
    /**
     * Example: 0 is stored as 1 and 15 as 10.
     */
    fun setOsdHideSec(v: Int) = sp.edit().putInt("osdHideSec", v.coerceIn(1, 10)).apply()

    /** Шаг перемотки, сек; допустимы только перечисленные значения, иначе 30. */
    fun getSeekStepSec(): Int {
        // Example: a stored 15 reads as 30.
        val v = sp.getInt("seekStepSec", 30)
        return if (v == 5 || v == 10 || v == 20 || v == 30 || v == 40 || v == 50 || v == 60 || v == 120) v else 30
    }
    fun setSeekStepSec(v: Int) {
        // The same whitelist applies on write, so the getter only falls back for values written
        // elsewhere.
        val allowed = if (v == 5 || v == 10 || v == 20 || v == 30 || v == 40 || v == 50 || v == 60 || v == 120) v else 30
        sp.edit().putInt("seekStepSec", allowed).apply()
    }

    fun getShowChannelNo(): Boolean = sp.getBoolean("showChannelNo", true)
    fun setShowChannelNo(v: Boolean) = sp.edit().putBoolean("showChannelNo", v).apply()

    fun getShowPlayerClock(): Boolean = sp.getBoolean("showPlayerClock", true)
    fun setShowPlayerClock(v: Boolean) = sp.edit().putBoolean("showPlayerClock", v).apply()

    fun getShowZapQuality(): Boolean = sp.getBoolean("showZapQuality", true)
    fun setShowZapQuality(v: Boolean) = sp.edit().putBoolean("showZapQuality", v).apply()

    /** Позиция часов в плеере: "off"/"top_start"/"top_end"/"bottom_start"/"bottom_end".
     *  Миграция с showPlayerClock. */
    fun getPlayerClockPos(): String {
        if (!sp.contains("playerClockPos")) {
            // On the first read, the legacy showPlayerClock flag (default true) maps to top_end or
            // off and is stored.
            val v = if (sp.getBoolean("showPlayerClock", true)) "top_end" else "off"
            sp.edit().putString("playerClockPos", v).apply(); return v
        }
        // Unknown stored values read as top_end.
        return when (sp.getString("playerClockPos", "top_end")) {
            "off", "top_start", "top_end", "bottom_start", "bottom_end" -> sp.getString("playerClockPos", "top_end") ?: "top_end"
            else -> "top_end"
        }
    }
    fun setPlayerClockPos(value: String) {
        val ok = when (value) { "off", "top_start", "top_end", "bottom_start", "bottom_end" -> value ; else -> "top_end" }
        // showPlayerClock is kept in step, true for every position but off.
        sp.edit().putString("playerClockPos", ok).putBoolean("showPlayerClock", ok != "off").apply()
    }

    fun getCompactRows(): Boolean = sp.getBoolean("compactRows", false)
    fun setCompactRows(v: Boolean) = sp.edit().putBoolean("compactRows", v).apply()

    /**
     * Default true, read from the key setEpgFull writes.
     */
    fun getEpgFull(): Boolean = sp.getBoolean("epgFull23", true)

    /**
     * Example: 5 reads as 10 and 120 reads as 90.
     */
    fun getBufferSec(): Int = sp.getInt("bufferSec", 30).coerceIn(10, 90)
    fun setBufferSec(v: Int) = sp.edit().putInt("bufferSec", v.coerceIn(10, 90)).apply()

    /**
     * Clamped to 0..12 on read and write.
     */
    fun getEpgOffsetHours(): Int = sp.getInt("epgOffsetHours", 0).coerceIn(0, 12)
    fun setEpgOffsetHours(v: Int) = sp.edit().putInt("epgOffsetHours", v.coerceIn(0, 12)).apply()

    /**
     * Clamped to 0..2 on read and write.
     */
    fun getAspect(): Int = sp.getInt("aspect", 0).coerceIn(0, 2)
    fun setAspect(v: Int) = sp.edit().putInt("aspect", v.coerceIn(0, 2)).apply()

    fun getAutoPip(): Boolean = sp.getBoolean("autoPip", false)
    fun setAutoPip(v: Boolean) = sp.edit().putBoolean("autoPip", v).apply()

    fun getUseExternalPlayer(): Boolean = sp.getBoolean("useExternalPlayer", false)
    fun setUseExternalPlayer(v: Boolean) = sp.edit().putBoolean("useExternalPlayer", v).apply()

    // Родительский контроль. PIN хранится как SHA-256 (см. pinHash).
    fun getParentalUsePin(): Boolean = sp.getBoolean("parentalUsePin", true)
    fun setParentalUsePin(v: Boolean) = sp.edit().putBoolean("parentalUsePin", v).apply()
    var parentalOn: Boolean
        get() = sp.getBoolean("parentalOn", false)
        set(v) = sp.edit().putBoolean("parentalOn", v).apply()
    /**
     * Holds whatever string callers set; it is empty when unset.
     */
    var parentalHash: String
        get() = sp.getString("parentalHash", "") ?: ""
        set(v) = sp.edit().putString("parentalHash", v).apply()
    var parentalHideGroups: Boolean
        get() = sp.getBoolean("parentalHideGroups", false)
        set(v) = sp.edit().putBoolean("parentalHideGroups", v).apply()
    var parentalHideChannels: Boolean
        get() = sp.getBoolean("parentalHideChannels", false)
        set(v) = sp.edit().putBoolean("parentalHideChannels", v).apply()
    /**
     * Defaults to true, unlike the other parental flags here.
     */
    var parentalAskEvery: Boolean
        get() = sp.getBoolean("parentalAskEvery", true)
        set(v) = sp.edit().putBoolean("parentalAskEvery", v).apply()
    var parentalAskStart: Boolean
        get() = sp.getBoolean("parentalAskStart", false)
        set(v) = sp.edit().putBoolean("parentalAskStart", v).apply()
    var parentalHideCounts: Boolean
        get() = sp.getBoolean("parentalHideCounts", false)
        set(v) = sp.edit().putBoolean("parentalHideCounts", v).apply()

    fun getTvCatFlip(): Boolean = sp.getBoolean("tvCatFlip", false)
    fun setTvCatFlip(v: Boolean) = sp.edit().putBoolean("tvCatFlip", v).apply()

    fun getPhoneCatColumn(): Boolean = sp.getBoolean("phoneCatColumn", false)
    fun setPhoneCatColumn(v: Boolean) = sp.edit().putBoolean("phoneCatColumn", v).apply()

    fun getPlayGuard(): Boolean = sp.getBoolean("playGuard", false)
    fun setPlayGuard(v: Boolean) = sp.edit().putBoolean("playGuard", v).apply()

    /** Имя файла бекапа с текущей датой. */
    fun backupFileName(): String = "renlenia_${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())}.backup"

    // Ключи, которые не попадают в бекап и не восстанавливаются из него.
    private val backupExclude = setOf(
        "playGuard",
        "pendingUpdateBytes", "pendingUpdateCode"
    )
    // Ключи, числовые значения которых восстанавливаются как Long.
    private val backupStaleKeys = setOf(
        "lastPlaylistSync", "lastEpgSync", "lastStatsPing",
        "sleepAt", "lastEpgRemoteBytes", "lastEpgServerUpdated"
    )

    fun exportBackup(): ByteArray {
        val prefsObj = buildJsonObject {
            // sp.all includes migration flags, so restoring a backup also restores which
            // migrations have run.
            for ((key, value) in sp.all) {
                if (key in backupExclude) continue
                // Floats become doubles and set members become strings. Values of any other type
                // are skipped.
                when (value) {
                    is String -> put(key, value)
                    is Int -> put(key, value)
                    is Long -> put(key, value)
                    is Boolean -> put(key, value)
                    is Float -> put(key, value.toDouble())
                    is Set<*> -> putJsonArray(key) { value.forEach { add(JsonPrimitive(it.toString())) } }
                }
            }
        }
        val snapshot = buildJsonObject {
            put("app", PHONE_BACKUP_APP_ID)
            put("format", 2)
            // Local time without a zone.
            put("created", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date()))
            put("prefs", prefsObj)
            // Кэш EPG-иконок кладётся в бекап как Base64.
            EpgIconStore.readCacheBytes(appContext)?.takeIf { it.isNotEmpty() }?.let {
                put(KEY_EPG_CACHE_BACKUP, Base64.encodeToString(it, Base64.NO_WRAP))
            }
        }
        // Serialized explicitly as a JsonObject to text, then encrypted, so exports are always
        // encrypted.
        val out = json.encodeToString(JsonObject.serializer(), snapshot)
        return BackupCrypto.encrypt(out.toByteArray(Charsets.UTF_8))
    }

    /** Применить бекап (зашифрованный или открытый JSON). true — успех. */
    fun importBackup(bytes: ByteArray): Boolean {
        val data = when {
            // If decrypt returns null, the elvis below makes the import fail.
            BackupCrypto.isEncrypted(bytes) -> BackupCrypto.decrypt(bytes)
            // Plain JSON is accepted only when the first byte is '{', so leading whitespace or
            // other bytes reject the file.
            bytes.isNotEmpty() && bytes[0] == '{'.code.toByte() -> bytes
            else -> null
        } ?: return false
        val text = data.toString(Charsets.UTF_8).trim()
        if (text.isEmpty()) return false
        // Text that does not parse or is not an object returns false.
        val root = try { json.parseToJsonElement(text).jsonObject } catch (_: Exception) { return false }
        // Only snapshots carrying the same app id as exportBackup are accepted.
        if (root["app"]?.jsonPrimitive?.contentOrNull != PHONE_BACKUP_APP_ID) return false
        val prefs = root["prefs"]?.jsonObject ?: return false
        // All writes share one editor, so nothing changes until commit.
        val e = sp.edit()
        // Keys missing from the backup keep their current values; the import does not clear first.
        for ((key, el) in prefs) {
            // Excluded keys keep their local values even when a backup contains them.
            if (key in backupExclude) continue
            when (el) {
                is JsonArray -> e.putStringSet(key, el.map { it.jsonPrimitive.content }.toSet())
                is JsonPrimitive -> {
                    // The order of the branches below picks the stored type. Examples: quoted "5"
                    // gives a String, true gives a Boolean, 5 gives an Int, 3000000000 gives a
                    // Long, 1.5 gives a Float.
                    val b = el.booleanOrNull
                    val l = el.longOrNull
                    val d = el.doubleOrNull
                    when {
                        // Quoted values were exported from String preferences and stay Strings.
                        el.isString -> e.putString(key, el.content)
                        // The content check keeps only the exact literals true and false.
                        b != null && el.content == b.toString() -> e.putBoolean(key, b)
                        // Listed keys are always restored as Long, even when small such as 0, so
                        // their getLong readers do not hit an Int value.
                        l != null && key in backupStaleKeys -> e.putLong(key, l)
                        // Numbers in Int range without a dot become Int, matching how getInt keys
                        // were exported.
                        l != null && l in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() &&
                            !el.content.contains('.') -> e.putInt(key, l.toInt())
                        // Integers outside Int range stay Long.
                        l != null -> e.putLong(key, l)
                        // Exported floats arrive as decimals that longOrNull rejects, so they land
                        // here.
                        d != null && !el.isString -> e.putFloat(key, d.toFloat())
                        else -> e.putString(key, el.content)
                    }
                }
                else -> Unit
            }
        }
        // commit writes synchronously and reports failure, which stops the import before the icon
        // cache is touched.
        if (!e.commit()) return false
        // Кэш иконок восстанавливается только после успешной записи настроек; ошибки игнорируются.
        root["epg_cache_b64"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let { v ->
            runCatching {
                // DEFAULT decoding accepts the NO_WRAP output written by exportBackup.
                val decoded = Base64.decode(v, Base64.DEFAULT)
                if (decoded.isNotEmpty()) EpgIconStore.writeCacheBytes(appContext, decoded)
            }
        }
        // Returns true even when restoring the icon cache failed.
        return true
    }

    /**
     * Also removes migration flags, so each migration runs again on its next read.
     */
    fun clearAllLocal() = sp.edit().clear().apply()

    // Выход: удаляет токен, последний URL, время синхронизации плейлиста и флаг мастера.
    fun logout() = sp.edit().remove("token").remove("lastUrl").remove("lastPlaylistSync").remove("wizardRefreshSet").apply()

    /** SHA-256 от PIN с префиксом, в hex. */
    fun pinHash(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest("renlenia|$pin".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

}
