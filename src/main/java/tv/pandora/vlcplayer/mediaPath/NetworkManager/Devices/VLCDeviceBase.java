/*
 * Browses a network location through LibVLC by parsing a Media built from a URI and collecting its
 * sub-items in a media list whose events go to this class. parse takes the mutex, rebuilds the
 * Media and list through clearAndReset, adds ignore and credential options, and starts an
 * asynchronous parse. After a successful start the mutex stays held. jobFinish maps the outcome to
 * a connection status, reports browseEnd and releases the mutex. The previous Media and list are
 * released on a background thread. addExtendMeta copies LibVLC metadata into a map for video and
 * audio files.
 */
package tv.pandora.vlcplayer.mediaPath.NetworkManager.Devices;

import android.net.Uri;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaList;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IMediaList;
import org.videolan.libvlc.interfaces.IVLCObject;

import tv.pandora.vlcplayer.mediaPath.FolderManager.FolderUtils;
import tv.pandora.vlcplayer.mediaPath.NetworkManager.ServerInfo;
import tv.pandora.vlcplayer.mediaPath.NetworkManager.Util.NetworkUtil;
import tv.pandora.vlcplayer.mediaPath.VerifiedMap;

public abstract class VLCDeviceBase extends DeviceBase implements IMediaList.EventListener {

    /**
     * Passed to LibVLC as the ignore-filetypes option so browsing skips images, text, subtitle and
     * similar side files.
     */
    private static final String mIgnoreList = "db,nfo,ini,jpg,jpeg,ljpg,gif,png,pgm,pgmyuv,pbm,pam,tga,bmp,pnm,xpm,xcf,pcx,tif,tiff,lbm,sfv,txt,sub,idx,srt,ssa,ass,smi,utf,utf-8,rt,aqt,txt,usf,jss,cdg,psb,mpsub,mpl2,pjs,dks,stl,vtt,ttml";
    private final LibVLC vlc;
    /**
     * Built in parse: starts at 1, and becomes 9 when bit 1 of browse_flags is set. It is then
     * handed to parseAsync.
     */
    private int mediaFlags;

    /**
     * Milliseconds given to parseAsync. The default is 1000, and -1 selects the overload without a
     * timeout.
     */
    private int timeoutMilli = 1000;
    private Media media;
    private MediaList mBrowserMediaList;
    private boolean connected;

    private IMedia.EventListener mediaEventListener;
    private int flag = 0x7;

    public Media getMedia() {
        return media;
    }

    public boolean isConnected() {
        return connected;
    }

    public LibVLC getVlc() {
        return vlc;
    }

    public VLCDeviceBase(LibVLC vlc, ServerInfo serverInfo) {
        super(serverInfo);
        this.vlc = vlc;
        this.connected = false;
    }

    public int getTimeoutMilli() {
        return timeoutMilli;
    }

    public void setTimeoutMilli(int timeoutMilli) {
        this.timeoutMilli = timeoutMilli;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setMediaEventListener(IMedia.EventListener mediaEventListener) {
        this.mediaEventListener = mediaEventListener;
    }

    /**
     * Kept from the last parse so jobFinish can report which location finished.
     */
    private Uri currentUri;
    /**
     * Serialises browse jobs. A successful parse keeps it locked, and jobFinish unlocks it.
     */
    private Lock mutex = new ReentrantLock();

    protected void lock() {
        mutex.lock();
    }

    protected void unlock() {
        mutex.unlock();
    }

    /**
     * Waits up to 3 seconds. An interrupt counts as failure. A true result leaves the caller
     * owning the lock.
     */
    protected boolean tryLock() {
        try {
            return mutex.tryLock(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void release() {
        // Only sets the flag. parse, jobFinish and addExtendMeta check it and return early.
        isReleased = true;
    }

    /**
     * Bits of browse_flags: 1 adds 8 to mediaFlags, 2 turns off subtitle autodetection, 4 shows
     * hidden files. For example, 5 gives mediaFlags 9 and shows hidden files. It returns true only
     * when the parse started, and in that case the lock is still held.
     */
    public boolean parse(String str, int browse_flags, String id, String password) {
        if (isReleased)
            return false;
        if (!tryLock()) {
            return false;
        }
        // Sets currentUri before rebuilding, so the Media and currentUri always refer to the same
        // location.
        clearAndReset(currentUri = Uri.parse(str));

        media.addOption(":ignore-filetypes=" + mIgnoreList);

        // The same id and password are set for ftp, sftp, socks and smb, so whichever protocol the
        // URI uses finds them.
        media.addOption(":ftp-user=" + id);
        media.addOption(":ftp-pwd=" + password);
        media.addOption(":sftp-user=" + id);
        media.addOption(":sftp-pwd=" + password);
        media.addOption(":socks-user=" + id);
        media.addOption(":socks-pwd=" + password);
        media.addOption(":smb-user=" + id);
        media.addOption(":smb-pwd=" + password);
        if ((browse_flags & 2) != 0)
        {
            media.addOption(":no-sub-autodetect-file");
        }
        if ((browse_flags & 4) != 0)
        {
            media.addOption(":show-hiddenfiles");
        }
        mediaFlags = 1;
        if ((browse_flags & 1) != 0)
        {
            mediaFlags |= 8;
        }
        try {
            // -1 means no timeout
            boolean started = timeoutMilli != -1 ? media.parseAsync(mediaFlags, timeoutMilli) : media.parseAsync(mediaFlags);
            // The caller gets false and no parse is running, so the lock is given back here.
            if (!started) {
                unlock();
            }
            return started;
        } catch (Exception e) {
            Log.e("VLCDeviceBase", " media.parseAsync error:" + e.getMessage());
            unlock();
            return false;
        }
    }

    /**
     * Swaps out the old list and Media under the object monitor, releases them off the calling
     * thread, then builds a new Media and sub-item list when uri is non-null. A null uri only
     * clears.
     */
    protected void clearAndReset(Uri uri) {
        MediaList oldMediaList;
        final Media oldMedia;

        synchronized (this) {
            oldMediaList = mBrowserMediaList;
            oldMedia = media;
            mBrowserMediaList = null;
        }

        // The old Media is released only inside this branch, so it is reached only when an old
        // list existed.
        if (oldMediaList != null) {
            // release the previous media and its sub items off the calling thread
            new Thread(() -> {
                if (oldMedia != null && !oldMedia.isReleased()) {
                    if (oldMediaList.getCount() > 0) {
                        for (int k = 0; k < oldMediaList.getCount(); ++k) {
                            IVLCObject object = oldMediaList.getMediaAt(k);
                            // Repeats release until the object reports released.
                            while (!object.isReleased()) {
                                object.release();
                            }
                        }
                    }

                    while (!oldMedia.isReleased()) {
                        oldMedia.release();
                    }

                }
                while (!oldMediaList.isReleased()) {
                    oldMediaList.release();
                }
            }).start();

        }
        if (uri != null) {
            media = new Media(vlc, uri);

            mBrowserMediaList = media.subItems();

            // Sub-item list events go to this class's IMediaList listener method.
            mBrowserMediaList.setEventListener(this, null);

            IMedia.EventListener mediaEventListener = this.mediaEventListener;
            if (mediaEventListener != null) {
                media.setEventListener(mediaEventListener);
            } else {
                // Logs an error when no media event listener was set before parse.
                Log.e("VLCDeviceBase", "mediaEventListener 를 구현해야 합니다.");
            }
        }
    }

    /**
     * A failure sets DEVICE_TIMEOUT when timeout is true and DEVICE_NEED_LOGIN otherwise. A
     * success moves DEVICE_CONNECTING to DEVICE_CONNECTED. The finally block unlocks even if the
     * status calls throw.
     */
    protected void jobFinish(boolean success, boolean failed, boolean timeout) {
        if (isReleased)
            return;
        try {
            if (!success) {
                if (!timeout) {
                    setConnectedStatus(EnumConnectedType.DEVICE_NEED_LOGIN);
                } else {
                    setConnectedStatus(EnumConnectedType.DEVICE_TIMEOUT);
                }
                connected = false;
            } else {
                if (getConnectedStatus() == EnumConnectedType.DEVICE_CONNECTING) {

                    if (NetworkUtil.isNotNullAndEmpty(serverInfo.getUserId())) {
                        setConnectedStatus(EnumConnectedType.DEVICE_CONNECTED);
                    } else {
                        setConnectedStatus(EnumConnectedType.DEVICE_CONNECTED);
                    }
                    connected = true;
                }
            }
            if (getConnectedStatus() != EnumConnectedType.DEVICE_CONNECTING) {
                // Reports the location from the last parse together with the success flag.
                browseEnd(currentUri.toString(), success);
            }
        } finally {
            unlock();
        }
    }

    /**
     * FolderUtils.getType on the URI path selects the case, with 1 for video and 2 for audio per
     * the local constants. Other types add nothing.
     */
    protected void addExtendMeta(IMedia media, VerifiedMap<String, Object> extraInfoMap) {
        if (isReleased)
            return;
        final int Video = 1;
        final int Audio = 2;

        int type = FolderUtils.getType(media.getUri().getPath());
        switch (type) {
            case Video:
                extraInfoMap.putIfNotNull("title", media.getMeta(Media.Meta.Title));

                // The size check counts entries already in the map, so "type" can be set even when
                // no title was found.
                if (extraInfoMap.size() > 0) {
                    extraInfoMap.put("type", "video");
                }
                break;
            case Audio:

                // The body runs exactly once.
                do {
                    VerifiedMap<String, Object> meta = new VerifiedMap<String, Object>();

                    meta.putIfNotNull("artworkPath", media.getMeta(Media.Meta.ArtworkURL));
                    meta.putIfNotNull("title", media.getMeta(Media.Meta.Title));
                    meta.putIfNotNull("artist", media.getMeta(Media.Meta.Artist));
                    meta.putIfNotNull("genre", media.getMeta(Media.Meta.Genre));
                    meta.putIfNotNull("copyright", media.getMeta(Media.Meta.Copyright));
                    meta.putIfNotNull("album", media.getMeta(Media.Meta.Album));
                    meta.putIfNotNull("description", media.getMeta(Media.Meta.Description));
                    meta.putIfNotNull("rating", media.getMeta(Media.Meta.Rating));
                    meta.putIfNotNull("date", media.getMeta(Media.Meta.Date));
                    meta.putIfNotNull("url", media.getMeta(Media.Meta.URL));
                    meta.putIfNotNull("language", media.getMeta(Media.Meta.Language));
                    meta.putIfNotNull("publisher", media.getMeta(Media.Meta.Publisher));
                    meta.putIfNotNull("encoded_by", media.getMeta(Media.Meta.EncodedBy));

                    meta.putIfNotNull("director", media.getMeta(Media.Meta.Director));
                    meta.putIfNotNull("season", media.getMeta(Media.Meta.Season));
                    meta.putIfNotNull("episode", media.getMeta(Media.Meta.Episode));
                    meta.putIfNotNull("show_name", media.getMeta(Media.Meta.ShowName));
                    meta.putIfNotNull("actors", media.getMeta(Media.Meta.Actors));
                    meta.putIfNotNull("album_artist", media.getMeta(Media.Meta.AlbumArtist));

                    // Numeric fields go through putIfExcessZero rather than putIfNotNull.
                    meta.putIfExcessZero("track_number", media.getMeta(Media.Meta.TrackNumber));
                    meta.putIfExcessZero("disc_number", media.getMeta(Media.Meta.DiscNumber));
                    meta.putIfExcessZero("track_id", media.getMeta(Media.Meta.TrackID));
                    meta.putIfExcessZero("track_total", media.getMeta(Media.Meta.TrackTotal));

                    // audioInfo and type are added only when at least one field was found.
                    if (meta.size() > 0) {
                        extraInfoMap.put("audioInfo", meta);
                        extraInfoMap.put("type", "audio");
                    }
                } while (false);
                break;
        }

    }
}
