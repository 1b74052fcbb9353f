package space.renlenia.player.data

/**
 * XMLTV time "yyyyMMddHHmmss [+HHMM|-HHMM]" -> epoch ms: تحليل يدوي لا يعتمد TZ
 * الجهاز؛ النصّ بلا أوفست يُعامَل UTC. يعيد 0 للمدخل الفارغ أو غير الصالح.
 */
internal fun parseXmltvTime(s: String?): Long {
    if (s == null || s.length < 14) return 0L
    fun two(o: Int) = s.parseXmltvTimeNum(o, 2)
    val year = s.parseXmltvTimeNum(0, 4)
    val month = two(4)
    val day = two(6)
    val hour = two(8)
    val minute = two(10)
    val second = two(12)
    if (year < 0 || month !in 1..12 || day !in 1..31 ||
        hour < 0 || minute < 0 || second < 0
    ) return 0L
    var offsetMin = 0
    var i = 14
    while (i < s.length && s[i] == ' ') i++
    if (i + 5 <= s.length && (s[i] == '+' || s[i] == '-')) {
        val oh = two(i + 1)
        val om = two(i + 3)
        if (oh >= 0 && om >= 0) offsetMin = (oh * 60 + om) * if (s[i] == '-') -1 else 1
    }
    // Counting years from March puts the leap day last, so doy needs no leap check.
    val y = if (month <= 2) year - 1 else year
    val era = (if (y >= 0) y else y - 399) / 400
    val yoe = y - era * 400
    val doy = (153 * (month + if (month > 2) -3 else 9) + 2) / 5 + day - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    val days = era * 146097L + doe - 719468L
    // Local time minus offset gives UTC; "+0130" makes offsetMin 90, subtracting 5400 seconds.
    val epochSec = days * 86400L + hour * 3600L + minute * 60L + second - offsetMin * 60L
    return epochSec * 1000L
}

/** تحليل عددي صارم: ‎-1 عند أي محرف غير رقمي (لا يبتلع علامات/فواصل كما ‎toIntOrNull). */
private fun String.parseXmltvTimeNum(start: Int, len: Int): Int {
    var v = 0
    for (k in start until start + len) {
        val c = this[k]
        if (c !in '0'..'9') return -1
        v = v * 10 + (c - '0')
    }
    return v
}
