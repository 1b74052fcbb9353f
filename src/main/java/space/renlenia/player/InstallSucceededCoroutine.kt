/*
 * After a successful install for the current installEpoch, clears the pending APK and busy flags,
 * then restarts the update flow.
 */
package space.renlenia.player

internal class InstallSucceededCoroutine(
    private val epoch: Int,
    private val model: RenleNiaViewModel,
) {
    suspend fun run() {
        if (epoch != model.installEpoch) return
        model.clearPendingApk()
        model.updateProgress = -1f
        model.installing = false
        model.updateBusy = false
        model.installJobActive = false
        model.acceptUpdate()
    }
}
