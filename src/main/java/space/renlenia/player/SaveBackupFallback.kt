/*
 * Saves one exported backup to Downloads and every backup directory, returning the written paths
 * and a preferred file.
 */
package space.renlenia.player

import java.io.File

suspend fun RenleNiaViewModel.saveBackupFallback(): Pair<List<String>, File?> {
    val prefs = prefs
    val data = prefs.exportBackup()
    val name = prefs.backupFileName()
    val paths = mutableListOf<String>()
    var primary: File? = null
    saveBackupToMediaStoreDownloads(data, name)?.let { paths += it }
    for (dir in backupDirs()) {
        // Le directory non scrivibili vengono saltate
        runCatching {
            dir.mkdirs()
            val file = File(dir, name)
            file.writeBytes(data)
            // Only non-empty regular files count as saved copies.
            if (file.isFile && file.length() > 0) {
                paths += file.absolutePath
                mediaScan(file.absolutePath)
                // Primary is the copy in backups directly under the app's external files
                // directory.
                if (dir.name == "backups" && dir.parentFile?.absolutePath == application.getExternalFilesDir(null)?.absolutePath) {
                    primary = file
                }
            }
        }
    }
    if (primary == null) {
        // Otherwise fall back to the first directory's file, only if it exists.
        primary = backupDirs().firstOrNull()?.let { File(it, name) }?.takeIf { it.isFile }
    }
    return paths.toList() to primary
}
