/*
 * Reads one media file's technical and descriptive metadata on whatever thread runs the task, then
 * hands the result to a callback. LibVLC parses the file and every track is copied into a
 * per-track map. Only when no track is video, jaudiotagger tags are read first and VLC metadata
 * fills the gaps, and artwork is resized and saved. The single result map is built up across these
 * steps, and the callback fires only after the Media and LibVLC objects are released.
 */
package tv.pandora.vlcplayer.mediaPath.MetaExtractor;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.interfaces.IMedia;

import tv.pandora.vlcplayer.mediaPath.FileUtils;

public class MetaExtractTask implements Runnable {
    private final Context context;
    private final String filename;
    /**
     * Neither groupKey nor id is used while extracting; both are passed back unchanged to the
     * callback so the caller can match results to requests.
     */
    private final String groupKey;
    private final String id;
    private final IMetaExtractFinish finishEvent;
    /**
     * Target width given to both artwork resize paths, for VLC's artwork file and for embedded tag
     * artwork.
     */
    private final int fixedWidth;
    /**
     * Used only to build the save path for artwork taken from the file's own tag.
     */
    private final String thumbnailRoot;

    /**
     * Only stores its arguments; no file access happens until run().
     */
    public MetaExtractTask(Context ctx, String thumRoot, String group, String ID, String path, int fw, IMetaExtractFinish finish) {
        filename = path;
        context = ctx;
        groupKey = group;
        id = ID;
        finishEvent = finish;
        fixedWidth = fw;
        thumbnailRoot = thumRoot;
    }
    /**
     * Called once at the end of each run(), on the thread that ran the task, whether extraction
     * succeeded or not.
     */
    public interface IMetaExtractFinish {
        void finish(boolean success,Map<String, Object> meta,String groupKey,String id,String path);
    }

    /**
     * Splits value into little-endian order, lowest byte first: 0x44434241 gives
     * {0x41,0x42,0x43,0x44}, which the track loop turns into the string "ABCD".
     */
    public byte [] intToByteArray(int value) {
        byte [] b = new byte [4];
        b[3] = (byte) (value >> 24);
        b[2] = (byte) (value >> 16);
        b[1] = (byte) (value >> 8);
        b[0] = (byte) (value);
        return b;
    }

    @Override
    public void run() {
        // Result map passed to the callback; after an exception part-way through it can hold a
        // partial set of entries.
        Map<String, Object> map = new HashMap<String, Object>();
        LibVLC libvlc = null;
        // Set to true only after every step below completes, so any exception leaves it false.
        boolean execResult = false;
        Media media = null;
        try {
            // A fresh LibVLC instance per task, released in the finally block below.
            libvlc = new LibVLC(context, null);
            media = new Media(libvlc, filename);
            // When parse() returns false nothing is added, so the callback gets an empty map and
            // success false.
            if (media.parse()) {
                int ntrack = media.getTrackCount();
                List<Map<String, Object>> trackList = new ArrayList<Map<String, Object>>();
                map.put("filename", filename);
                map.put("duration", media.getDuration());
                map.put("numberOfTrack", ntrack);
                map.put("tracks", trackList);

                boolean video = false;
                for (int i = 0; i < ntrack; ++i) {
                    IMedia.Track it = media.getTrack(i);
                    Map<String, Object> track = new HashMap<String, Object>();
                    track.put("fourcc", new String(intToByteArray(it.fourcc)));
                    track.put("codecName", it.codec);
                    track.put("bitrate", it.bitrate);
                    track.put("description", it.description);
                    track.put("id", it.id);
                    track.put("language", it.language);
                    track.put("level", it.level);
                    track.put("originalCodec", it.originalCodec);
                    track.put("profile", it.profile);
                    track.put("trackType", it.type);
                    // Any type other than Audio or Video, including unknown ones, is labelled
                    // "text".
                    track.put("type",it.type == IMedia.Track.Type.Audio ? "audio" : (it.type == IMedia.Track.Type.Video ? "video" : "text"));
                    if (it instanceof IMedia.AudioTrack) {
                        IMedia.AudioTrack audioTrack = (IMedia.AudioTrack) it;
                        track.put("rate", audioTrack.rate);
                        track.put("channelsNumber", audioTrack.channels);
                    } else if(it instanceof IMedia.VideoTrack) {
                        IMedia.VideoTrack videoTrack = (IMedia.VideoTrack)it;
                        track.put("height", videoTrack.height);
                        track.put("width", videoTrack.width);
                        track.put("sar_num", videoTrack.sarNum);
                        track.put("sar_den", videoTrack.sarDen);
                        track.put("frame_rate_num", videoTrack.frameRateNum);
                        track.put("frame_rate_den", videoTrack.frameRateDen);
                        track.put("orientation", videoTrack.orientation);
                        track.put("projection", videoTrack.projection);
                    }

                    // Sticky flag: once any track is video the whole file is treated as video and
                    // the tag and artwork steps below are skipped.
                    if (video == true || it.type == IMedia.Track.Type.Video)
                        video = true;
                    trackList.add(track);
                }
                map.put("type", video ? "video" : "audio");
                if (!video) {
// metadata
                    String title = null, artist = null, album = null, genre = null, lyrics = null, albumArtist = null;
                    Tag tag = null;
                    try {
                        // If the file has no tag, getTag() yields null and the next line throws;
                        // the catch below then leaves every tag field null, so VLC values are used
                        // instead.
                        AudioFile f = AudioFileIO.read(new File(filename));
                        tag = f.getTag();
                        if (!tag.getFirst(FieldKey.TITLE).isEmpty()) {
                            // Only non-empty tag values are converted; the raw field bytes go to
                            // StringUtil.convertEncoding with the decoded text as the last
                            // argument.
                            title = StringUtil.convertEncoding(tag.getFirstField(FieldKey.TITLE).getRawContent(), 11, tag.getFirst(FieldKey.TITLE));
                        }
                        if (!tag.getFirst(FieldKey.ARTIST).isEmpty()) {
                            artist = StringUtil.convertEncoding(tag.getFirstField(FieldKey.ARTIST).getRawContent(), 11, tag.getFirst(FieldKey.ARTIST));
                        }
                        if (!tag.getFirst(FieldKey.ALBUM).isEmpty()) {
                            album = StringUtil.convertEncoding(tag.getFirstField(FieldKey.ALBUM).getRawContent(), 11, tag.getFirst(FieldKey.ALBUM));
                        }
                        if (!tag.getFirst(FieldKey.GENRE).isEmpty()) {
                            genre = StringUtil.convertEncoding(tag.getFirstField(FieldKey.GENRE).getRawContent(), 11, tag.getFirst(FieldKey.GENRE));
                        }
                        if (!tag.getFirst(FieldKey.ALBUM_ARTIST).isEmpty()) {
                            albumArtist = StringUtil.convertEncoding(tag.getFirstField(FieldKey.ALBUM_ARTIST).getRawContent(), 11, tag.getFirst(FieldKey.ALBUM_ARTIST));
                        }
                        if (!tag.getFirst(FieldKey.LYRICS).isEmpty()) {
                            byte[] raw = tag.getFirstField(FieldKey.LYRICS).getRawContent();
                            // The text follows the descriptor and its terminator (two zero bytes in UTF-16).
                            int unit = raw[10] == 1 || raw[10] == 2 ? 2 : 1, at = 14;
                            while (at + unit < raw.length && (raw[at] != 0 || raw[at + unit - 1] != 0)) at += unit;
                            lyrics = StringUtil.convertEncoding(raw, at + unit, tag.getFirst(FieldKey.LYRICS));
                        }
                    } catch (Exception e) {
                        Log.e("MetaExtractTask", e.getMessage());
                    }

                    // Filling artist and album from VLC before the artwork check lets files
                    // without tags still qualify for artwork.
                    if (artist == null)
                        artist = media.getMeta(Media.Meta.Artist);
                    if (album == null)
                        album = media.getMeta(Media.Meta.Album);

                    String artworkPath = null;
                    // artwork
                    if ((artist != null && !artist.isEmpty()) && (album != null && !album.isEmpty())) {
                        try {
                            artworkPath = media.getMeta(Media.Meta.ArtworkURL);
                            boolean isExtracted = false;
                            if (artworkPath != null) {
                                artworkPath = URLDecoder.decode(artworkPath, "UTF-8");
                                artworkPath = artworkPath.replaceFirst("file://", "");
                                File realPath = new File(artworkPath);
                                if (realPath.exists()) {
                                    // Resizes VLC's artwork file in place, writing over the same
                                    // absolute path.
                                    isExtracted = MetaExtractUtil.resizeFixedWidthAndSave(realPath, fixedWidth, realPath.getAbsolutePath());
                                }
                            }

                            // Embedded tag artwork is the fallback, used only when VLC's artwork
                            // was absent, missing on disk or failed to save, and only when tags
                            // were read.
                            if (!isExtracted && tag != null) {
                                try {
                                    Artwork artwork = tag.getFirstArtwork();
                                    if (artwork != null) {
                                        // The save path comes from thumbnailRoot plus title,
                                        // artist and album; when the tag had no title, VLC's Title
                                        // meta is used.
                                        artworkPath = MetaExtractUtil.artworkPathForMediaItemWithTitle(thumbnailRoot, (title == null ? media.getMeta(Media.Meta.Title) : title), artist, album);
                                        isExtracted = MetaExtractUtil.resizeFixedWidthAndSave(artwork.getBinaryData(), fixedWidth, artworkPath);
                                    }
                                } catch (Exception e) {
                                    Log.e("MetaExtractTask", e.getMessage());
                                }
                            }

                            // keep the path only when an image was actually saved
                            if (!isExtracted)
                                artworkPath = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Map<String, Object> audioInfo = new HashMap<String, Object>();
                    audioInfo.put("artworkPath", artworkPath);

                    // When the tag had no title, VLC's Title meta is passed through
                    // FileUtils.getTitleWithFileName.
                    audioInfo.put("title", title == null ? FileUtils.getTitleWithFileName(media.getMeta(Media.Meta.Title)) : title);
                    audioInfo.put("artist", artist);
                    audioInfo.put("album", album);

                    audioInfo.put("genre", genre == null ? media.getMeta(Media.Meta.Genre) : genre);
                    // Always 0 for entries built here.
                    audioInfo.put("is_generated", 0);
                    audioInfo.put("lyrics", lyrics);

                    audioInfo.put("copyright", media.getMeta(Media.Meta.Copyright));
                    audioInfo.put("trackNumber", media.getMeta(Media.Meta.TrackNumber));
                    audioInfo.put("description", media.getMeta(Media.Meta.Description));
                    audioInfo.put("rating", media.getMeta(Media.Meta.Rating));
                    audioInfo.put("date", media.getMeta(Media.Meta.Date));
                    audioInfo.put("setting", media.getMeta(Media.Meta.Setting));
                    audioInfo.put("url", media.getMeta(Media.Meta.URL));
                    audioInfo.put("language", media.getMeta(Media.Meta.Language));
                    audioInfo.put("now_playing", media.getMeta(Media.Meta.NowPlaying));
                    audioInfo.put("publisher", media.getMeta(Media.Meta.Publisher));
                    audioInfo.put("encoded_by", media.getMeta(Media.Meta.EncodedBy));

                    audioInfo.put("track_id", media.getMeta(Media.Meta.TrackID));
                    audioInfo.put("track_total", media.getMeta(Media.Meta.TrackTotal));
                    audioInfo.put("director", media.getMeta(Media.Meta.Director));
                    audioInfo.put("season", media.getMeta(Media.Meta.Season));
                    audioInfo.put("episode", media.getMeta(Media.Meta.Episode));
                    audioInfo.put("show_name", media.getMeta(Media.Meta.ShowName));
                    audioInfo.put("actors", media.getMeta(Media.Meta.Actors));

                    // Like title and genre, the tag value wins and VLC's AlbumArtist is used only
                    // when the tag gave none.
                    audioInfo.put("album_artist", albumArtist == null ? media.getMeta(Media.Meta.AlbumArtist) : albumArtist);
                    audioInfo.put("disc_number", media.getMeta(Media.Meta.DiscNumber));
                    audioInfo.put("max", media.getMeta(Media.Meta.MAX));
                    map.put("audioInfo", audioInfo);
                }
                // Reached only after parse succeeded and, for audio files, audioInfo was stored.
                execResult = true;
            }
        } catch (Exception e) {
            // Any failure above is logged and the finally block still releases native objects.
            Log.e("", e.toString());
        } finally {
            if (media != null) {
                try {
                    // Media is released before LibVLC because it was created from that instance.
                    media.release();
                } catch (Exception e) {
                    // A failed release marks the whole run as failed even if the map was fully
                    // built.
                    execResult = false;
                    Log.e("", e.toString());
                }
            }
            if (libvlc != null)
                libvlc.release();
        }

        // Outside the try so the callback fires after success, parse failure or exception alike,
        // always after the native objects are released.
        if (finishEvent != null)
            finishEvent.finish(execResult, map,groupKey,id,filename);
    }
}
