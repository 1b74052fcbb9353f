package space.renlenia.player.data

import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Политика ошибок загрузки для live: сегмент, которого ещё нет на краю эфира (404/410), и
 * обрывы сети повторяются чаще и быстрее, чем у стандартной политики; остальное — как у неё.
 */
@UnstableApi
class RenleNiaLiveLoadErrorPolicy : DefaultLoadErrorHandlingPolicy(MIN_RETRIES) {

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val error = loadErrorInfo.exception
        val code = (error as? HttpDataSource.InvalidResponseCodeException)?.responseCode ?: 0
        val edgeMiss = code == 404 || code == 410
        if (edgeMiss || (error is HttpDataSource.HttpDataSourceException && error !is HttpDataSource.InvalidResponseCodeException)) {
            // 500 ms, 1 s, 1.5 s … capped at 3 s.
            val delay = (loadErrorInfo.errorCount * 500L).coerceAtMost(3_000L)
            PlaybackLog.event(
                "LIVE_LOAD_RETRY",
                "type=${loadErrorInfo.mediaLoadData.dataType} http=$code attempt=${loadErrorInfo.errorCount} delayMs=$delay",
            )
            return delay
        }
        return super.getRetryDelayMsFor(loadErrorInfo)
    }

    override fun getMinimumLoadableRetryCount(dataType: Int): Int =
        if (dataType == C.DATA_TYPE_MEDIA || dataType == C.DATA_TYPE_MANIFEST) MIN_RETRIES else super.getMinimumLoadableRetryCount(dataType)

    private companion object {
        const val MIN_RETRIES = 6
    }
}
