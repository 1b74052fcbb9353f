/*
 * Maps a device's manufacturer and model to a decoder hint; only H96 models or AmLogic "PRO"
 * models get PREFER_EXO.
 */
package space.renlenia.player.data

object DecoderCompatibilityPolicy {
    enum class Hint { DEFAULT, PREFER_HW, PREFER_SW, PREFER_EXO, FORCE_SW }

    fun hint(
        manufacturer: String,
        model: String,
        sdk: Int,
        codec: String,
        engine: String,
    ): Hint {
        // Case is normalized so matching ignores it: model "h96 max" becomes "H96 MAX".
        val m = manufacturer.lowercase()
        val mo = model.uppercase()
        // H96 и AmLogic PRO — предпочитаем ExoPlayer
        if (mo.contains("H96") || (m.contains("amlogic") && mo.contains("PRO"))) {
            return Hint.PREFER_EXO
        }
        // Every other device gets DEFAULT.
        return Hint.DEFAULT
    }
}
