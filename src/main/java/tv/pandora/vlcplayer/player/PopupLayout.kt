/*
 * Shows a player as a floating overlay window that the user can drag and pinch to resize. The view
 * adds itself to the WindowManager when constructed, and close() removes it. Each drag step
 * records which screen corner the popup is nearest and how far it is from that corner's edges.
 * setViewSize uses that anchor to place the window whenever its size changes. A pinch stretches
 * the window to the screen edges while the child views grow; onScaleEnd then fits the window back
 * around them and reclassifies the size as Small, Medium or Big.
 */
package tv.pandora.vlcplayer.player

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat
import tv.pandora.vlcplayer.R
import kotlin.math.abs

class PopupLayout : ConstraintLayout, CustomScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    private val windowManager = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Read on first use, so it is valid only after the constructor's addView has set this view's
     * layoutParams; every later change of position or size goes through this object and
     * updateViewLayout.
     */
    private val wmLayoutParams by lazy { layoutParams as WindowManager.LayoutParams }
    private val scaleGestureDetector = CustomScaleGestureDetector(context, this)
    /**
     * Must be assigned before the first touch arrives, because onTouch consults it before its own
     * drag handling; if it is unset, the resulting exception is caught and the touch is reported
     * as unhandled.
     */
    lateinit var gestureDetector: GestureDetectorCompat
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Corner the popup is anchored to and its distance, in pixels, from that corner's edges.
     * onTouch updates these on each drag step and setViewSize uses them to place a resized window,
     * so a popup dragged near the right edge grows leftwards.
     */
    private var horizontalAlign = HorizontalAlign.Left
    private var verticalAlign = VerticalAlign.Bottom
    private var horizontalMargin = 0
    private var verticalMargin = 0
    /**
     * Window position and raw touch point captured on ACTION_DOWN; each move adds the finger's
     * displacement to the captured position.
     */
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    /**
     * True from ACTION_DOWN until a pinch starts, so a pinch cannot turn into a drag until the
     * finger is lifted and pressed again.
     */
    private var movable = false
    private var bigSize2 = 0
    /**
     * Width divided by height of the content. It starts at 0.0, which the size helpers treat like
     * a wide ratio, and each assignment resizes the popup.
     */
    var aspectRatio = 0.0
        set(value) {
            // Clamp to the supported range and switch the guideline between square and 4:3
            val ratio = maxOf(minOf(value, 2.4), 0.5)
            // An input of 3.0 is stored as 2.4 and selects 4:3, while 1.0 selects 1:1.
            field = ratio
            (guideline.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio =
                if (ratio < 4.0 / 3) "1:1" else "4:3"
            // The clamp leaves ratio at 0.5 or more, so this resets the size to Medium for every
            // tall ratio. The larger side is then passed for both dimensions, and setViewSize
            // derives the other one from the ratio.
            if (ratio > 0.0 && ratio < 1.0) {
                popupWidth = getMediumSize()
                popupHeight = getMediumSize()
            }
            setViewSize(maxOf(popupWidth, popupHeight), maxOf(popupWidth, popupHeight))
        }
    private var sizeType = SizeType.Medium
    private val sizeButton by lazy { findViewById<ImageView>(R.id.popup_size) }
    val videoView by lazy { findViewById<SurfaceView>(R.id.player_surface) }
    val coverView by lazy { findViewById<ImageView>(R.id.cover) }
    val backgroundView by lazy { findViewById<View>(R.id.popup_background) }
    val rewind10SecButton by lazy { findViewById<ImageView>(R.id.popup_rewind10sec) }
    val forward10SecButton by lazy { findViewById<ImageView>(R.id.popup_forward10sec) }
    val playPauseButton by lazy { findViewById<ImageView>(R.id.video_play_pause) }
    val smallSizeFlag by lazy { findViewById<ImageView>(R.id.small_size_flag) }
    /**
     * Looked up from the platform's status bar dimension; updateScreenSize removes it from the
     * usable height in landscape.
     */
    private val statusBarHeight: Int =
        resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"))

    private val guideline by lazy { findViewById<View>(R.id.guideline) }
    /**
     * When false, setViewSize and onScale shrink the video surface to 1 by 1 pixel, while the
     * cover and background still take the full popup size.
     */
    var isVideo = true

    /**
     * Base length for the presets: the shorter screen side when aspectRatio is 0.0 or above 1,
     * otherwise the longer side. On a 1080 by 2340 screen, 16:9 content gives 1080 and a ratio of
     * 0.5625 gives 2340.
     */
    private fun getDefaultSize() = if (aspectRatio == 0.0 || aspectRatio > 1.0) {
        minOf(screenWidth, screenHeight)
    } else {
        maxOf(screenWidth, screenHeight)
    }

    /**
     * Presets are fractions of getDefaultSize. For wide content, Big, Medium and Small are 1.0,
     * 0.66 and 0.5; for tall content they are 0.66, 0.5 and 0.3. A base of 1080 for wide content
     * yields 1080, 712 and 540.
     */
    private fun getBigSize() = (if (aspectRatio == 0.0 || aspectRatio > 1.0) {
        getDefaultSize().toDouble()
    } else {
        getDefaultSize() * 6.6 / 10
    }).toInt()

    private fun getMediumSize() = (if (aspectRatio == 0.0 || aspectRatio > 1.0) {
        getDefaultSize() * 6.6 / 10
    } else {
        getDefaultSize() * 5.0 / 10
    }).toInt()

    private fun getSmallSize() = (if (aspectRatio == 0.0 || aspectRatio > 1.0) {
        getDefaultSize() * 5.0 / 10
    } else {
        getDefaultSize() * 3.0 / 10
    }).toInt()

    /**
     * Lower bound for the clamped side in setViewSize, 40 percent of Big; with Big at 1080 it is
     * 432.
     */
    private fun getMinimumSize() = (getBigSize() * 4.0 / 10).toInt()

    /**
     * Both are still 0 when the constructors build the window parameters, so the window is added
     * with zero size.
     */
    private var popupWidth = 0
    private var popupHeight = 0

    /**
     * Preset size for the current sizeType; onScaleEnd compares the pinched size against it.
     */
    private fun getDefaultPopupSize() = when (sizeType) {
        SizeType.Small -> getSmallSize()
        SizeType.Medium -> getMediumSize()
        SizeType.Big -> getBigSize()
    }

    private fun getPopupSizeChanged(): Boolean {
        return (aspectRatio > 1.0 && getDefaultPopupSize() != popupWidth) || (aspectRatio <= 1.0 && getDefaultPopupSize() != popupHeight)
    }

    /**
     * Adds the view as a non-focusable overlay window, using the application overlay type from
     * Android O and the phone type before it. Gravity START or TOP makes x and y offsets from the
     * top-left corner, which the anchor and containInScreen math assume. addView must come before
     * updateScreenSize, whose updateViewLayout needs the view attached and whose wmLayoutParams is
     * read from what addView set. The Medium size computed last depends on the screen size just
     * read; nothing here applies it until setViewSize runs.
     */
    constructor(context: Context) : super(context) {
        val params: WindowManager.LayoutParams
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = WindowManager.LayoutParams(popupWidth, popupHeight, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE)
        } else {
            params = WindowManager.LayoutParams(popupWidth, popupHeight, WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE)
        }
        params.gravity = Gravity.START or Gravity.TOP
        setOnTouchListener(this)
        windowManager.addView(this, params)
        updateScreenSize()
        popupWidth = getMediumSize()
        popupHeight = getMediumSize()
    }

    /**
     * Same steps as the single-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        val params: WindowManager.LayoutParams
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = WindowManager.LayoutParams(popupWidth, popupHeight, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE)
        } else {
            params = WindowManager.LayoutParams(popupWidth, popupHeight, WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE)
        }
        params.gravity = Gravity.START or Gravity.TOP
        setOnTouchListener(this)
        windowManager.addView(this, params)
        updateScreenSize()
        popupWidth = getMediumSize()
        popupHeight = getMediumSize()
    }

    /**
     * Same steps as the single-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        val params: WindowManager.LayoutParams
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = WindowManager.LayoutParams(popupWidth, popupHeight, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE)
        } else {
            params = WindowManager.LayoutParams(popupWidth, popupHeight, WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE)
        }
        params.gravity = Gravity.START or Gravity.TOP
        setOnTouchListener(this)
        windowManager.addView(this, params)
        updateScreenSize()
        popupWidth = getMediumSize()
        popupHeight = getMediumSize()
    }

    /**
     * Detaches the overlay window. setViewSize, updateScreenSize and drags call updateViewLayout,
     * which the window manager only accepts for attached views, so none of them may run after
     * this.
     */
    fun close() {
        setKeepScreenOn(false)
        windowManager.removeView(this)
    }

    /**
     * Fits the popup to the requested size while keeping aspectRatio, then re-anchors it, resizes
     * the window and sizes the three child views to match.
     */
    private fun setViewSize(width: Int, height: Int) {
        // The operands group as (A and B) or (C and D). Above the Big size, content counts as wide
        // only if it is wider than the screen; otherwise it counts as wide whenever its ratio
        // exceeds 1. The result decides whether the width or the height is clamped.
        val isLandscapeVideo = maxOf(width, height) > getBigSize() && aspectRatio > (1.0 * screenWidth / screenHeight) || maxOf(width, height) <= getBigSize() && aspectRatio > 1.0
        if (isLandscapeVideo) {
            // Width is clamped between getMinimumSize() and the screen width, and the height
            // follows it. With aspectRatio 16/9, a width of 712 gives a height of 400.
            popupWidth = maxOf(minOf(screenWidth, width), getMinimumSize())
            popupHeight = (popupWidth / aspectRatio).toInt()
        } else {
            // Tall case: the height is clamped and the width follows. With ratio 0.5625, a height
            // of 1170 gives a width of 658.
            popupHeight = maxOf(minOf(screenHeight, height), getMinimumSize())
            popupWidth = (popupHeight * aspectRatio).toInt()
        }
        // The seek buttons are hidden at Small width or narrower; otherwise they follow the
        // play/pause button's visibility.
        if (popupWidth <= getSmallSize()) {
            rewind10SecButton.visibility = View.INVISIBLE
            forward10SecButton.visibility = View.INVISIBLE
        } else {
            if (playPauseButton.visibility == View.VISIBLE) {
                rewind10SecButton.visibility = View.VISIBLE
                forward10SecButton.visibility = View.VISIBLE
            } else {
                rewind10SecButton.visibility = View.INVISIBLE
                forward10SecButton.visibility = View.INVISIBLE
            }
        }
        // The screen size is read again before positioning, so a rotation since the last read is
        // taken into account.
        updateScreenSize()
        // Place the window from its anchor: with Right alignment, screenWidth 1080, width 540 and
        // margin 40, x is 500. containInScreen then pulls the window back if it still overflows
        // the right or bottom edge.
        wmLayoutParams.x =  if (horizontalAlign == HorizontalAlign.Left) horizontalMargin else screenWidth - popupWidth - horizontalMargin
        wmLayoutParams.y =  if (verticalAlign == VerticalAlign.Top) verticalMargin else screenHeight - popupHeight - verticalMargin
        containInScreen(popupWidth, popupHeight)
        wmLayoutParams.width = popupWidth
        wmLayoutParams.height = popupHeight
        windowManager.updateViewLayout(this, wmLayoutParams)

        var newParams = videoView.layoutParams
        newParams.width = if (isVideo) popupWidth else 1
        newParams.height = if (isVideo) popupHeight else 1
        videoView.measure(popupWidth, popupHeight)
        videoView.layoutParams = newParams

        newParams = coverView.layoutParams
        newParams.width = popupWidth
        newParams.height = popupHeight
        coverView.layoutParams = newParams

        newParams = backgroundView.layoutParams
        newParams.width = popupWidth
        newParams.height = popupHeight
        backgroundView.layoutParams = newParams
    }

    /**
     * Reads the display size and, in landscape, subtracts the status bar from the usable height,
     * so 2340 by 1080 with a 63 pixel bar gives 1017. It also pushes the current window parameters
     * to the window manager.
     */
    fun updateScreenSize() {
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        screenWidth = size.x
        screenHeight = size.y
        if (screenWidth > screenHeight) {
            screenHeight = screenHeight - statusBarHeight
        }
        bigSize2 = minOf(size.x, size.y - statusBarHeight)
        windowManager.updateViewLayout(this, wmLayoutParams)
    }

    /**
     * Feeds each event to the pinch detector first, then lets gestureDetector consume it; only
     * events it leaves unhandled reach the drag logic. Any exception makes the touch unhandled.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        try {
            scaleGestureDetector.onTouchEvent(event)
            if (gestureDetector.onTouchEvent(event)) {
                return true
            }

            when (event.action) {
                // Claiming the down event keeps the following move events coming to this listener;
                // the start positions and a fresh screen size are stored for them.
                MotionEvent.ACTION_DOWN -> {
                    movable = true
                    initialX = wmLayoutParams.x
                    initialY = wmLayoutParams.y
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    updateScreenSize()
                    return true
                }
                MotionEvent.ACTION_UP -> {  return true }
                MotionEvent.ACTION_MOVE -> {
                    // Ignored while a pinch is running, and also after one has begun in the same
                    // touch sequence.
                    if (movable && !scaleGestureDetector.isInProgress) {
                        wmLayoutParams.x = initialX + (event.rawX - initialTouchX).toInt()
                        wmLayoutParams.y = initialY + (event.rawY - initialTouchY).toInt()
                        containInScreen(wmLayoutParams.width, wmLayoutParams.height)
                        // The nearer horizontal edge becomes the anchor; on a tie the previous
                        // side stays. With screenWidth 1080, width 540 and x 100, the right gap is
                        // 440, so the popup anchors Left with margin 100.
                        val rightMargin = screenWidth - popupWidth - wmLayoutParams.x
                        horizontalAlign = when {
                            wmLayoutParams.x < rightMargin -> HorizontalAlign.Left
                            wmLayoutParams.x > rightMargin -> HorizontalAlign.Right
                            else -> horizontalAlign
                        }
                        horizontalMargin = if (horizontalAlign == HorizontalAlign.Left) wmLayoutParams.x else rightMargin

                        // Same rule vertically, choosing Top or Bottom by the smaller gap.
                        val bottomMargin = screenHeight - popupHeight - wmLayoutParams.y
                        verticalAlign = when {
                            wmLayoutParams.y < bottomMargin -> VerticalAlign.Top
                            wmLayoutParams.y > bottomMargin -> VerticalAlign.Bottom
                            else -> verticalAlign
                        }
                        verticalMargin = if (verticalAlign == VerticalAlign.Top) wmLayoutParams.y else bottomMargin
                        windowManager.updateViewLayout(this, wmLayoutParams)
                        return true
                    }
                    return false
                }
                else -> return false
            }
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Stops dragging and stretches the window from its current top-left corner to the right and
     * bottom screen edges, so child views grown in onScale are not cut off by the window. The
     * background becomes visible with a fully transparent color.
     */
    override fun onScaleBegin(detector: CustomScaleGestureDetector): Boolean {
        Log.e("PopupLayout", "onScaleBegin ")
        movable = false
        backgroundView.visibility = View.VISIBLE
        backgroundView.setBackgroundColor(Color.argb(0, 0, 0, 0))
        wmLayoutParams.width = screenWidth - wmLayoutParams.x
        wmLayoutParams.height = screenHeight - wmLayoutParams.y
        windowManager.updateViewLayout(this, wmLayoutParams)
        return true
    }

    override fun onScale(detector: CustomScaleGestureDetector): Boolean {
        // Only half of the pinch factor is applied to the popup
        val scale = (detector.scaleFactor - 1.0) / 2 + 1
        // Resizes only when the width would change by more than one pixel. With width 712 and a
        // factor of 1.2, scale is 1.1 and the width becomes 783; the height is always derived from
        // the width, 440 at ratio 16/9. The window itself is not resized here.
        if (abs(popupWidth - (popupWidth * scale).toInt()) > 1) {
            popupWidth = (popupWidth * scale).toInt()
            popupHeight = (popupWidth / aspectRatio).toInt()
            Log.e("PopupLayout", "onScale width: $popupWidth, height: $popupHeight}, scale:$scale")
            videoView.measure(popupWidth, popupHeight)
            var newLayoutParams = videoView.layoutParams
            newLayoutParams.width = if (isVideo) popupWidth else 1
            newLayoutParams.height = if (isVideo) popupHeight else 1
            videoView.layoutParams = newLayoutParams

            newLayoutParams = coverView.layoutParams
            newLayoutParams.width = popupWidth
            newLayoutParams.height = popupHeight
            coverView.layoutParams = newLayoutParams

            newLayoutParams = backgroundView.layoutParams
            // The background is cut to the stretched window's extent, while the video and cover
            // keep the full pinched size.
            newLayoutParams.width = minOf(popupWidth, screenWidth - wmLayoutParams.x)
            newLayoutParams.height = minOf(popupHeight, screenHeight - wmLayoutParams.y)
            backgroundView.layoutParams = newLayoutParams
        }
        return true
    }

    /**
     * setViewSize first clamps the pinched size, re-anchors the popup and shrinks the window back
     * around it. The size is then classified against the preset of the type in force before the
     * pinch. The popup keeps its pinched size rather than snapping to a preset.
     */
    override fun onScaleEnd(detector: CustomScaleGestureDetector) {
        setViewSize(popupWidth, popupHeight)
        backgroundView.setBackgroundColor(Color.argb(0, 0, 0, 0))

        val currentSize = maxOf(popupWidth, popupHeight)
        // For example, Medium at 712 pinched to 800 gives 1.12, above 1.1, so the type becomes
        // Big. From Small the thresholds are 1.5 for Big and 1.25 for Medium; from Big they are
        // 0.7 for Small and 0.85 for Medium.
        var ratio = currentSize.toDouble() / getDefaultPopupSize()

        Log.e("PopupLayout", "onScaleEnd sizeType = ${sizeType.name}, currentSize = $currentSize, defaultPopupSize = ${getDefaultPopupSize()} Ratio : $ratio")
        if (sizeType == SizeType.Small) {
            if (ratio > 1.5) {
                sizeType = SizeType.Big
                smallSizeFlag.visibility = View.GONE
            } else if (ratio > 1.25) {
                sizeType = SizeType.Medium
                smallSizeFlag.visibility = View.GONE
            } else {
                sizeType = SizeType.Small
                smallSizeFlag.visibility = View.INVISIBLE
            }
        } else if (sizeType == SizeType.Medium) {
            if (ratio > 1.1) {
                sizeType = SizeType.Big
                smallSizeFlag.visibility = View.GONE
            } else if (ratio < 0.9) {
                sizeType = SizeType.Small
                smallSizeFlag.visibility = View.INVISIBLE
            } else {
                sizeType = SizeType.Medium
                smallSizeFlag.visibility = View.GONE
            }
        } else if (sizeType == SizeType.Big) {
            if (ratio < 0.7) {
                sizeType = SizeType.Small
                smallSizeFlag.visibility = View.INVISIBLE
            } else if (ratio < 0.85) {
                sizeType = SizeType.Medium
                smallSizeFlag.visibility = View.GONE
            } else {
                sizeType = SizeType.Big
                smallSizeFlag.visibility = View.GONE
            }
        }
    }

    /**
     * Moves the window back when its right or bottom edge passes the screen; only those two edges
     * are checked.
     */
    private fun containInScreen(width: Int, height: Int) {
        if (wmLayoutParams.x + width > screenWidth)
            wmLayoutParams.x = screenWidth - width
        if (wmLayoutParams.y + height > screenHeight)
            wmLayoutParams.y = screenHeight - height
    }

    /**
     * Steps to the next SizeType in declaration order, wrapping around, and applies its preset
     * size. Both arguments get the same preset, and setViewSize keeps whichever side matches the
     * content shape and derives the other.
     */
    fun changeSize() {
        sizeType = SizeType.values()[(sizeType.ordinal + 1) % SizeType.values().size]
        setViewSize(getDefaultPopupSize(), getDefaultPopupSize())
        // The Small case hides the seek buttons whatever width setViewSize produced. In the other
        // case, a hidden play/pause button leaves them as setViewSize set them.
        if (sizeType == SizeType.Small) {
            rewind10SecButton.visibility = View.INVISIBLE
            forward10SecButton.visibility = View.INVISIBLE
            smallSizeFlag.visibility = View.INVISIBLE
        } else {
            if (playPauseButton.visibility == View.VISIBLE) {
                rewind10SecButton.visibility = View.VISIBLE
                forward10SecButton.visibility = View.VISIBLE
            }
            smallSizeFlag.visibility = View.GONE
        }
    }

    /**
     * Like changeSize, but applies the given type directly; the parameter shadows the property,
     * hence this.sizeType.
     */
    fun changeSizeTo(sizeType: SizeType) {
        this.sizeType = sizeType
        setViewSize(getDefaultPopupSize(), getDefaultPopupSize())
        if (sizeType == SizeType.Small) {
            rewind10SecButton.visibility = View.INVISIBLE
            forward10SecButton.visibility = View.INVISIBLE
            smallSizeFlag.visibility = View.INVISIBLE
        } else {
            if (playPauseButton.visibility == View.VISIBLE) {
                rewind10SecButton.visibility = View.VISIBLE
                forward10SecButton.visibility = View.VISIBLE
            }
            smallSizeFlag.visibility = View.GONE
        }
    }
}
