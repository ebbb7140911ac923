/*
 * Keeps the list of network media servers seen during a VLC-driven scan and reports each added or
 * removed server through PluginMessages. startDiscovery registers a broadcast receiver under a
 * random action key, creates the scan and browse LibVLC instances, announces any saved servers and
 * starts the discoverer, whose events arrive through that receiver. Server ids go into
 * networkDeviceIdList, guarded by its own lock, so each id is announced once per run; hosts on the
 * ignore list are skipped. browse builds a NetworkDevice for one URL at a time, replacing the
 * previous one.
 */
package tv.pandora.vlcplayer.mediaPath.NetworkManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.videolan.libvlc.LibVLC;

import tv.pandora.vlcplayer.mediaPath.NetworkManager.Discoverers.VLCMediaDiscoverer;
import tv.pandora.vlcplayer.mediaPath.PluginMessages;

public class NetworkDiscovery {
    private static final String tag = "NetworkDiscovery";

    private final Context context;
    private final List<String> networkDeviceIdList;
    private final List<IgnoreServerInfo> ignoreServerList;
    private LibVLC ScanLibVlc, BrowseLibVlc;
    private VLCMediaDiscoverer vlcMediaDiscover;
    private int timeout = 20;
    private NetworkDevice browserDevice = null;
    private boolean isPortScanning = false;

    private LocalBroadcastManager lbm;


    /**
     * Reads the "event" extra: "found" adds the server unless its host is ignored, "remove" drops
     * the id and reports the mount point as deleted, and "end" marks the port scan finished; other
     * values do nothing.
     */
    private BroadcastReceiver discoverEventListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("event");
            switch (event) {
                case "found":
                    ServerInfo serverInfo = intentToServerInfo(intent);

                    if(isIgnoreServer(serverInfo))
                        return;

                    addServer(serverInfo);
                    break;
                case "remove":
                    ServerInfo removed = intentToServerInfo(intent);
                    // Removes the first equal id only; the deleted message is sent whether or not
                    // the id was listed.
                    synchronized (networkDeviceIdList) { networkDeviceIdList.remove(removed.getId()); }
                    PluginMessages.sendDeletedDevice(removed.getMountPoint(true));
                    break;
                case "end":
                    isPortScanning = false;
                    break;
            }
        }
    };

    public NetworkDiscovery(Context context) {
        this.context = context;
        networkDeviceIdList = new ArrayList<>();
        ignoreServerList = new ArrayList<>();
    }

    public int getTimeout() { return timeout; }

    public void setTimeout( int timeout ) {
        this.timeout = timeout;
    }

    public boolean isPortScanning() {
        return isPortScanning;
    }

    /**
     * Call only after startDiscovery, since the discoverer, the broadcast manager and both LibVLC
     * instances are created there. It may follow stopDiscovery, which leaves only the browse device
     * and a browse instance made since to release.
     */
    public void release() {
        if ( vlcMediaDiscover != null ) vlcMediaDiscover.release();
        lbm.unregisterReceiver(discoverEventListener);
        if ( browserDevice != null ) browserDevice.release();

        if ( !ScanLibVlc.isReleased() ) {
            ScanLibVlc.release();
        }

        if ( BrowseLibVlc != null && !BrowseLibVlc.isReleased() ) {
            BrowseLibVlc.release();
        }
    }

    public void startDiscovery( List<Map<String,Object>> serverList ) {
        // A fresh UUID makes the action unique to this start, so this receiver gets only this
        // discoverer's events.
        String eventKey = "LocalDiscovery_PortSxcanner_" + UUID.randomUUID();
        lbm = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter(eventKey);
        lbm.registerReceiver(discoverEventListener, filter);
        ArrayList<String> options = new ArrayList<>();
        // -vvv turns on verbose LibVLC logging for both instances.
        options.add("-vvv");

        ScanLibVlc = new LibVLC(context, options);
        BrowseLibVlc = new LibVLC(context, options);
        vlcMediaDiscover = new VLCMediaDiscoverer(ScanLibVlc, context, eventKey);

        // Cleared when the discoverer broadcasts "end", or by stopDiscovery.
        isPortScanning = true;

        // Saved servers are added before the scan starts, so a scan that later finds the same id
        // drops it as a duplicate.
        if ( serverList != null)
            initServerList(serverList);

        vlcMediaDiscover.start();
    }

    public void stopDiscovery() {
        // Cleared first, even when discovery never started, so the next run announces every server
        // again.
        synchronized (networkDeviceIdList) { networkDeviceIdList.clear(); }
        // Nothing to stop before startDiscovery, or once stopped.
        if ( vlcMediaDiscover == null ) return;
        vlcMediaDiscover.release();
        vlcMediaDiscover = null;
        lbm.unregisterReceiver(discoverEventListener);
        isPortScanning = false;

        ScanLibVlc.release();
        BrowseLibVlc.release();
        // A later browse makes a new browse instance.
        BrowseLibVlc = null;
    }

    /**
     * Only protocol, ip, title and artwork come from the intent; the other three constructor
     * arguments are null.
     */
    private ServerInfo intentToServerInfo(Intent intent) {
        return new ServerInfo(
                intent.getStringExtra("protocol"),
                intent.getStringExtra("ip"),
                null,
                null,
                null,
                intent.getStringExtra("title"),
                intent.getStringExtra("artwork")
        );
    }

    private void initServerList(List<Map<String,Object>> serverList) {
        synchronized (networkDeviceIdList) { networkDeviceIdList.clear(); }

        for ( Map<String,Object> serverInfoMap : serverList ) {
            addServer(new ServerInfo(serverInfoMap));
        }
    }

    public void addIgnoreServer( @NonNull String server, int port ) {
        synchronized (ignoreServerList) {
            ignoreServerList.add(new IgnoreServerInfo(server, port));
        }
    }

    /**
     * Takes alternating host and port values, e.g. ("nas", 445, "media", 8080) adds two entries.
     * An odd count throws ArrayIndexOutOfBoundsException, and a non-String host or non-Integer
     * port throws ClassCastException.
     */
    public void addIngnoreServers( Object... ignoreServers ) {
        for ( int i = 0; i < ignoreServers.length; i+=2 ) {
            String server = (String)ignoreServers[i];
            int port = (int)ignoreServers[i + 1];
            addIgnoreServer(server, port);
        }
    }

    /**
     * The port is stored, but isMatch compares only the host string, so an entry matches that host
     * on every port.
     */
    private static class IgnoreServerInfo {
        private String server;
        private int port;

        public IgnoreServerInfo( @NonNull String server, int port) {
            this.server = server;
            this.port = port;
        }

        /**
         * 서버 주소의 일치를 검사해 일치여부 반환.
         */
        boolean isMatch( ServerInfo serverInfo ) {
            return server.equals(serverInfo.getServer());
        }
    }

    /**
     * 서버 주소 기반으로 무시할 서버인지 여부를 반환.
     * @return 무시할 서버 정보와 일치하는 경우 true, 아닌 경우 false.
     */
    private boolean isIgnoreServer( ServerInfo serverInfo ) {
        // Stops at the first match; an empty ignore list matches nothing.
        for ( IgnoreServerInfo ignoreServer : ignoreServerList )
            if ( ignoreServer.isMatch(serverInfo) )
                return true;

        return false;
    }

    public void addServer( @NonNull ServerInfo serverInfo ) {
        boolean result = false;

        // Checking and adding under one lock keeps two threads from announcing the same id; the
        // message is sent after the lock is released.
        synchronized ( networkDeviceIdList ) {

            // 중복체크
            if (networkDeviceIdList.contains(serverInfo.getId())) {
                Log.w(tag, "[addServer] ServerInfo ID 중복으로 제외됨. 서버정보 :  " + serverInfo.getBrowseUri().toString());
                return;
            }

            result = networkDeviceIdList.add(serverInfo.getId());
        }

        if ( result ) {
            PluginMessages.sendAddDevice(serverInfo.getMountPoint(true));
        }
    }

    /**
     * Each call replaces the browse device: the previous device is released, and the browse LibVLC
     * is created here if startDiscovery never ran or stopDiscovery cleared it. NetworkDevice then
     * chooses WebDAV or VLC from the URI scheme. Constructor exceptions reach the caller after the
     * old device has already been released.
     */
    public void browse(int deviceId, int parentFolderId, String uriString, String username, String password) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        Uri uri = Uri.parse(uriString);
        ServerInfo serverInfo = new ServerInfo(uri, username, password);
        serverInfo.setParentFolderId(parentFolderId);
        serverInfo.setDeviceId(deviceId);

        if ( browserDevice != null )
            browserDevice.getDevice().release();

        // Made without the -vvv option used in startDiscovery.
        if ( BrowseLibVlc == null )
            BrowseLibVlc = new LibVLC(context);
        browserDevice = new NetworkDevice(
                BrowseLibVlc,
                serverInfo
        );

        browserDevice.getDevice().browse( serverInfo.getBrowsePath(uri, false) );
    }
}
