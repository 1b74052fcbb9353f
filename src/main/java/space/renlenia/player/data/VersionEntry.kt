/*
 * Describes one release: numeric version code, display name, change notes and APK download URL.
 */
package space.renlenia.player.data

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding accepts input with any of these fields absent.
 */
@Serializable
data class VersionEntry(
    val versionCode: Int = 0,
    val versionName: String = "",
    val changes: List<String> = emptyList(),
    val apkUrl: String = ""
)
