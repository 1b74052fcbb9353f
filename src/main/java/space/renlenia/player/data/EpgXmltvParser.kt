package space.renlenia.player.data

import android.util.Xml
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.GZIPOutputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Потоковый парсер XMLTV.
 *
 * [XmlPullParser] читает [InputStream] поток: ни дерево DOM, ни весь
 * документ в памяти не строятся.
 *
 * Программы текущего канала копятся в буфере и дозаписываются в файлы
 * в [outDir]; программы каналов не из wanted-набора пропускаются на лету.
 */
class EpgXmltvParser(
    /** Куда пишутся файлы программ каналов. */
    private val outDir: File,
    /** «Сейчас», epoch ms. */
    private val nowMs: Long,
    /** Собирать ли `<desc>`. */
    private val withDesc: Boolean,
    /**
     * Каналы, которым нужна программа. Вызывается с индексом из уже
     * прочитанных `<channel>` на первом `<programme>` (или в конце разбора,
     * если программ нет); null — принимать программы всех каналов.
     */
    private val wanted: (EpgIndex) -> Set<String>?,
    /** Кадр прогресса: каналов на флеше, программ принято. */
    private val onProgress: (channels: Int, programmes: Int) -> Unit = { _, _ -> },
    /** Кооперативная отмена; false → CancellationException. */
    private val isActive: () -> Boolean = { true },
) {
    // xmlChannels counts channels with a non-empty id. storedChannels counts channels that got at
    // least one flushed programme.
    class Result(
        /** now/next + логотипы + карта id. */
        val index: EpgIndex,
        val xmlChannels: Int,
        val storedChannels: Int,
        val programmes: Int,
    )

    private val fromMs = nowMs - PAST_MS
    private val toMs = nowMs + FUTURE_MS
    private val descFromMs = nowMs - DESC_PAST_MS

    /** tvg-id → URL логотипа (из icon src). */
    private val iconById = HashMap<String, String>(4096)

    /** norm(display-name/id) → tvg-id. */
    private val idByName = HashMap<String, String>(8192)

    private val nowById = HashMap<String, EpgNowNext>(1024)
    private val stored = HashSet<String>(1024)

    // Буфер программ текущего канала; сбрасывается на диск при смене канала.
    private var curId: String? = null
    private val buf = ArrayList<Programme>(256)

    private var wantedSet: Set<String>? = null
    private var wantedResolved = false
    private var xmlChannels = 0
    private var programmes = 0
    private var events = 0

    /**
     * Дописывает буфер текущего канала в его файл (описания — в сжатый
     * файл рядом) и обновляет now/next.
     */
    private fun flush() {
        val id = curId ?: return
        if (buf.isEmpty()) return
        val name = EpgXmltvStore.fileName(id)
        val path = File(outDir, name)
        // A channel whose programmes come in several separate runs is flushed more than once.
        // Later runs append records without writing a second header.
        val append = path.isFile
        DataOutputStream(BufferedOutputStream(FileOutputStream(path, append), 32_768)).use { out ->
            if (!append) {
                // Заголовок нового файла: метка формата и id канала.
                out.writeInt(1414551623)
                out.writeUTF(id)
            }
            buf.forEach {
                out.writeLong(it.startMs)
                out.writeLong(it.stopMs)
                out.writeUTF(it.title)
            }
        }
        // Описания — рядом сжатой дозаписью; кадр пишется ВСЕГДА (даже в
        // UTF-паре без desc), иначе поток с нарезанными описаниями не
        // сошёлся бы с порядком заголовков.
        if (withDesc) {
            val dname = EpgXmltvStore.descName(name)
            val dpath = File(outDir, dname)
            val dappend = dpath.isFile
            DataOutputStream(
                GZIPOutputStream(FileOutputStream(dpath, dappend), 32_768),
            ).use { out -> buf.forEach { out.writeUTF(it.desc) } }
        }
        stored += id
        // Passes the value from any earlier flush of this channel. The map is updated only when a
        // non-null result comes back.
        EpgXmltvStore.pickNowNext(buf, nowMs, nowById[id])?.let { nowById[id] = it }
        buf.clear()
    }

    // ── <channel> ───────────────────────────────────────────────────────

    private fun readChannel(p: XmlPullParser) {
        val id = p.getAttributeValue(null, "id")?.trim().orEmpty()
        val names = ArrayList<String>(3)
        var icon = ""
        while (true) {
            when (p.next()) {
                XmlPullParser.START_TAG -> when (p.name) {
                    "display-name" -> p.nextText()?.trim()?.let { if (it.isNotEmpty()) names.add(it) }
                    "icon" -> if (icon.isEmpty()) icon = p.getAttributeValue(null, "src")?.trim().orEmpty()
                }
                // nextText() consumes the closing tag of display-name, so the loop ends only on
                // </channel> or at the end of the document.
                XmlPullParser.END_TAG -> if (p.name == "channel") break
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        // A channel with an empty id is still read to its end tag, so the parser stays in step. It
        // is then ignored.
        if (id.isEmpty()) return
        xmlChannels++
        if (icon.isNotEmpty()) iconById[id] = EpgIndex.https(icon)
        // putIfAbsent: ключ остаётся за первым каналом, который его занял.
        idByName.putIfAbsent(id.lowercase(Locale.ROOT), id)
        EpgIndex.norm(id).let { if (it.isNotEmpty()) idByName.putIfAbsent(it, id) }
        for (nm in names) for (key in EpgIndex.nameKeys(nm)) if (key.isNotEmpty()) idByName.putIfAbsent(key, id)
    }

    // ── <programme> ─────────────────────────────────────────────────────

    private fun readProgramme(p: XmlPullParser) {
        // Resolved once, at the first programme. Channels that appear after that point are not in
        // the index passed to wanted.
        if (!wantedResolved) resolveWanted()
        val ch = p.getAttributeValue(null, "channel")?.trim().orEmpty()
        val wanted = wantedSet
        if (ch.isEmpty() || (wanted != null && ch !in wanted)) {
            skipTo(p, "programme"); return
        }
        val start = parseXmltvTime(p.getAttributeValue(null, "start"))
        val stop = parseXmltvTime(p.getAttributeValue(null, "stop"))
        // Keeps only programmes with a positive start and stop after start that overlap [fromMs,
        // toMs]. A programme ending 1 ms before fromMs is skipped.
        if (start <= 0L || stop <= start || stop < fromMs || start > toMs) {
            skipTo(p, "programme") // вне окна / битое время — без текста
            return
        }
        var title = ""
        var desc = ""
        while (true) {
            when (p.next()) {
                XmlPullParser.START_TAG -> when (p.name) {
                    "title" -> if (title.isEmpty()) title = p.nextText()?.trim().orEmpty()
                    // Описание — только при withDesc и для программ не старше DESC_PAST_MS.
                    "desc" -> if (withDesc && desc.isEmpty() && stop >= descFromMs) {
                        desc = p.nextText()?.trim().orEmpty().take(EpgXmltvParser.DESC_MAX)
                    }
                }
                XmlPullParser.END_TAG -> if (p.name == "programme") break
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        // A programme without a title is dropped after its body is read. It is not counted and
        // never reaches the buffer.
        if (title.isEmpty()) return
        // The buffer holds one channel at a time. A change of channel writes out the previous
        // channel's run first, so memory stays bounded by the longest run of adjacent programmes.
        if (ch != curId) {
            flush()
            curId = ch
        }
        // Cut to 200 chars, a title takes at most 600 bytes in writeUTF, well under its 65535-byte
        // limit. A 400-char description takes at most 1200 bytes.
        buf.add(Programme(ch, start, stop, title.take(EpgXmltvParser.TITLE_MAX), desc))
        programmes++
    }

    /** Вычисляет набор wanted-каналов по уже прочитанным `<channel>`. */
    private fun resolveWanted() {
        wantedResolved = true
        wantedSet = wanted.invoke(EpgIndex(emptyMap(), iconById, idByName))
    }

    /** Пропускает поддерево до конца тега [name]. */
    private fun skipTo(p: XmlPullParser, name: String) {
        while (true) {
            // Stops at the end of the document, so truncated input cannot loop forever.
            if (p.next() == XmlPullParser.END_DOCUMENT) return
            if (p.eventType == XmlPullParser.END_TAG && p.name == name) return
        }
    }

    /** Раз в 1024 XML-событий: кооперативная отмена и кадр прогресса. */
    private fun tick() {
        // Kotlin's infix "and" binds tighter than "!=", so this is (++events and 0x3FF) != 0. The
        // check passes only on events 1024, 2048, 3072 and so on.
        if (++events and 0x3FF != 0) return
        if (!isActive()) throw CancellationException("EPG refresh cancelled")
        onProgress(stored.size, programmes)
    }

    /** Парсит поток целиком; стрим остаётся открытым (его закрывает вызывающий). */
    fun parse(input: InputStream): Result {
        outDir.mkdirs()
        val p = Xml.newPullParser()
        // With namespaces off, p.name is the raw tag name, prefix included.
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // A null encoding lets the parser take the encoding from the XML declaration.
        p.setInput(input, null)
        var event = p.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) when (p.name) {
                "channel" -> readChannel(p)
                "programme" -> readProgramme(p)
            }
            // The read helpers leave the parser on the closing tag, and next() moves past it.
            event = p.next()
            tick()
        }
        // The last channel's buffer is only written here.
        flush()
        if (!wantedResolved) resolveWanted() // XML без программ
        return Result(EpgIndex(nowById, iconById, idByName), xmlChannels, stored.size, programmes)
    }

    companion object {
        /** Окно программ: ±8 суток от [nowMs]. */
        const val PAST_MS = 8L * 24 * 3_600_000
        const val FUTURE_MS = 8L * 24 * 3_600_000

        /** Максимальная длина заголовка. */
        const val TITLE_MAX = 200

        /** Максимальная длина описания. */
        const val DESC_MAX = 400

        /** Описания собираются только у программ, закончившихся не раньше 72 ч назад. */
        const val DESC_PAST_MS = 72L * 3_600_000
    }
}
