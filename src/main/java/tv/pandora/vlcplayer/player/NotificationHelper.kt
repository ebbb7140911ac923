/*
 * Builds the playback notification and registers the channel it posts to.
 * createPlaybackNotification assembles title, description, cover and five actions in a fixed
 * order: two app-level broadcasts and three media-button intents. It can also wrap them in a media
 * style tied to the session token. On Android O and later, createNotificationChannels must run
 * before the result is posted, since the builder targets the "<package>.playback" channel it
 * creates. The builder is returned unposted; the caller posts it.
 */
package tv.pandora.vlcplayer.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

import org.videolan.libvlc.util.AndroidUtil

import tv.pandora.vlcplayer.R

object NotificationHelper {
    /**
     * Joins artist and album with " - " only when both are present: ("A","B") gives "A - B",
     * ("A","") gives "A", ("","B") gives "B", and two empty strings give "".
     */
    private fun getMediaDescription(artist: String, album: String): String {
        val hasArtist = artist.isNotEmpty()
        val hasAlbum = album.isNotEmpty()
        if (!hasAlbum && !hasArtist) return ""
        val builder = StringBuilder(if (hasArtist) artist else "")
        if (hasArtist && hasAlbum)
            builder.append(" - ")
        if (hasAlbum)
            builder.append(album)
        return builder.toString()
    }

    /**
     * One shared buffer, cleared with setLength(0) at the start of each call and used only for the
     * ticker text.
     */
    private val sb =  StringBuilder()
    fun createPlaybackNotification(
            ctx: Context,
            title: String?,
            artist: String?,
            album: String?,
            cover: Bitmap?,
            playing: Boolean,
            sessionToken: MediaSessionCompat.Token?,
            spi: PendingIntent?,
            progress: Int?,
            currentRepeatStatus: Int = 0
    ): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(ctx, "${ctx.applicationContext.packageName}.playback")
        sb.setLength(0)
        // Null parts become empty, so with neither title nor artist the ticker is still " - ".
        sb.append(title ?: "").append(" - ").append(artist ?: "")
        builder.setSmallIcon(R.drawable.kmp_basic)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(title)
                .setContentText(getMediaDescription(artist ?: "", album ?: ""))
                .setLargeIcon(cover)
                .setTicker(sb.toString())
                .setAutoCancel(!playing)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setColor(Color.BLACK)
                .addAction(NotificationCompat.Action.Builder(
                        if (currentRepeatStatus == 3) R.drawable.ic_shuffle_sel else R.drawable.ic_shuffle_nor,
                        "Shuffle",
                        PendingIntent.getBroadcast(ctx, 100, Intent("custom_action_shuffle").setPackage(ctx.packageName),
                        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                ).build()
                ).addAction(NotificationCompat.Action(
                        R.drawable.ic_prev_weltabex,
                        "Previous",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(ctx, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                ))
        spi?.let { builder.setContentIntent(spi)}
        // Both branches send the same ACTION_PLAY_PAUSE key; only the icon and label follow the
        // playing flag.
        if (playing)
            builder.addAction(NotificationCompat.Action(
                    R.drawable.ic_pause,
                    "Pause",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(ctx, PlaybackStateCompat.ACTION_PLAY_PAUSE)
            ))
        else builder.addAction(NotificationCompat.Action(
                R.drawable.ic_play,
                "Play",
                MediaButtonReceiver.buildMediaButtonPendingIntent(ctx, PlaybackStateCompat.ACTION_PLAY_PAUSE)
        ))
        builder.addAction(NotificationCompat.Action(
                R.drawable.ic_next_weltabex,
                "Next",
                MediaButtonReceiver.buildMediaButtonPendingIntent(ctx, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
        ))
        builder.addAction(NotificationCompat.Action.Builder(
                when (currentRepeatStatus) {
                    0 -> R.drawable.ic_repeat_sel_sequence
                    1 -> R.drawable.ic_repeat_sel_all
                    3, 4 -> R.drawable.ic_repeat_nor
                    else -> R.drawable.ic_repeat_sel_one
                },
                "Sequence",
                PendingIntent.getBroadcast(ctx, 101, Intent("custom_action_sequence").setPackage(ctx.packageName),
                        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        ).build())

        if (AndroidDevices.showMediaStyle) {
            val style = MediaStyle()
                    .setShowActionsInCompactView(1, 2, 3)
                    .setShowCancelButton(true)
            // Ongoing is set only on the media-style path; otherwise the notification stays
            // dismissable.
            builder.setOngoing(true)
            if (sessionToken != null)
                style.setMediaSession(sessionToken)
            builder.setStyle(style)
        }
        return builder
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannels(appCtx: Context) {
        // Returns early below Android O, where channels do not exist.
        if (!AndroidUtil.isOOrLater) return
        // This id must equal the one used in createPlaybackNotification, or notifications built
        // there would target a channel that was never created.
        val playbackChannel = NotificationChannel("${appCtx.packageName}.playback",
                "Playback",
                NotificationManager.IMPORTANCE_LOW)
        playbackChannel.description = "Playback controls"
        playbackChannel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        val notificationManager = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager!!.createNotificationChannel(playbackChannel)
    }
}
