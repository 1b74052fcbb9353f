/*
 * Pairs a language id with its display label; equality compares both fields.
 */
package space.renlenia.player.ui

data class AppLang(val id: String, val label: String)
