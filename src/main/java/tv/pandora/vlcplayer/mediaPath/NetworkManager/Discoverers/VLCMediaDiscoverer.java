/*
 * Runs every LAN media discoverer that LibVLC lists and turns the items they add or remove into
 * local broadcasts under intentName. Each broadcast carries the extras event, protocol and ip, and
 * found items also carry title and artwork. start and stop toggle the discoverers through the
 * running flag. release stops them and releases the LibVLC instance retained by the constructor,
 * on a separate thread.
 */
package tv.pandora.vlcplayer.mediaPath.NetworkManager.Discoverers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaDiscoverer;
import org.videolan.libvlc.MediaList;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IMediaList;

public class VLCMediaDiscoverer {
    private final Context context;
    private final LibVLC vlc;
    private final ArrayList<MediaDiscoverer> mMediaDiscoverers;
    private boolean running = false;
    private final LocalBroadcastManager lbm;

    private final String intentName;
    private final IMediaList.EventListener mDiscovererMediaListEventListener = new IMediaList.EventListener() {
        @Override
        public void onEvent(IMediaList.Event event) {
            switch (event.type) {
                case IMediaList.Event.ItemAdded: {
                    IMedia media = event.media;
                    Uri uri = media.getUri();
                    if (uri != null) {
                        if("upnp".equals(uri.getScheme().toLowerCase())) {
                            sendEvent("event", "found", "protocol", uri.getScheme(), "ip", uri.toString().substring(7), "title", media.getMeta(IMedia.Meta.Title), "artwork", media.getMeta(IMedia.Meta.ArtworkURL));
                        } else {
                            sendEvent("event", "found", "protocol", uri.getScheme(), "ip", uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : ""),"title", media.getMeta(IMedia.Meta.Title), "artwork", media.getMeta(IMedia.Meta.ArtworkURL));
                        }
                    }
                }
                break;

                case IMediaList.Event.ItemDeleted: {
                    IMedia media = event.media;
                    Uri uri = media.getUri();
                    if (uri != null) {
                        if("upnp".equals(uri.getScheme().toLowerCase())) {
                            sendEvent("event", "remove", "protocol", uri.getScheme(), "ip", uri.toString().substring(7));
                        } else {
                            sendEvent("event", "remove", "protocol", uri.getScheme(), "ip", uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : ""));
                        }
                    }
                }
                break;
            }

            // Each event's media is released after handling, whatever the event type.
            if (event.media != null && !event.media.isReleased())
                event.media.release();
        }
    };


    public VLCMediaDiscoverer(LibVLC vlc, Context context, String intentName) {
        this.context = context;
        this.vlc = vlc;
        this.intentName = intentName;
        // Retained here and balanced by the release in release().
        this.vlc.retain();
        this.mMediaDiscoverers = new ArrayList<MediaDiscoverer>();
        lbm = LocalBroadcastManager.getInstance(context);
    }

    public void release() {
        // stop and the LibVLC release run on a new thread, so the caller does not wait for them.
        new Thread(() -> {
            stop();
            if (!vlc.isReleased())
                vlc.release();
        }).start();
    }
    public void start() {
        // Repeated calls do nothing until stop resets running.
        if (!running) {
            running = true;

            MediaDiscoverer.Description[] dlist = MediaDiscoverer.list(vlc, MediaDiscoverer.Category.Lan);
            if (dlist != null) {
                for (MediaDiscoverer.Description description : dlist) {
                    startMediaDiscoverer(description.name);
                }
            }
        }
    }

    private void startMediaDiscoverer(String name) {
        MediaDiscoverer mediaDiscoverer = new MediaDiscoverer(vlc, name);
        mMediaDiscoverers.add(mediaDiscoverer);
        MediaList discoveredMediaList = mediaDiscoverer.getMediaList();
        discoveredMediaList.setEventListener(mDiscovererMediaListEventListener, null);
        // The reference returned by getMediaList is released once the listener is attached.
        discoveredMediaList.release();
        mediaDiscoverer.start();
    }

    public void stop() {
        // Releases each discoverer's list reference and the discoverer itself. Clearing afterwards
        // lets start rebuild them.
        for (MediaDiscoverer mediaDiscoverer : mMediaDiscoverers) {
            MediaList mediaList = mediaDiscoverer.getMediaList();
            mediaList.release();
            mediaDiscoverer.release();
        }
        mMediaDiscoverers.clear();
        running = false;
    }

    // arguments are key/value pairs
    private synchronized void sendEvent(Object... objects) {
        // Reads the arguments as pairs: the key at i and the value at i+1, with i advanced twice
        // per pass. Only Integer and String values are added, so a null title or artwork is left
        // out. For example, ("event","remove","protocol","smb") gives the extras event=remove and
        // protocol=smb.
        Intent intent = new Intent(intentName);
        for (int i = 0; i < objects.length; i++) {
            Object obj = objects[i + 1];
            if (obj instanceof Integer)
                intent.putExtra((String) objects[i], (int) obj);
            else if (obj instanceof String) {
                intent.putExtra((String) objects[i], (String) obj);
            }
            ++i;
        }
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        lbm.sendBroadcast(intent);
    }
}
