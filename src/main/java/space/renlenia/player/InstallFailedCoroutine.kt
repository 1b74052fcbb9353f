/*
 * Resets install state after a failed install, only when its epoch still matches
 * model.installEpoch.
 */
package space.renlenia.player

internal class InstallFailedCoroutine(
    private val epoch: Int,
    private val model: RenleNiaViewModel,
) {
    suspend fun run() {
        if (epoch != model.installEpoch) return
        model.installing = false
        model.updateBusy = false
        model.installJobActive = false
        model.updateMsg = model.tr("install_failed")
    }
}
