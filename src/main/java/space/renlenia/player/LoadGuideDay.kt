/*
 * Loads one day of programme guide for a channel and stores the rows, sorted by start time, in the
 * model's EPG index. Each id is tried first in the downloaded XMLTV store, then over the API. The
 * visible guide day is replaced only while this channel is still playing or shown. If loading
 * fails, it falls back to rows already cached in the index.
 */
package space.renlenia.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import space.renlenia.player.data.Channel
import space.renlenia.player.data.EpgApi
import space.renlenia.player.data.EpgIconStore
import space.renlenia.player.data.EpgIndex
import space.renlenia.player.data.EpgXmltvStore
import space.renlenia.player.data.Programme

internal suspend fun loadGuideDay(
    model: RenleNiaViewModel,
    ids: List<String>,
    weak: Boolean,
    days: Int,
    ch: Channel,
    alias: String?,
) {
    // This is checked after loading because the playing or shown channel may have changed
    // meanwhile.
    fun guideChannelMatches(): Boolean =
        model.playing?.url == ch.url ||
            model.guideChannel?.url == ch.url ||
            model.guideDayFor == ch.url
    try {
        // This stays the first id unless a later id supplies the rows, and the rows are stored
        // under it.
        var apiKey = ids.first()
        val allowFull = model.epgFull && !weak
        val look = model.epgLookMs()
        var rows: List<Programme>? = null
        // The downloaded XMLTV store is tried first, for every id.
        val localHit = if (model.epgDownloadedAt <= 0L) {
            null
        } else {
            withContext(Dispatchers.IO) {
                for (url in ids) {
                    // The window runs from days+1 days before the look time to eight days after
                    // it. For example, days=1 covers two days back to eight ahead.
                    val local = EpgXmltvStore.readDay(model.application, url, look - (days + 1) * 86_400_000L, look + 8 * 86_400_000L)
                    if (local != null && local.isNotEmpty()) return@withContext url to local
                }
                null
            }
        }
        if (localHit != null) {
            apiKey = localHit.first
            rows = localHit.second
        } else {
            // Per id: the light day if it has enough rows, else the full day when allowed, else any light rows.
            for (url in ids) {
                apiKey = url
                val light = EpgApi.loadDay(url, days, full = false)
                // Light rows count as enough only above four. With three light rows, the full day
                // is still tried first.
                if (light.size > 4) {
                    rows = light
                    break
                }
                if (allowFull) {
                    val full = EpgApi.loadDay(url, days, full = true)
                    if (full.isNotEmpty()) {
                        rows = full
                        break
                    }
                }
                if (light.isNotEmpty()) {
                    rows = light
                    break
                }
            }
        }
        val loaded = rows
        if (loaded != null && loaded.isNotEmpty()) {
            val sorted = loaded.sortedBy { it.startMs }
            if (guideChannelMatches()) {
                model.guideDay = sorted
                model.guideDayFor = ch.url
            }
            val base = model.epg ?: EpgIndex.empty()
            // The index is copied with this day under apiKey, then trimmed with apiKey as the id
            // to keep.
            val updated = base
                .withDay(apiKey, sorted, model.epgLookMs())
                .trimmedDays(keepId = apiKey)
            model.epg = updated
            EpgIconStore.save(model.application, updated)
        } else if (guideChannelMatches() && model.guideDay.isEmpty()) {
            val cached = model.epg?.day(ch, model.epgLookMs(), alias).orEmpty()
            if (!model.isIncompleteGuideDay(cached)) model.guideDay = cached else model.guideDay = cached
        }
    } catch (e: Exception) {
        if (model.guideDayFor == ch.url && model.guideDay.isEmpty()) {
            model.guideDay = model.epg?.day(ch, model.epgLookMs(), alias).orEmpty()
        }
    } finally {
        // The loading flag is cleared only if the guide still targets this channel, so a newer
        // channel's flag is left untouched.
        if (model.guideDayFor == ch.url) model.guideDayLoading = false
    }
}
