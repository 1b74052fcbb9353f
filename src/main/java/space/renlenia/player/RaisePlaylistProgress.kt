package space.renlenia.player

/** Подтягиваем полосу по прогрессу загрузки, только вперёд. */
internal fun RenleNiaViewModel.raisePlaylistProgress(target: Float) {
    // Equal or smaller values are ignored, so the bar never moves back.
    if (target > playlistProgress) playlistProgress = target
}
