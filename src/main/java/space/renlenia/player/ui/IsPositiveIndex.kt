/*
 * Returns true only for values above zero; zero counts as false.
 */
package space.renlenia.player.ui

suspend fun isPositiveIndex(value: Int): Boolean {
    return value > 0
}
