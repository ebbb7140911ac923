/*
 * Wraps the device object used for one server and picks its kind from the URL scheme: "wdav" and
 * "wdavs" get a WebDavDevice, while any other scheme, null included, gets a VLCDevice with a 10000
 * ms timeout. Event and release calls are forwarded to that device. Checked security exceptions
 * from building it reach the caller of the package-private constructor.
 */
package tv.pandora.vlcplayer.mediaPath.NetworkManager;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.videolan.libvlc.LibVLC;

import tv.pandora.vlcplayer.mediaPath.NetworkManager.Devices.DeviceBase;
import tv.pandora.vlcplayer.mediaPath.NetworkManager.Devices.VLCDevice;
import tv.pandora.vlcplayer.mediaPath.NetworkManager.Devices.WebDavDevice;

public class NetworkDevice {
    public interface Event extends DeviceBase.Event {};

    private final ServerInfo serverInfo;
    private DeviceBase device;

    public ServerInfo getServerInfo() { return serverInfo; }
    public DeviceBase getDevice() { return device; }

    public void setEvent(Event event) {
        if ( device != null )
            device.setEvent(event);
    }

    public DeviceBase.Event getEvent() {
        if ( device != null )
            return device.getEvent();
        else
            return null;
    }

    NetworkDevice(LibVLC vlc, ServerInfo serverInfo) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        this.serverInfo = serverInfo;
        if (!"wdav".equals(serverInfo.getScheme()) && !"wdavs".equals(serverInfo.getScheme())) {
            device = new VLCDevice(vlc, serverInfo);
            ((VLCDevice) device).setTimeoutMilli(10000);
        } else {
            device = new WebDavDevice(serverInfo);
        }
    }

    public void release() {
        if (device != null)
            device.release();
    }
}
