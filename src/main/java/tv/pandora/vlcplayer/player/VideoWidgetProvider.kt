/*
 * Drives the home-screen widgets from the running PlaybackService, which it reads through the
 * service flow instead of binding. Widget button taps come back as broadcasts to the same provider
 * class and become play/pause, next or previous on the service. The service in turn calls update
 * for a full redraw and updateProgress for the timeline alone. Subclasses only choose a layout and
 * a type name, and the type name decides whether the cover gets a black backing square.
 * readCoverBitmap also supplies the service's notification and session artwork.
 */
package tv.pandora.vlcplayer.player

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.widget.RemoteViews

import java.io.File

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.ObsoleteCoroutinesApi

import tv.pandora.vlcplayer.R

/**
 * Decodes the artwork file at path (a plain path or a file:// uri), scaled down by powers of two
 * while both sides stay at least size; null when there is none.
 */
internal fun readCoverBitmap(path: String, size: Int): Bitmap? {
    val file = File(path.removePrefix("file://"))
    if (path.isEmpty() || !file.isFile) return null
    // The first pass reads only the image size and allocates no pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    var sample = 1
    // Doubling stops before either side would drop under size: a 2000x1500 image with size 512
    // passes at 1000x750 but not at 500x375, so sample ends at 2. Sizes from a file that cannot be
    // decoded never pass, so sample stays 1.
    while (bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) sample *= 2
    return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
}

/**
 * Home-screen widget showing the current player's title, artist, cover and progress; its buttons act
 * on PlaybackService. One subclass per widget layout.
 */
@ExperimentalCoroutinesApi
@ObsoleteCoroutinesApi
abstract class VideoWidgetProvider(private val layoutId: Int) : AppWidgetProvider() {
    abstract fun getWidgetType(): String

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // With no running service, the widget is drawn empty with a play icon.
        val service = PlaybackService.service.value
        update(context, service?.getPlayer(), service?.isPlaying == true)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val service = PlaybackService.service.value
        // With no service a tap does nothing. Other actions, including the system's update
        // broadcast, go to AppWidgetProvider, which dispatches them to onUpdate and the like.
        when (intent.action) {
            ACTION_PLAY_PAUSE -> if (service?.isPlaying == true) service.pause() else service?.play()
            ACTION_FORWARD -> service?.next()
            ACTION_BACKWARD -> service?.previous()
            else -> super.onReceive(context, intent)
        }
    }

    /** Rebuilds the whole widget for player (null: nothing playing). */
    fun update(context: Context, player: VideoPlayer?, playing: Boolean) {
        val views = RemoteViews(context.packageName, layoutId)
        views.setTextViewText(R.id.songName, player?.title ?: "")
        views.setTextViewText(R.id.artist, player?.artist ?: "")
        views.setImageViewResource(R.id.play_pause, if (playing) R.drawable.ic_pause_nor else R.drawable.ic_play_nor)
        views.setOnClickPendingIntent(R.id.play_pause, actionIntent(context, ACTION_PLAY_PAUSE, 0))
        views.setOnClickPendingIntent(R.id.forward, actionIntent(context, ACTION_FORWARD, 1))
        views.setOnClickPendingIntent(R.id.backward, actionIntent(context, ACTION_BACKWARD, 2))
        // With no player or no cover, an empty path goes to loadWidgetCover along with the default
        // art.
        loadWidgetCover(player?.cover ?: "", this, views, context, R.drawable.widget_default_art, false)
    }

    /** Moves only the timeline. */
    fun updateProgress(context: Context, position: Long, duration: Long) {
        // A zero or negative duration is skipped, which also keeps the division below from
        // dividing by zero.
        if (duration <= 0) return
        val views = RemoteViews(context.packageName, layoutId)
        // A percent out of 100: position 45000 of duration 180000 gives 25.
        views.setProgressBar(R.id.timeline, 100, (position * 100 / duration).toInt(), false)
        // A partial update changes only the timeline and keeps the title, cover and buttons
        // already shown.
        applyUpdate(context, views, true)
    }

    /**
     * The intent names the concrete subclass through javaClass, so taps return to the provider
     * that drew the widget; UPDATE_CURRENT refreshes any matching PendingIntent.
     */
    private fun actionIntent(context: Context, action: String, requestCode: Int) =
            PendingIntent.getBroadcast(context, requestCode, Intent(context, javaClass).setAction(action),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun updateCoverImage(cover: Bitmap, views: RemoteViews, context: Context) {
        views.setImageViewBitmap(R.id.cover, getRoundedCoverImage(cover))
        // Only the SquareType3 layout gets a black rounded square behind the cover.
        if (getWidgetType() == "SquareType3")
            views.setImageViewBitmap(R.id.cover_background, getRoundedCoverImage(null, Color.rgb(0x00, 0x00, 0x00)))
    }

    /** Tints the widget background with background and fills behind the cover with foreground. */
    fun updateWidgetColor(context: Context, views: RemoteViews, foreground: Int, background: Int) {
        // setColorFilter and setBackgroundColor are invoked by name through RemoteViews.setInt, so
        // the views in each layout must support those methods.
        views.setInt(R.id.play_widget_background, "setColorFilter", background)
        views.setInt(R.id.cover, "setBackgroundColor", foreground)
    }

    /** The bitmap with rounded corners; with no bitmap, a rounded square of color. */
    fun getRoundedCoverImage(bitmap: Bitmap?, color: Int = Color.TRANSPARENT): Bitmap? {
        val size = COVER_SIZE
        // The output has the bitmap's size, or a COVER_SIZE square when there is no bitmap.
        val output = Bitmap.createBitmap(bitmap?.width ?: size, bitmap?.height ?: size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rect = RectF(0f, 0f, output.width.toFloat(), output.height.toFloat())
        // The corner radius is a twelfth of the shorter side, so 512 gives about 42.7 pixels.
        val radius = minOf(output.width, output.height) / 12f
        paint.color = if (bitmap == null) color else Color.BLACK
        canvas.drawRoundRect(rect, radius, radius, paint)
        if (bitmap != null) {
            // SRC_IN keeps the bitmap only where the rounded rectangle was drawn, which cuts its
            // corners; the black paint only marks that shape.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
        }
        return output
    }

    /** Pushes views to every widget of this provider; partial merges them into what is shown. */
    fun applyUpdate(context: Context, views: RemoteViews, partial: Boolean) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(ComponentName(context, javaClass))
        // No placed widgets of this class means there is nothing to push.
        if (ids.isEmpty()) return
        if (partial) manager.partiallyUpdateAppWidget(ids, views) else manager.updateAppWidget(ids, views)
    }

    companion object {
        private const val COVER_SIZE = 512
        const val ACTION_PLAY_PAUSE = "tv.pandora.vlcplayer.widget.PLAY_PAUSE"
        const val ACTION_FORWARD = "tv.pandora.vlcplayer.widget.FORWARD"
        const val ACTION_BACKWARD = "tv.pandora.vlcplayer.widget.BACKWARD"
    }
}

/**
 * Each subclass is a separate provider with its own layout, so the system tracks its widgets apart
 * from the others.
 */
@ExperimentalCoroutinesApi
@ObsoleteCoroutinesApi
class VideoWidgetB : VideoWidgetProvider(R.layout.widget_b) {
    override fun getWidgetType() = "B"
}

@ExperimentalCoroutinesApi
@ObsoleteCoroutinesApi
class VideoWidgetMini : VideoWidgetProvider(R.layout.widget_mini) {
    override fun getWidgetType() = "Mini"
}

@ExperimentalCoroutinesApi
@ObsoleteCoroutinesApi
class VideoWidgetSquareType1 : VideoWidgetProvider(R.layout.widget_square_type1) {
    override fun getWidgetType() = "SquareType1"
}

@ExperimentalCoroutinesApi
@ObsoleteCoroutinesApi
class VideoWidgetSquareType2 : VideoWidgetProvider(R.layout.widget_square_type2) {
    override fun getWidgetType() = "SquareType2"
}

@ExperimentalCoroutinesApi
@ObsoleteCoroutinesApi
class VideoWidgetSquareType3 : VideoWidgetProvider(R.layout.widget_square_type3) {
    override fun getWidgetType() = "SquareType3"
}
