package space.renlenia.player.data

/** نتيجة فحص ملف الـ EPG البعيد: الطول (‎-1 إن لم يُعرَف) ووقت التحديث على الخادم. */
data class EpgRemoteProbe(val contentLength: Long = -1L, val serverUpdated: Long = 0L)
