package space.renlenia.player

/** Сбрасываем отложенный APK и запрашиваем обновление заново. */
internal fun RenleNiaViewModel.resetStaleInstall(epoch: Int) {
    // Callbacks from an older attempt find a changed epoch and do nothing.
    if (epoch != installEpoch) return
    clearPendingApk()
    updateProgress = -1f
    installing = false
    updateBusy = false
    installJobActive = false
    updateMsg = tr("update_redownload")
    acceptUpdate()
}
