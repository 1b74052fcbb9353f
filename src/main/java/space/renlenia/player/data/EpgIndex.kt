/*
 * Holds one EPG snapshot: now/next pairs, icon URLs, name-to-id aliases and per-channel day
 * schedules, all keyed by EPG channel id, and resolves playlist channels against it. keyFor is the
 * central lookup; it tries tvg-id, tvg-name, the hint and the display name through nameKeys and
 * norm, and remembers each outcome per instance. iconFor, nowNext, day and idsToTry all build on
 * it. withDay, mergePreserve and trimmedDays build new maps and return a new index instead of
 * changing this one, capping day schedules at maxDayChannels. The norm and nameKeys caches live in
 * the companion, so all instances share them under synchronized blocks.
 */
package space.renlenia.player.data

/**
 * Returns missing for a null programme or a blank, "n/a", dash or dot title, and also when the
 * title looks like a placeholder tvg-id; otherwise it returns the trimmed title.
 */
fun displayTitle(p: Programme?, missing: String): String {
    val t = p?.title?.trim().orEmpty()
    if (t.isEmpty() ||
        t.equals("n/a", ignoreCase = true) ||
        t == "—" || t == "-" || t == ".") {
        return missing
    }
    if (ChannelNames.isPlaceholderTvgId(t)) return missing
    return t
}

/** Распознаёт иконку-плейсхолдер no_epg. */
fun isPlaceholderIconUrl(url: String): Boolean {
    val lower = url.lowercase()
    return lower.contains("no_epg") || lower.endsWith("/no_epg.png")
}

class EpgIndex(
    private val nowById: Map<String, EpgNowNext>,
    private val iconById: Map<String, String>,
    private val idByName: Map<String, String>,
    private val dayById: Map<String, List<Programme>> = emptyMap(),
) {

    /**
     * With access order on, this map works as an LRU cache that drops the least recently used
     * entry past 4096. Misses are stored as "" so a repeated miss is also served from here.
     */
    private val keyForCache = object : LinkedHashMap<String, String>(1024, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 4096
    }

    /**
     * Lookup order is the exact id in any map, then its lowercase form, then the name aliases
     * under the lowercase and the normalized text. For example, "Sport.HD" not being a key leads
     * to tries of "sport.hd" and then idByName["sport"].
     */
    private fun existingId(id: String): String? {
        val t = id.trim()
        // Ids with the "renlenia-" prefix never resolve to an index key.
        if (t.isEmpty() || t.startsWith("renlenia-", ignoreCase = true)) return null
        if (inIndex(t)) return t
        val tl = t.lowercase()
        if (tl != t && inIndex(tl)) return tl
        idByName[tl]?.let { return it }
        idByName[norm(t)]?.let { return it }
        return null
    }

    /**
     * Blank icon values count as absent, and the lowercase id is tried only when it differs from
     * the given one.
     */
    private fun iconAt(id: String): String {
        if (id.isEmpty()) return ""
        iconById[id]?.takeIf { it.isNotBlank() }?.let { return it }
        val lower = id.lowercase()
        if (lower != id) {
            iconById[lower]?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return ""
    }

    private fun inIndex(id: String): Boolean =
        id.isNotEmpty() && (id in nowById || id in iconById || id in dayById)

    private fun isPlaceholderIconId(id: String): Boolean = ChannelNames.isPlaceholderTvgId(id)

    fun iconFor(ch: Channel, channelIdHint: String? = null): String {
        // Falls back to the raw trimmed tvg-id when nothing resolves, so an id missing from the
        // index can still be tried for an icon.
        val id = keyFor(ch, channelIdHint) ?: existingId(ch.tvgId) ?: ch.tvgId.trim()
        // The EPG icon wins over the playlist logo; both are forced to https, and placeholder
        // no_epg images are skipped, leaving "" when neither is usable.
        if (id.isNotBlank() && !isPlaceholderIconId(id)) {
            val epg = https(iconAt(id))
            if (epg.isNotBlank() && !isPlaceholderIconUrl(epg)) return epg
        }
        val tvg = https(ch.logo)
        if (tvg.isNotBlank() && !isPlaceholderIconUrl(tvg)) return tvg
        return ""
    }

    fun iconUrls(): List<String> = iconById.values.map { https(it) }.filter { it.isNotBlank() }.distinct()

    fun nowMap(): Map<String, EpgNowNext> = nowById

    fun dayMap(): Map<String, List<Programme>> = dayById

    fun nameMap(): Map<String, String> = idByName

    fun iconMap(): Map<String, String> = iconById

    /**
     * Unlike keyFor, this collects every alias hit for the hint, tvg-name and name, not only the
     * first. The LinkedHashSet keeps candidates unique in priority order, starting with the
     * resolved key and then the raw tvg-id.
     */
    fun idsToTry(ch: Channel, channelIdHint: String? = null): List<String> {
        val out = LinkedHashSet<String>()
        keyFor(ch, channelIdHint)?.let { out.add(it) }
        ch.tvgId.trim().takeIf { it.isNotEmpty() && !it.startsWith("renlenia-", true) }?.let { out.add(it) }
        listOfNotNull(channelIdHint, ch.tvgName, ch.name).forEach { n ->
            nameKeys(n).forEach { k -> idByName[k]?.let(out::add) }
        }
        return out.toList()
    }

    /**
     * Резолвит id канала в индексе EPG/иконок: по tvg-id, tvg-name, подсказке и имени.
     * Результат (в том числе отсутствие ключа) кэшируется.
     */
    fun keyFor(ch: Channel, channelIdHint: String? = null): String? {
        // Fields are joined with a control character so they cannot run together; ("ab","c") and
        // ("a","bc") give different keys.
        val memoKey = "${ch.tvgId}\u0001${ch.tvgName}\u0001${ch.name}\u0001${channelIdHint.orEmpty()}"
        // keyForCache belongs to this index: a channel missing from an earlier one resolves here.
        synchronized(keyForCache) {
            // A stored "" is a remembered miss and turns back into null.
            keyForCache[memoKey]?.let { return it.takeIf { s -> s.isNotEmpty() } }
        }

        fun byName(n: String): String? =
            nameKeys(n).firstNotNullOfOrNull { idByName[it] }

        // Resolution order is tvg-id as an index key, then tvg-name, hint and name as aliases, and
        // last the tvg-id itself as an alias.
        val result: String? = run {
            val tvg = ch.tvgId.trim()
            if (tvg.isNotEmpty() && !tvg.startsWith("renlenia-", ignoreCase = true) &&
                !ChannelNames.isPlaceholderTvgId(tvg)
            ) {
                existingId(tvg)?.let { return@run it }
            }
            ch.tvgName.trim().takeIf { it.isNotEmpty() && !ChannelNames.isPlaceholderTvgId(it) }
                ?.let { tvgName -> byName(tvgName)?.let { return@run it } }
            listOfNotNull(channelIdHint, ch.name).forEach { n ->
                byName(n)?.let { return@run it }
            }
            // This last step has no prefix check, so a "renlenia-" tvg-id rejected above can still
            // match as a name alias.
            if (tvg.isNotEmpty() && !ChannelNames.isPlaceholderTvgId(tvg)) {
                byName(tvg)?.let { return@run it }
            }
            null
        }
        synchronized(keyForCache) { keyForCache[memoKey] = result.orEmpty() }
        return result
    }

    /**
     * The channel is removed and put back so it sits last in insertion order, and it is also
     * passed as keepId, so trimming drops other channels first. The now/next search scans in list
     * order, so it relies on programmes ascending by start.
     */
    fun withDay(channelId: String, programmes: List<Programme>, now: Long = System.currentTimeMillis()): EpgIndex {
        val sorted = slimProgrammes(programmes)
        val newDay = LinkedHashMap<String, List<Programme>>(
            (dayById.size).coerceAtLeast(8) + 1,
        )
        dayById.forEach { (id, list) -> if (id != channelId) newDay[id] = list }
        newDay[channelId] = sorted
        trimDayMap(newDay, channelId, maxDayChannels())

        val newNow = HashMap(nowById)
        // idx is the first programme that has not ended yet, or -1 once all have ended.
        val idx = sorted.indexOfFirst { now < it.stopMs }
        // With 10:00-11:00 and 11:00-12:00, now=10:30 makes next the 11:00 show; at 9:30 the 10:00
        // show has not started and is itself next.
        val next = when {
            idx < 0 -> null
            now >= sorted[idx].startMs -> sorted.getOrNull(idx + 1)
            else -> sorted[idx]
        }
        // Once all shows have ended the last one stays current. In a gap the previous show stays
        // current; at 9:30 in the example above there is none, so the 10:00 show is both current
        // and next.
        val cur = when {
            sorted.isEmpty() -> null
            idx < 0 -> sorted.last()
            // до начала ближайшей передачи текущей считается предыдущая, если она есть
            now < sorted[idx].startMs -> sorted.getOrNull(idx - 1) ?: sorted[idx]
            else -> sorted[idx]
        }
        // An empty schedule leaves the pair copied from the old map in place rather than removing
        // it.
        if (cur != null || next != null) newNow[channelId] = EpgNowNext(cur, next)
        // Icons and aliases are reused as they are, and the new index starts with an empty keyFor
        // cache.
        return EpgIndex(newNow, iconById, idByName, newDay)
    }

    /**
     * With a day schedule, current means start <= now < stop, and next is the entry after it; in a
     * gap it returns null with the upcoming show.
     */
    fun nowNext(ch: Channel, now: Long = System.currentTimeMillis(), channelIdHint: String? = null): Pair<Programme?, Programme?> {
        val id = keyFor(ch, channelIdHint) ?: return null to null
        val day = dayById[id] ?: dayById[id.lowercase()] ?: emptyList()
        if (day.isNotEmpty()) {
            val cur = day.firstOrNull { now in it.startMs until it.stopMs }
            if (cur != null) {
                // The position is found by matching start and stop times, so duplicate slots
                // resolve to the first one.
                val ci = day.indexOfFirst { p -> p.startMs == cur.startMs && p.stopMs == cur.stopMs }
                return cur to day.getOrNull(ci + 1)
            }
            val idx = day.indexOfFirst { now < it.startMs }
            return if (idx >= 0) null to day[idx] else null to null
        }
        // фоллбэк на now/next; за 2 минуты до начала передача уже считается текущей
        val pair = nowById[id] ?: nowById[id.lowercase()]
        val cur = pair?.now
        val nxt = pair?.next
        // Strict containment is checked for both shows before the two-minute lead is allowed. For
        // example, a show starting 20:00 seen at 19:59 passes the third branch; when next is
        // current, nothing after it is known.
        val cur2 = if (cur != null && now >= cur.startMs && now < cur.stopMs) {
            cur to nxt
        } else if (nxt != null && now >= nxt.startMs && now < nxt.stopMs) {
            nxt to null
        } else if (cur != null && now >= cur.startMs - 120_000L && now < cur.stopMs) {
            cur to nxt
        } else if (nxt != null && now >= nxt.startMs - 120_000L && now < nxt.stopMs) {
            nxt to null
        } else {
            null to null
        }
        return cur2
    }

    /**
     * Программа канала на сутки. Если в ней нет текущей/следующей передачи из now/next,
     * они добавляются; без дневной программы возвращаются только now/next.
     */
    fun day(
        ch: Channel,
        @Suppress("UNUSED_PARAMETER") now: Long = System.currentTimeMillis(),
        channelIdHint: String? = null,
    ): List<Programme> {
        val id = keyFor(ch, channelIdHint) ?: return emptyList()
        val sorted = dayById[id] ?: dayById[id.lowercase()] ?: emptyList()
        if (sorted.isEmpty()) {
            val nnProgs = listOfNotNull(nowById[id]?.now, nowById[id]?.next)
            if (nnProgs.isEmpty()) return emptyList()
            // Without a day schedule the now/next pair is deduplicated by start and title and
            // ordered by start.
            return nnProgs.distinctBy { it.startMs to it.title }.sortedBy { it.startMs }
        }
        val nn = nowById[id] ?: nowById[id.lowercase()]
        val cur = nn?.now
        val nxt = nn?.next
        if (cur == null && nxt == null) return sorted

        fun covered(cached: List<Programme>, p: Programme?): Boolean {
            if (p == null) return true
            // Two programmes match by start time and title only, not by full equality.
            return cached.any { c -> c.startMs == p.startMs && c.title == p.title }
        }

        if (covered(sorted, cur) && covered(sorted, nxt)) return sorted
        val seen = sorted.mapTo(HashSet(sorted.size)) { it.startMs to it.title }
        val missing = listOfNotNull(cur, nxt).filter { (it.startMs to it.title) !in seen }
        if (missing.isEmpty()) return sorted
        return (sorted + missing).sortedBy { it.startMs }
    }

    fun mergeIcons(older: EpgIndex): EpgIndex = mergePreserve(older)

    /** Старые иконки/имена/дни/now-next — в базу; свежие перезаписывают; дни урезаются по cap. */
    fun mergePreserve(older: EpgIndex): EpgIndex {
        val nextIcon = HashMap<String, String>(older.iconById)
        nextIcon.putAll(iconById)
        val nextName = HashMap<String, String>(older.idByName)
        nextName.putAll(idByName)
        val nextDay = LinkedHashMap<String, List<Programme>>(dayById.size + older.dayById.size)
        // Older days go in first; newer ones overwrite in place, so a shared channel keeps its
        // older position. Trimming then drops the earliest positions first.
        older.dayById.forEach { (id, days) -> nextDay[id] = slimProgrammes(days) }
        dayById.forEach { (id, days) -> nextDay[id] = slimProgrammes(days) }
        trimDayMap(nextDay, null, maxDayChannels())
        val nextNow = HashMap<String, EpgNowNext>(older.nowById)
        // A newer pair with neither now nor next does not erase a filled older pair.
        nowById.forEach { (id, nn) ->
            val merged = if (nn.now != null || nn.next != null) {
                nn
            } else {
                nextNow[id] ?: nn
            }
            nextNow[id] = merged
        }
        return EpgIndex(nextNow, nextIcon, nextName, nextDay)
    }

    /** Урезает дни до [maxChannels] каналов, удаляя самые ранние ключи (кроме [keepId]). */
    fun trimmedDays(maxChannels: Int = maxDayChannels(), keepId: String? = null): EpgIndex {
        // Returns this same instance when no trimming is needed.
        if (dayById.size <= maxChannels) return this
        val trimmed = LinkedHashMap<String, List<Programme>>(maxChannels)
        dayById.forEach { (id, list) -> trimmed[id] = list }
        trimDayMap(trimmed, keepId, maxChannels)
        return EpgIndex(nowById, iconById, idByName, trimmed)
    }

    companion object {
        const val MAX_DAY_CHANNELS_DEFAULT = 24
        const val MAX_DAY_CHANNELS_WEAK = 10

        /**
         * Written globally and read by every index; maxDayChannels clamps it.
         */
        @Volatile
        var dayChannelCap: Int = MAX_DAY_CHANNELS_DEFAULT

        /**
         * For example, a cap of 10 stays 10, 2 becomes 4 and 100 becomes 24.
         */
        fun maxDayChannels(): Int = dayChannelCap.coerceIn(4, MAX_DAY_CHANNELS_DEFAULT)

        /** Копия списка без описаний передач; если описаний нет, список возвращается как есть. */
        fun slimProgrammes(list: List<Programme>): List<Programme> {
            // Returns the same list instance when no programme has a description.
            if (list.none { it.desc.isNotEmpty() }) return list
            return list.map { if (it.desc.isEmpty()) it else it.copy(desc = "") }
        }

        /**
         * Removes keys in insertion order from the given map in place, skipping keepId only if it
         * is present. With 26 keys, a cap of 24 and keepId being the first key, the second and
         * third keys are removed.
         */
        fun trimDayMap(
            days: LinkedHashMap<String, List<Programme>>,
            keepId: String?,
            maxChannels: Int,
        ) {
            if (days.size <= maxChannels) return
            val keep = keepId?.takeIf { days.containsKey(it) }
            val candidates = days.keys.filterTo(ArrayList(days.size)) { it != keep }
            var i = 0
            while (days.size > maxChannels && i < candidates.size) {
                days.remove(candidates[i])
                i++
            }
        }

        /**
         * Creates an index with no day schedules.
         */
        fun empty(): EpgIndex = EpgIndex(emptyMap(), emptyMap(), emptyMap())

        fun https(url: String): String = url.replaceFirst(Regex("^http://", RegexOption.IGNORE_CASE), "https://")

        // LRU-кэши результатов norm() и nameKeys()
        private val normCache = object : LinkedHashMap<String, String>(512, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 2048
        }
        private val nameKeysCache = object : LinkedHashMap<String, List<String>>(512, 0.75f, true) {
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, List<String>>?,
            ): Boolean = size > 2048
        }

        /** Сброс кэшей norm/nameKeys. */
        fun clearCaches() {
            // Each cache is cleared under its own lock, the same lock that nameKeys and norm use.
            synchronized(normCache) { normCache.clear() }
            synchronized(nameKeysCache) { nameKeysCache.clear() }
        }

        private val RE_DOTS = Regex("[._\\-]+")
        /**
         * Strips quality tags with optional brackets, while RE_FPS strips frame rates and RE_CC
         * strips trailing country codes. For example, norm("Sport.HD 50 fps RU") gives "sport".
         */
        private val RE_QUAL = Regex("\\s*\\(?((fhd|uhd|hd|sd|4k|hevc|hdtv))\\)?", RegexOption.IGNORE_CASE)
        private val RE_FPS = Regex("\\s+(50|60|25|30)(\\s*(fps|гц|hz))?\\b", RegexOption.IGNORE_CASE)
        private val RE_CC = Regex("\\s+(ro|ru|us|uk|de|pl|ua|int)\\b", RegexOption.IGNORE_CASE)
        private val RE_SPACE = Regex("\\s+")

        /** Ключи поиска по имени: строчное имя (ё→е) и нормализованное [norm]. */
        fun nameKeys(raw: String): List<String> {
            val t = raw.trim()
            if (t.isEmpty()) return emptyList()
            // The cache is keyed by the trimmed name, while norm keys its cache by the raw text.
            synchronized(nameKeysCache) { nameKeysCache[t]?.let { return it } }
            val out = LinkedHashSet<String>(2)
            // For example, "Ёлка HD" gives ["елка hd", "елка"]; the set drops the second key when
            // both are equal.
            out.add(t.lowercase().replace('ё', 'е'))
            val n = norm(t)
            if (n.isNotEmpty()) out.add(n)
            val list = out.toList()
            synchronized(nameKeysCache) { nameKeysCache[t] = list }
            return list
        }

        fun norm(raw: String): String {
            if (raw.isEmpty()) return ""
            synchronized(normCache) { normCache[raw]?.let { return it } }
            val s = raw.trim().lowercase().replace('ё', 'е')
                .replace(RE_DOTS, " ")
                .replace(RE_QUAL, "")
                .replace(RE_FPS, "")
                .replace(RE_CC, "")
                .replace(RE_SPACE, " ")
                .trim()
            synchronized(normCache) { normCache[raw] = s }
            return s
        }
    }
}
