/*
 * Holds update metadata whose fields all have defaults, so absent keys still decode, and derives
 * from it a changelog list and an APK size label.
 */
package space.renlenia.player.data

import kotlinx.serialization.Serializable

@Serializable
data class VersionInfo(
    val ok: Boolean = false,
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String = "",
    val apkSize: Long = 0,
    val updated: Long = 0,
    val changes: List<String> = emptyList(),
    val versions: List<VersionEntry> = emptyList()
) {
    /**
     * Список обновлений для отображения.
     * newerOnly = false → все версии (не больше 20)
     * newerOnly = true  → версии новее текущей; если таких нет, показываем последнюю
     */
    fun changelog(currentCode: Int, newerOnly: Boolean): List<VersionEntry> {
        // Without versions, non-empty changes become one entry built from the top-level fields,
        // and sorting puts higher version codes first.
        val all = versions.ifEmpty {
            if (changes.isNotEmpty()) {
                listOf(VersionEntry(versionCode, versionName, changes, apkUrl))
            } else emptyList()
        }.sortedByDescending { it.versionCode }

        if (!newerOnly) return all.take(20)

        val newer = all.filter { it.versionCode > currentCode }
        // For example, currentCode 5 with codes 3 and 2 returns only 3.
        return if (newer.isNotEmpty()) newer
               else all.take(1)
    }

    fun sizeLabel(): String =
        if (apkSize <= 0) "" else {
            val mb = apkSize / (1024.0 * 1024.0)
            // At 10 MB and up the fraction is dropped, so 15,728,640 bytes gives 15 МБ.
            if (mb >= 10.0) "${mb.toInt()} МБ" else "%.1f МБ".format(mb)
        }
}
