/*
 * Loads a widget's cover art in a coroutine and writes either that image or a default cover into
 * the RemoteViews. It then resets the timeline and pushes the update through the widget provider.
 * The views change off the caller's thread, so they are not yet updated when this function
 * returns.
 */
package tv.pandora.vlcplayer.player

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.widget.RemoteViews

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import tv.pandora.vlcplayer.R

internal fun loadWidgetCover(
        artworkMrl: String,
        widgetProvider: VideoWidgetProvider,
        views: RemoteViews,
        context: Context,
        defaultCover: Int,
        partial: Boolean,
) {
    // Launched in GlobalScope, so the work is not cancelled with any caller's lifecycle.
    GlobalScope.launch {
        // Read in the coroutine, off the calling thread. The result chooses between the cover and
        // the default image.
        val cover = readCoverBitmap(Uri.decode(artworkMrl), 512)
        if (cover != null) {
            widgetProvider.updateCoverImage(cover, views, context)
        } else {
            // Fallback path: the widget gets two fixed colours and the default resource, rounded
            // the same way as a cover.
            widgetProvider.updateWidgetColor(context, views,
                    Color.rgb(0x78, 0x49, 0xCB),
                    Color.rgb(0x1a, 0x05, 0x51))
            val defaultBitmap = BitmapFactory.decodeResource(context.resources, defaultCover)
            views.setImageViewBitmap(R.id.cover,
                    widgetProvider.getRoundedCoverImage(defaultBitmap)
            )
            // Only the "SquareType3" widget also gets a black rounded background image.
            if (widgetProvider.getWidgetType() == "SquareType3")
                views.setImageViewBitmap(R.id.cover_background,
                        widgetProvider.getRoundedCoverImage(null, Color.rgb(0x00, 0x00, 0x00)))
        }
        // Both paths reset the timeline to 0 of 100 before the update is applied with the caller's
        // partial flag.
        views.setProgressBar(R.id.timeline, 100, 0, false)
        widgetProvider.applyUpdate(context, views, partial)
    }
}
