package space.renlenia.player.data

/**
 * Адрес сервиса для прогонов и тестов: JVM-свойство `renlenia.api` (например
 * `http://127.0.0.1:18080`). Если оно задано, схема и хост каждого фиксированного адреса
 * сервиса заменяются им, путь и запрос остаются; без него адреса не меняются.
 */
object ApiHost {
    const val PROPERTY = "renlenia.api"

    fun url(fixed: String): String {
        val base = System.getProperty(PROPERTY)?.trim()?.trimEnd('/')
        if (base.isNullOrEmpty()) return fixed
        val pathAt = fixed.indexOf('/', fixed.indexOf("://") + 3)
        return if (pathAt < 0) base else base + fixed.substring(pathAt)
    }
}
