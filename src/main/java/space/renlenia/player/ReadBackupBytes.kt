package space.renlenia.player

/** Читаем последний бэкап из MediaStore. */
fun RenleNiaViewModel.readBackupBytes(): ByteArray? {
    // A null result from MediaStore is passed through unchanged.
    return readLatestBackupFromMediaStore()
}
