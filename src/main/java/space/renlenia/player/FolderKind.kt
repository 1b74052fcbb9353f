package space.renlenia.player

/** Вид папки в сайдбаре: все каналы, избранное, папка избранного, недавние, группа плейлиста. */
enum class FolderKind { All, Favs, FavFolder, Recent, Group }
