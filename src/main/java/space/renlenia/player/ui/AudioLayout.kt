package space.renlenia.player.ui

/** Kanal sayısını ada çevirir: 1→Mono, 2→Stereo, 6→5.1, 8→7.1; diğer değerlerde "audio_ch" şablonu kullanılır. */
fun audioLayoutName(lang: String, channels: Int): String = when {
    // A count of zero or less gives an empty string. For other counts, such as 4, "%d" in the
    // template becomes "4".
    channels <= 0 -> ""
    channels == 1 -> I18n.t(lang, "audio_mono")
    channels == 2 -> I18n.t(lang, "audio_stereo")
    channels == 6 -> I18n.t(lang, "audio_51")
    channels == 8 -> I18n.t(lang, "audio_71")
    else -> I18n.t(lang, "audio_ch").replace("%d", channels.toString())
}
