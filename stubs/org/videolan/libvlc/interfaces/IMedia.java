// Stand-in for the LibVLC media engine (it decodes nothing): a media item. Its tracks, duration and meta
// are only what it was given; nothing is read from the media itself.
package org.videolan.libvlc.interfaces;

import android.net.Uri;

/**
 * Unlike LibVLC's IMedia, this stub offers no way to parse the media or add options to it.
 */
public interface IMedia extends IVLCObject<IMedia.Event> {
    int getTrackCount();

    /** @return the track at index, or null when there is none. */
    Track getTrack(int index);

    /** @return the duration in milliseconds, or -1 when it is unknown. */
    long getDuration();

    Slave[] getSlaves();

    Uri getUri();

    int getType();

    String getMeta(int id);

    /**
     * Only File and Directory here; LibVLC also defines Unknown, Disc, Stream and Playlist.
     */
    class Type {
        public static final int File = 1;
        public static final int Directory = 2;
    }

    /**
     * LibVLC also has Skipped, which is missing here.
     */
    class ParsedStatus {
        public static final int Failed = 2;
        public static final int Timeout = 3;
        public static final int Done = 4;
    }

    class Meta {
        public static final int Title = 0;
        public static final int Artist = 1;
        public static final int Genre = 2;
        public static final int Copyright = 3;
        public static final int Album = 4;
        public static final int TrackNumber = 5;
        public static final int Description = 6;
        public static final int Rating = 7;
        public static final int Date = 8;
        public static final int Setting = 9;
        public static final int URL = 10;
        public static final int Language = 11;
        public static final int NowPlaying = 12;
        public static final int Publisher = 13;
        public static final int EncodedBy = 14;
        public static final int ArtworkURL = 15;
        public static final int TrackID = 16;
        public static final int TrackTotal = 17;
        public static final int Director = 18;
        public static final int Season = 19;
        public static final int Episode = 20;
        public static final int ShowName = 21;
        public static final int Actors = 22;
        public static final int AlbumArtist = 23;
        public static final int DiscNumber = 24;
        public static final int MAX = 25;
    }

    abstract class Track {
        /**
         * LibVLC also defines Unknown (-1), which is missing here.
         */
        public static class Type {
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;
        }

        public final int type;
        public final String codec;
        public final String originalCodec;
        public final int fourcc;
        public final int id;
        public final int profile;
        public final int level;
        public final int bitrate;
        public final String language;
        public final String description;

        Track(int type, String codec, String originalCodec, int fourcc, int id, int profile, int level,
              int bitrate, String language, String description) {
            this.type = type;
            this.codec = codec;
            this.originalCodec = originalCodec;
            this.fourcc = fourcc;
            this.id = id;
            this.profile = profile;
            this.level = level;
            this.bitrate = bitrate;
            this.language = language;
            this.description = description;
        }
    }

    class AudioTrack extends Track {
        public final int channels;
        public final int rate;

        public AudioTrack(String codec, String originalCodec, int fourcc, int id, int profile, int level, int bitrate,
                   String language, String description, int channels, int rate) {
            super(Track.Type.Audio, codec, originalCodec, fourcc, id, profile, level, bitrate, language, description);
            this.channels = channels;
            this.rate = rate;
        }
    }

    class VideoTrack extends Track {
        public final int height;
        public final int width;
        public final int sarNum;
        public final int sarDen;
        public final int frameRateNum;
        public final int frameRateDen;
        public final int orientation;
        public final int projection;

        public VideoTrack(String codec, String originalCodec, int fourcc, int id, int profile, int level, int bitrate,
                   String language, String description, int height, int width, int sarNum, int sarDen,
                   int frameRateNum, int frameRateDen, int orientation, int projection) {
            super(Track.Type.Video, codec, originalCodec, fourcc, id, profile, level, bitrate, language, description);
            this.height = height;
            this.width = width;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.frameRateNum = frameRateNum;
            this.frameRateDen = frameRateDen;
            this.orientation = orientation;
            this.projection = projection;
        }
    }

    /** An extra file played along with the media: a subtitle or an audio track. */
    class Slave {
        public static class Type {
            public static final int Subtitle = 0;
            public static final int Audio = 1;
        }

        public final int type;
        public final String uri;

        public Slave(int type, String uri) {
            this.type = type;
            this.uri = uri;
        }
    }

    /**
     * Only ParsedChanged here; LibVLC's media events also include MetaChanged and DurationChanged,
     * among others.
     */
    class Event extends AbstractVLCEvent {
        public static final int ParsedChanged = 3;

        private final int parsedStatus;

        public Event(int type, int parsedStatus) {
            super(type);
            this.parsedStatus = parsedStatus;
        }

        public int getParsedStatus() {
            return parsedStatus;
        }
    }

    interface EventListener extends AbstractVLCEvent.Listener<IMedia.Event> {
    }
}
