package space.renlenia.player

/** Показываем текст ошибки установки, а без него — общее сообщение. */
internal fun RenleNiaViewModel.reportInstallFailure(epoch: Int, e: Exception) {
    if (epoch != installEpoch) return
    installing = false
    updateBusy = false
    installJobActive = false
    // Without an exception message, the generic install failure text is shown.
    updateMsg = e.message ?: tr("install_failed")
}
