/*
 * Picks the most recently modified regular file ending in ".backup" from all of the model's backup
 * directories.
 */
package space.renlenia.player

import java.io.File

internal object BackupFileFinder {

    fun latestBackup(model: RenleNiaViewModel): File? =
        model.backupDirs()
            .asSequence()
            .flatMap { dir -> backupFilesIn(dir) }
            .maxByOrNull { it.lastModified() }

    fun isBackupFile(file: File): Boolean =
        file.isFile && file.name.endsWith(".backup")

    private fun backupFilesIn(dir: File): Sequence<File> {
        // Missing or unreadable directories make listFiles return null, which is treated as no
        // files.
        return dir.listFiles(::isBackupFile)?.asSequence().orEmpty()
    }
}
