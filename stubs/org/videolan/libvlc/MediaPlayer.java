// Stand-in for the LibVLC media engine (it decodes nothing): the player. It keeps its state (media,
// time, position, rate, volume, selected tracks, delays, scale, picture and subtitle settings,
// equalizer, renderer) and returns it. play, pause, stop and seeking send the events the engine
// sends; time only moves when it is set. The tracks are the media's tracks followed by its slaves.
package org.videolan.libvlc;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer extends VLCObject<MediaPlayer.Event> {

    public static class Event extends AbstractVLCEvent {
        public static final int MediaChanged = 256;
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int PositionChanged = 268;
        public static final int SeekableChanged = 269;
        public static final int PausableChanged = 270;
        public static final int LengthChanged = 273;
        public static final int Vout = 274;
        public static final int ESAdded = 276;
        public static final int ESDeleted = 277;
        public static final int ESSelected = 278;

        private final float buffering;
        private final int esChangedType;
        private final int esChangedID;

        Event(int type) {
            this(type, 0f, -1, -1);
        }

        private Event(int type, float buffering, int esChangedType, int esChangedID) {
            super(type);
            this.buffering = buffering;
            this.esChangedType = esChangedType;
            this.esChangedID = esChangedID;
        }

        /** Percent buffered, for Buffering. */
        public float getBuffering() {
            return buffering;
        }

        /** The IMedia.Track.Type of the track, for ESAdded, ESDeleted and ESSelected. */
        public int getEsChangedType() {
            return esChangedType;
        }

        /** The id of the track, for ESAdded, ESDeleted and ESSelected (-1: none selected). */
        public int getEsChangedID() {
            return esChangedID;
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<MediaPlayer.Event> {
    }

    public enum ScaleType {
        SURFACE_BEST_FIT,
        SURFACE_FIT_SCREEN,
        SURFACE_FILL,
        SURFACE_16_9,
        SURFACE_4_3,
        SURFACE_16_10,
        SURFACE_221_1,
        SURFACE_235_1,
        SURFACE_239_1,
        SURFACE_5_4,
        SURFACE_ORIGINAL
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Title {
        public final long duration;
        public final String name;
        private final boolean interactive;
        private final boolean menu;

        public Title(long duration, String name, boolean interactive, boolean menu) {
            this.duration = duration;
            this.name = name;
            this.interactive = interactive;
            this.menu = menu;
        }

        public boolean isInteractive() {
            return interactive;
        }

        public boolean isMenu() {
            return menu;
        }
    }

    /** A 10-band equalizer with a fixed set of presets; amplifications are in dB, from -20 to 20. */
    public static class Equalizer {
        private static final float[] BANDS = {60f, 170f, 310f, 600f, 1000f, 3000f, 6000f, 12000f, 14000f, 16000f};
        /**
         * This preset table is shorter than libvlc's, so an index can name another preset, or
         * none, compared with the real engine. Its gains are also this stub's own.
         */
        private static final String[] PRESET_NAMES = {
                "Flat", "Classical", "Club", "Dance", "Full bass", "Full treble",
                "Headphones", "Live", "Party", "Pop", "Rock", "Soft"};
        private static final float[][] PRESETS = {
                {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f},
                {0f, 0f, 0f, 0f, 0f, 0f, -4f, -4f, -4f, -6f},
                {0f, 0f, 5f, 3f, 3f, 3f, 2f, 0f, 0f, 0f},
                {6f, 4f, 1f, 0f, 0f, -3f, -4f, -4f, 0f, 0f},
                {6f, 6f, 5f, 3f, 1f, -2f, -4f, -5f, -5f, -5f},
                {-6f, -6f, -6f, -2f, 1f, 6f, 9f, 9f, 9f, 10f},
                {3f, 7f, 3f, -2f, -1f, 1f, 3f, 6f, 8f, 9f},
                {-3f, 0f, 2f, 3f, 3f, 3f, 2f, 1f, 1f, 1f},
                {4f, 4f, 0f, 0f, 0f, 0f, 0f, 0f, 4f, 4f},
                {-1f, 3f, 4f, 5f, 3f, 0f, -1f, -1f, -1f, -1f},
                {5f, 3f, -3f, -5f, -2f, 2f, 5f, 6f, 6f, 6f},
                {2f, 1f, 0f, -1f, 0f, 2f, 4f, 5f, 6f, 7f}};
        private static final float MIN = -20f;
        private static final float MAX = 20f;

        private float preAmp;
        private final float[] amps = new float[BANDS.length];

        private Equalizer() {
        }

        /** A flat equalizer. */
        public static Equalizer create() {
            return new Equalizer();
        }

        /** @return the preset's equalizer, or null when there is no such preset. */
        public static Equalizer createFromPreset(int index) {
            if (index < 0 || index >= PRESETS.length) return null;
            Equalizer equalizer = new Equalizer();
            System.arraycopy(PRESETS[index], 0, equalizer.amps, 0, BANDS.length);
            return equalizer;
        }

        public static int getPresetCount() {
            return PRESET_NAMES.length;
        }

        /** @return the name, or null when there is no such preset. */
        public static String getPresetName(int index) {
            return index >= 0 && index < PRESET_NAMES.length ? PRESET_NAMES[index] : null;
        }

        public static int getBandCount() {
            return BANDS.length;
        }

        /** @return the band's frequency in Hz, or -1 when there is no such band. */
        public static float getBandFrequency(int index) {
            return index >= 0 && index < BANDS.length ? BANDS[index] : -1f;
        }

        public synchronized float getPreAmp() {
            return preAmp;
        }

        /** The value is kept within -20..20 dB. */
        public synchronized boolean setPreAmp(float preAmp) {
            this.preAmp = Math.max(MIN, Math.min(MAX, preAmp));
            return true;
        }

        /** @return the band's amplification, or 0 when there is no such band. */
        public synchronized float getAmp(int index) {
            return index >= 0 && index < amps.length ? amps[index] : 0f;
        }

        /** The value is kept within -20..20 dB; false when there is no such band. */
        public synchronized boolean setAmp(int index, float amp) {
            if (index < 0 || index >= amps.length) return false;
            amps[index] = Math.max(MIN, Math.min(MAX, amp));
            return true;
        }
    }

    /** One elementary stream: a media track or a slave. */
    private static class Stream {
        final int type;
        final int id;
        final String name;

        Stream(int type, int id, String name) {
            this.type = type;
            this.id = id;
            this.name = name;
        }
    }

    private static final int STOPPED = 0, PLAYING = 1, PAUSED = 2, ENDED = 3;

    private IMedia media;
    private int state = STOPPED;
    private long time;
    private float position;
    private float rate = 1f;
    private int volume = 100;
    private int spuTrack = -1;
    private int audioTrack = -1;
    private int videoTrack = -1;
    private long audioDelay;
    private long spuDelay;
    private int title;
    private ScaleType videoScale = ScaleType.SURFACE_BEST_FIT;
    private float brightness = 1f;
    private float contrast = 1f;
    private float hue = 0f;
    private float saturation = 1f;
    private float gamma = 1f;
    private int fontSize;
    private boolean fontBold;
    private int fontColor = 0xFFFFFF;
    private Equalizer equalizer;
    private RendererItem renderer;
    private VideoOutput vout;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(MediaPlayer.EventListener listener) {
        setListener(listener, null);
    }

    // ---- media

    /** Stops what plays, takes a reference on the new media (null: none) and sends MediaChanged. */
    public void setMedia(IMedia media) {
        IMedia old;
        boolean wasOpen;
        synchronized (this) {
            old = this.media;
            if (media instanceof VLCObject) ((VLCObject<?>) media).retain();
            this.media = media;
            wasOpen = state != STOPPED;
            state = STOPPED;
            time = 0;
            position = 0;
            spuTrack = -1;
            audioTrack = firstId(IMedia.Track.Type.Audio);
            videoTrack = firstId(IMedia.Track.Type.Video);
        }
        if (old != null) old.release();
        if (wasOpen) dispatch(new Event(Event.Stopped));
        dispatch(new Event(Event.MediaChanged));
    }

    public synchronized IMedia getMedia() {
        return media;
    }

    public synchronized boolean hasMedia() {
        return media != null;
    }

    /**
     * Adds a subtitle (IMedia.Slave.Type.Subtitle) or audio file to the media; it becomes a track at
     * once, and the selected one when select is true.
     */
    public boolean addSlave(int type, Uri uri, boolean select) {
        Stream added;
        boolean open;
        synchronized (this) {
            if (!(media instanceof Media) || uri == null) return false;
            ((Media) media).addSlave(new IMedia.Slave(type, uri.toString()));
            List<Stream> streams = streams();
            added = streams.get(streams.size() - 1);
            open = state == PLAYING || state == PAUSED;
        }
        if (open) dispatch(new Event(Event.ESAdded, 0f, added.type, added.id));
        if (select) select(added.type, added.id);
        return true;
    }

    // ---- playback

    public void play() {
        List<Event> events = new ArrayList<>();
        synchronized (this) {
            if (media == null || state == PLAYING) return;
            if (state != PAUSED) {
                if (state == ENDED) {
                    time = 0;
                    position = 0;
                }
                events.add(new Event(Event.Opening));
                events.add(new Event(Event.Buffering, 100f, -1, -1));
                for (Stream stream : streams())
                    events.add(new Event(Event.ESAdded, 0f, stream.type, stream.id));
                if (audioTrack != -1) events.add(new Event(Event.ESSelected, 0f, IMedia.Track.Type.Audio, audioTrack));
                if (videoTrack != -1) events.add(new Event(Event.ESSelected, 0f, IMedia.Track.Type.Video, videoTrack));
                if (spuTrack != -1) events.add(new Event(Event.ESSelected, 0f, IMedia.Track.Type.Text, spuTrack));
                if (videoTrack != -1) events.add(new Event(Event.Vout));
            }
            events.add(new Event(Event.Playing));
            if (state != PAUSED) {
                if (length() > 0) events.add(new Event(Event.LengthChanged));
                events.add(new Event(Event.TimeChanged));
                events.add(new Event(Event.PositionChanged));
            }
            state = PLAYING;
        }
        for (Event event : events) dispatch(event);
    }

    public void pause() {
        synchronized (this) {
            if (state != PLAYING) return;
            state = PAUSED;
        }
        dispatch(new Event(Event.Paused));
    }

    public void stop() {
        synchronized (this) {
            if (state == STOPPED) return;
            state = STOPPED;
            time = 0;
            position = 0;
        }
        dispatch(new Event(Event.Stopped));
    }

    public synchronized boolean isPlaying() {
        return state == PLAYING;
    }

    /** Seekable while a media is opened (playing or paused). */
    public synchronized boolean isSeekable() {
        return media != null && (state == PLAYING || state == PAUSED);
    }

    public synchronized long getTime() {
        return time;
    }

    public void setTime(long time) {
        setTime(time, false);
    }

    /** @return 0, or -1 without a media. */
    public long setTime(long time, boolean fast) {
        boolean atEnd;
        synchronized (this) {
            if (media == null) return -1;
            long length = length();
            // Unlike libvlc, which ignores a seek while no input runs, a time set while stopped is
            // kept here. Play then starts from it: after setMedia, setTime(5000) and play, the
            // TimeChanged event comes with time 5000.
            this.time = Math.max(0, length > 0 ? Math.min(time, length) : time);
            if (length > 0) position = (float) this.time / length;
            atEnd = length > 0 && this.time >= length;
        }
        moved(atEnd);
        return 0;
    }

    public void setPosition(float position, boolean fast) {
        boolean atEnd;
        synchronized (this) {
            if (media == null) return;
            this.position = Math.max(0f, Math.min(1f, position));
            long length = length();
            if (length > 0) time = (long) (this.position * length);
            atEnd = this.position >= 1f;
        }
        moved(atEnd);
    }

    /** Reports a seek while a media is opened; reaching the end ends playback. */
    private void moved(boolean atEnd) {
        synchronized (this) {
            if (state != PLAYING && state != PAUSED) return;
            if (atEnd) state = ENDED;
        }
        dispatch(new Event(Event.TimeChanged));
        dispatch(new Event(Event.PositionChanged));
        if (atEnd) dispatch(new Event(Event.EndReached));
    }

    private long length() {
        return media == null ? -1 : media.getDuration();
    }

    public synchronized float getRate() {
        return rate;
    }

    public synchronized void setRate(float rate) {
        this.rate = rate;
    }

    public synchronized int getVolume() {
        return volume;
    }

    /** Negative values are ignored. */
    public synchronized void setVolume(int volume) {
        if (volume >= 0) this.volume = volume;
    }

    public synchronized boolean setAudioDelay(long delay) {
        audioDelay = delay;
        return true;
    }

    public synchronized boolean setSpuDelay(long delay) {
        spuDelay = delay;
        return true;
    }

    /** The media's titles, as they were given to it. */
    public synchronized Title[] getTitles() {
        return media instanceof Media ? ((Media) media).getTitles() : null;
    }

    /**
     * The title is only stored; LibVLC's player switches playback to that title.
     */
    public synchronized void setTitle(int index) {
        title = index;
    }

    public synchronized boolean setEqualizer(Equalizer equalizer) {
        this.equalizer = equalizer;
        return true;
    }

    /** null plays on the device again. */
    public synchronized int setRenderer(RendererItem item) {
        renderer = item;
        return 0;
    }

    // ---- tracks

    /** The media's audio, video and text tracks, then one track per slave, with ids after theirs. */
    private List<Stream> streams() {
        List<Stream> streams = new ArrayList<>();
        if (media == null) return streams;
        int[] counts = new int[3];
        int nextId = 1;
        for (int i = 0; i < media.getTrackCount(); i++) {
            IMedia.Track track = media.getTrack(i);
            if (track == null || track.type < 0 || track.type > 2) continue;
            counts[track.type]++;
            String name = "Track " + counts[track.type] + (track.language == null ? "" : " - [" + track.language + "]");
            streams.add(new Stream(track.type, track.id, name));
            nextId = Math.max(nextId, track.id + 1);
        }
        for (IMedia.Slave slave : media.getSlaves()) {
            int type = slave.type == IMedia.Slave.Type.Subtitle ? IMedia.Track.Type.Text : IMedia.Track.Type.Audio;
            String name = slave.uri.substring(slave.uri.lastIndexOf('/') + 1);
            streams.add(new Stream(type, nextId++, name));
        }
        return streams;
    }

    private int firstId(int type) {
        for (Stream stream : streams())
            if (stream.type == type) return stream.id;
        return -1;
    }

    private synchronized int count(int type) {
        int count = 0;
        for (Stream stream : streams())
            if (stream.type == type) count++;
        return count;
    }

    /** null when there is no track of the type, else "Disable" (id -1) followed by the tracks. */
    private synchronized TrackDescription[] descriptions(int type) {
        List<TrackDescription> list = new ArrayList<>();
        for (Stream stream : streams())
            if (stream.type == type) list.add(new TrackDescription(stream.id, stream.name));
        if (list.isEmpty()) return null;
        list.add(0, new TrackDescription(-1, "Disable"));
        return list.toArray(new TrackDescription[0]);
    }

    /** Selects a track of the type (-1: none); false for an unknown id. */
    private boolean select(int type, int id) {
        synchronized (this) {
            boolean known = id == -1;
            for (Stream stream : streams())
                if (stream.type == type && stream.id == id) known = true;
            if (!known) return false;
            int current = type == IMedia.Track.Type.Audio ? audioTrack : type == IMedia.Track.Type.Video ? videoTrack : spuTrack;
            if (current == id) return true;
            if (type == IMedia.Track.Type.Audio) audioTrack = id;
            else if (type == IMedia.Track.Type.Video) videoTrack = id;
            else spuTrack = id;
            if (state != PLAYING && state != PAUSED) return true;
        }
        dispatch(new Event(Event.ESSelected, 0f, type, id));
        return true;
    }

    public int getVideoTracksCount() {
        return count(IMedia.Track.Type.Video);
    }

    public int getAudioTracksCount() {
        return count(IMedia.Track.Type.Audio);
    }

    public TrackDescription[] getVideoTracks() {
        return descriptions(IMedia.Track.Type.Video);
    }

    public TrackDescription[] getAudioTracks() {
        return descriptions(IMedia.Track.Type.Audio);
    }

    public TrackDescription[] getSpuTracks() {
        return descriptions(IMedia.Track.Type.Text);
    }

    public synchronized int getVideoTrack() {
        return videoTrack;
    }

    public boolean setVideoTrack(int id) {
        return select(IMedia.Track.Type.Video, id);
    }

    public synchronized int getAudioTrack() {
        return audioTrack;
    }

    public void setAudioTrack(int id) {
        select(IMedia.Track.Type.Audio, id);
    }

    public synchronized int getSpuTrack() {
        return spuTrack;
    }

    public void setSpuTrack(int id) {
        select(IMedia.Track.Type.Text, id);
    }

    /** false turns video off; true selects the first video track again when none is selected. */
    public void setVideoTrackEnabled(boolean enabled) {
        int id;
        synchronized (this) {
            if (!enabled) id = -1;
            else if (videoTrack != -1) return;
            else id = firstId(IMedia.Track.Type.Video);
        }
        select(IMedia.Track.Type.Video, id);
    }

    /** @return the selected video track of the media, or null. */
    public synchronized IMedia.VideoTrack getCurrentVideoTrack() {
        if (media == null || videoTrack == -1) return null;
        for (int i = 0; i < media.getTrackCount(); i++) {
            IMedia.Track track = media.getTrack(i);
            if (track instanceof IMedia.VideoTrack && track.id == videoTrack) return (IMedia.VideoTrack) track;
        }
        return null;
    }

    // ---- video output and picture

    public synchronized IVLCVout getVLCVout() {
        if (vout == null) vout = new VideoOutput();
        return vout;
    }

    /**
     * Shows the video in layout: its SurfaceView becomes the video surface and the views are attached.
     * The display manager, subtitles and texture flags change nothing here.
     */
    public void attachViews(VLCVideoLayout layout, DisplayManager displayManager, boolean subtitles,
                            boolean textureView, IVLCVout.OnNewVideoLayoutListener listener) {
        IVLCVout out = getVLCVout();
        SurfaceView view = surfaceViewOf(layout);
        if (view != null) out.setVideoSurface(view.getHolder().getSurface(), view.getHolder());
        out.attachViews(listener);
    }

    private static SurfaceView surfaceViewOf(VLCVideoLayout layout) {
        View child = layout == null ? null : layout.getChildAt(0);
        View grandChild = child instanceof ViewGroup ? ((ViewGroup) child).getChildAt(0) : null;
        return grandChild instanceof SurfaceView ? (SurfaceView) grandChild : null;
    }

    public void detachViews() {
        getVLCVout().detachViews();
    }

    public synchronized ScaleType getVideoScale() {
        return videoScale;
    }

    public synchronized void setVideoScale(ScaleType type) {
        videoScale = type;
    }

    public synchronized float getBrightness() {
        return brightness;
    }

    public synchronized void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public synchronized float getContrast() {
        return contrast;
    }

    public synchronized void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public synchronized float getHue() {
        return hue;
    }

    public synchronized void setHue(float hue) {
        this.hue = hue;
    }

    public synchronized float getSaturation() {
        return saturation;
    }

    public synchronized void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public synchronized float getGamma() {
        return gamma;
    }

    public synchronized void setGamma(float gamma) {
        this.gamma = gamma;
    }

    public synchronized void setFontSize(int size) {
        fontSize = size;
    }

    public synchronized void setFontBold(boolean bold) {
        fontBold = bold;
    }

    public synchronized void setFontColor(int color) {
        fontColor = color;
    }

    /**
     * Writes a black picture of width x height to path, as PNG when the path ends in ".png", else as
     * JPEG. A 0 size takes the selected video track's size, else 640 x 360 (one 0 keeps that aspect).
     *
     * @return 0 when written, -1 without a media or when the file cannot be written.
     */
    public int saveVideoSnapshot(String path, int width, int height) {
        IMedia.VideoTrack track;
        synchronized (this) {
            // libvlc's snapshot fails without a running video output. Here a file is written
            // whenever a media is set, even when stopped.
            if (media == null || path == null) return -1;
            track = getCurrentVideoTrack();
        }
        int sourceWidth = track != null && track.width > 0 ? track.width : 640;
        int sourceHeight = track != null && track.height > 0 ? track.height : 360;
        if (width <= 0 && height <= 0) {
            width = sourceWidth;
            height = sourceHeight;
        } else if (width <= 0) {
            width = Math.max(1, (int) ((long) height * sourceWidth / sourceHeight));
        } else if (height <= 0) {
            height = Math.max(1, (int) ((long) width * sourceHeight / sourceWidth));
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        Bitmap.CompressFormat format = path.toLowerCase(Locale.ROOT).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, 90, out) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        } finally {
            bitmap.recycle();
        }
    }

    @Override
    void onReleased() {
        IMedia old;
        synchronized (this) {
            old = media;
            media = null;
            state = STOPPED;
        }
        if (old != null) old.release();
    }

    /**
     * Keeps the surfaces and whether views are attached. Attaching tells the callbacks that the
     * surfaces exist and tells the listener the video size (0 x 0 while no video track is known).
     */
    private class VideoOutput implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private Surface videoSurface;
        private SurfaceHolder videoHolder;
        private Surface subtitlesSurface;
        private SurfaceHolder subtitlesHolder;
        private boolean attached;

        @Override
        public synchronized void setVideoSurface(Surface surface, SurfaceHolder holder) {
            videoSurface = surface;
            videoHolder = holder;
        }

        @Override
        public synchronized void setSubtitlesSurface(Surface surface, SurfaceHolder holder) {
            subtitlesSurface = surface;
            subtitlesHolder = holder;
        }

        /** Does nothing while views are attached. */
        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
            List<Callback> toCall;
            synchronized (this) {
                // LibVLC's output throws IllegalStateException when views are already attached or
                // no video surface was set. Here a second attach is ignored, and an attach with no
                // surface still succeeds.
                if (attached) return;
                attached = true;
                toCall = new ArrayList<>(callbacks);
            }
            for (Callback callback : toCall) callback.onSurfacesCreated(this);
            if (listener != null) {
                IMedia.VideoTrack track = getCurrentVideoTrack();
                int width = track == null ? 0 : track.width;
                int height = track == null ? 0 : track.height;
                int sarNum = track == null || track.sarNum <= 0 ? 1 : track.sarNum;
                int sarDen = track == null || track.sarDen <= 0 ? 1 : track.sarDen;
                listener.onNewVideoLayout(this, width, height, width, height, sarNum, sarDen, 0, 0);
            }
        }

        /** Forgets the surfaces; they must be set again before the next attach. */
        @Override
        public void detachViews() {
            List<Callback> toCall;
            synchronized (this) {
                if (!attached) return;
                attached = false;
                videoSurface = null;
                videoHolder = null;
                subtitlesSurface = null;
                subtitlesHolder = null;
                toCall = new ArrayList<>(callbacks);
            }
            for (Callback callback : toCall) callback.onSurfacesDestroyed(this);
        }

        @Override
        public synchronized boolean areViewsAttached() {
            return attached;
        }

        @Override
        public synchronized void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override
        public synchronized void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }
    }
}
