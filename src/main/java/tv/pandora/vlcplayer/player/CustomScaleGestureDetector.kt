/*
 * Wraps the platform ScaleGestureDetector so that pinch callbacks deliver this wrapper, letting
 * listeners read isInProgress and scaleFactor through it. Touch events must be fed through
 * onTouchEvent for any callback to fire. Each callback is forwarded as is, including the return
 * values of begin and scale.
 */
package tv.pandora.vlcplayer.player

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector

/**
 * A pinch detector that hands itself to its listener; it delegates to android.view.ScaleGestureDetector.
 */
class CustomScaleGestureDetector(context: Context, private val listener: OnScaleGestureListener) {
    interface OnScaleGestureListener {
        fun onScaleBegin(detector: CustomScaleGestureDetector): Boolean
        fun onScale(detector: CustomScaleGestureDetector): Boolean
        fun onScaleEnd(detector: CustomScaleGestureDetector)
    }

    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
        // this@CustomScaleGestureDetector is needed because a plain this would be the anonymous
        // platform listener.
        override fun onScaleBegin(d: ScaleGestureDetector) = listener.onScaleBegin(this@CustomScaleGestureDetector)
        override fun onScale(d: ScaleGestureDetector) = listener.onScale(this@CustomScaleGestureDetector)
        override fun onScaleEnd(d: ScaleGestureDetector) = listener.onScaleEnd(this@CustomScaleGestureDetector)
    })

    val isInProgress: Boolean
        get() = detector.isInProgress

    val scaleFactor: Float
        get() = detector.scaleFactor

    fun onTouchEvent(event: MotionEvent): Boolean = detector.onTouchEvent(event)
}
