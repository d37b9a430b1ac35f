package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.freeze

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.DispatcherProviders
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Shows a frozen video frame once [isCompleted] becomes true and hides it otherwise.
 *
 * Extraction failures are silent; a successfully extracted frame is cached ([capturedFrame]).
 * No frame received -> nothing shows.
 *
 * Work runs in a scope on [dispatcher] that is created on attach and cancelled
 * (together with any pending extraction) on detach.
 *
 * @property localMediaResourcePath Local video file the frame is extracted from.
 * @property freezePositionProvider Playback position in ms to extract the frame at.
 * @property isCompleted Whether the video has completed; shows the frozen frame when true.
 * @property frameExtractor Extracts the video frame.
 * @property dispatcher Dispatcher of the overlay's scope.
 */
class FreezeFrameOverlay(
    context: Context,
    private val localMediaResourcePath: String,
    private val freezePositionProvider: () -> Long,
    private val isCompleted: StateFlow<Boolean>,
    private val frameExtractor: FrameExtractor = VideoFrameExtractor(),
    private val dispatcher: CoroutineContext = DispatcherProviders.provider().main()
) : ImageView(context) {

    internal var capturedFrame: Bitmap? = null
        private set

    private var loading = false

    private var scope: CoroutineScope? = null

    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        scaleType = ScaleType.FIT_CENTER

        visibility = INVISIBLE
    }

    private fun hide() {
        visibility = INVISIBLE
    }

    private fun showFreezeFrame() {
        val cached = capturedFrame
        if (cached != null) {
            setImageBitmap(cached)
            visibility = VISIBLE
            return
        }
        // Stops a second extraction if completion is re-emitted as true while one is still
        // pending.
        if (loading) {
            return
        }
        // Without a scope (not attached), nothing is extracted; on attach the StateFlow collector
        // replays the current value and calls this again.
        val activeScope = scope ?: return
        loading = true
        activeScope.launch {
            val frame = frameExtractor.extractFrame(
                path = localMediaResourcePath,
                timeMs = freezePositionProvider()
            )
            loading = false
            // A failed extraction is not cached, so the next true emission tries again.
            if (frame == null) {
                // No frame, overlay stays hidden.
                MolocoLogger.info(TAG, LOG_NO_FRAME)
                return@launch
            }
            // Completion may have turned false during extraction; the frame is then dropped and
            // not cached.
            if (!isCompleted.value) return@launch
            capturedFrame = frame
            setImageBitmap(frame)
            visibility = VISIBLE
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        scope = CoroutineScope(SupervisorJob() + dispatcher).also { s ->
            s.launch {
                isCompleted.collect { completed ->
                    if (completed) {
                        showFreezeFrame()
                    } else {
                        hide()
                    }
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scope?.cancel()
        scope = null
        // A cancelled extraction never reaches its own reset of loading, so without this a
        // reattached overlay would never extract again.
        loading = false
    }

    companion object {
        private const val TAG = "FreezeFrameOverlay"
        private const val LOG_NO_FRAME = "[freeze] no frame extracted \u2014 overlay stays hidden"
    }
}
