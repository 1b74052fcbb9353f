package space.renlenia.player

/** Состояние диалога папки для «избранного» (создать / переименовать / удалить / пикер). */
sealed class FavFolderUi {
    /**
     * addUrl — канал, который кладётся в новую папку.
     * moveFromId — папка, из которой канал убирается при создании.
     */
    data class Create(val addUrl: String? = null, val moveFromId: String? = null) : FavFolderUi()
    /**
     * Rename and Delete act on the folder with this id.
     */
    data class Rename(val id: String) : FavFolderUi()
    data class Delete(val id: String) : FavFolderUi()
    data class Pick(val url: String) : FavFolderUi()
    /** Переместить [url] из [fromFolderId] в выбранную папку. */
    data class MoveTo(val url: String, val fromFolderId: String? = null) : FavFolderUi()
    /**
     * Hidden means no folder dialog is shown.
     */
    data object Hidden : FavFolderUi()
}
