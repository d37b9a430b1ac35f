package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.freeze

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.DispatcherProviders
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/**
 * Extracts a video frame using [MediaMetadataRetriever]. Blocking calls run on [ioDispatcher].
 *
 * @property ioDispatcher Dispatcher for blocking retriever work; defaults to the io dispatcher of [DispatcherProviders.provider].
 */
class VideoFrameExtractor(private val ioDispatcher: CoroutineContext = DispatcherProviders.provider().io) : FrameExtractor {

    /**
     * Returns a frame at [timeMs] from [path].
     *
     * @param path Local video file path.
     * @param timeMs Playback position in milliseconds.
     * @return A [Bitmap], or null if it is not available.
     */
    override suspend fun extractFrame(path: String, timeMs: Long): Bitmap? = withContext(ioDispatcher) {
        // A new retriever per call, released in the finally block on every path.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            // O_MR1 and later take the exact frame; older versions fall back to the nearest sync
            // frame, which may lie before or after timeMs.
            val option = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                MediaMetadataRetriever.OPTION_CLOSEST
            } else {
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            }
            // Time is in microseconds, e.g. 1500 ms becomes 1_500_000.
            retriever.getFrameAtTime(timeMs * 1_000, option)
        } catch (e: Exception) {
            MolocoLogger.warn(TAG, "Failed to extract freeze frame at ${timeMs}ms", e)
            null
        } finally {
            // Failures while releasing the retriever are ignored.
            runCatching { retriever.release() }
        }
    }

    companion object {
        private const val TAG = "VideoFrameExtractor"
    }
}
