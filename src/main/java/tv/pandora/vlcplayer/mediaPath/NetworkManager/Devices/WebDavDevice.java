/*
 * Runs every listing on one single-thread worker, so connect and browse jobs run one at a time, in
 * call order. A connect lists the root only to learn whether the share answers, then moves the
 * status from connecting to connected. A browse also sends folder rows and rows for files of a
 * known type. Both end in DeviceBase.browseEnd. HTTP status 401 or 403 marks the device as needing
 * login, and any other failure as timed out.
 */
package tv.pandora.vlcplayer.mediaPath.NetworkManager.Devices;

import android.net.Uri;
import android.util.Log;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.impl.SardineException;
import com.github.sardine.impl.SardineImpl;

import org.apache.http.HttpHost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import tv.pandora.vlcplayer.mediaPath.FolderManager.FileMeta;
import tv.pandora.vlcplayer.mediaPath.FolderManager.FolderUtils;
import tv.pandora.vlcplayer.mediaPath.NetworkManager.ServerInfo;
import tv.pandora.vlcplayer.mediaPath.NetworkManager.Util.NetworkUtil;
import tv.pandora.vlcplayer.mediaPath.PluginMessages;

/**
 * A WebDAV share (wdav = http, wdavs = https), listed with PROPFIND through sardine. Rows carry
 * wdav(s) browse paths, and files an http(s) mrl the engine can play.
 */
public class WebDavDevice extends DeviceBase {
    private static final String tag = "WebDavDevice";
    private final Sardine sardine;
    /**
     * After release's shutdown, jobs already queued still run, but a new execute would be
     * rejected, hence the isReleased checks before queuing.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public WebDavDevice(ServerInfo serverInfo) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        super(serverInfo);
        // Sockets are made here, not by HttpClient's SSLConnectionSocketFactory: Android's own
        // old org.apache.http classes hide parts of the one HttpClient needs for that.
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null arguments select the platform's default key managers, trust store and random
        // source.
        tls.init(null, null, null);
        // Only http and https are registered, the two schemes httpUrl can produce.
        HttpClientBuilder builder = HttpClientBuilder.create().setConnectionManager(new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSockets(tls)).build()));
        // Credentials go with requests only when NetworkUtil.isNotNullAndEmpty accepts the user
        // id.
        sardine = NetworkUtil.isNotNullAndEmpty(serverInfo.getUserId())
                ? new SardineImpl(builder, serverInfo.getUserId(), serverInfo.getPassword())
                : new SardineImpl(builder);
    }

    /** TLS over a connected socket, with the host name checked against the certificate. */
    private static class TlsSockets implements LayeredConnectionSocketFactory {
        private final SSLContext tls;

        TlsSockets(SSLContext tls) {
            this.tls = tls;
        }

        @Override
        public Socket createSocket(HttpContext context) {
            // Returns an unconnected plain socket; connectSocket connects it and adds TLS.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote, InetSocketAddress local, HttpContext context) throws IOException {
            Socket s = socket != null ? socket : new Socket();
            if (local != null) s.bind(local);
            s.connect(remote, timeout);
            // TLS is layered with the request's host name rather than the resolved address, so the
            // certificate is checked against that name.
            return createLayeredSocket(s, host.getHostName(), remote.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose true: closing the TLS socket also closes the plain socket under it.
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, target, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            // With HTTPS identification the handshake fails when the certificate does not cover
            // target.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            // The handshake runs here, so certificate errors come out of connecting as an
            // IOException.
            ssl.startHandshake();
            return ssl;
        }
    }

    @Override
    protected void connectDevice() {
        if (isReleased) return;
        setConnectedStatus(EnumConnectedType.DEVICE_CONNECTING);
        // Connecting is set before queuing, and list promotes it to connected on success.
        final String root = serverInfo.getBrowsePath(serverInfo.getBrowseUri(), false);
        // send is false, so a connect lists the root but sends none of its rows.
        worker.execute(() -> list(root, false));
    }

    @Override
    public void browseSite(String uri) {
        if (isReleased) return;
        worker.execute(() -> list(uri, true));
    }

    @Override
    public void release() {
        super.release();
        worker.shutdown();
    }

    /** wdav://host/a b/ -> http://host/a%20b/ */
    private String httpUrl(Uri uri) {
        // The scheme comes from the server's scheme, not from the uri being listed.
        String scheme = "wdavs".equals(serverInfo.getScheme()) ? "https" : "http";
        // Host and an explicit port are kept, user info and query are dropped, and an empty path
        // becomes "/". Uri.Builder.path re-encodes the decoded path, which gives the %20.
        return new Uri.Builder().scheme(scheme).encodedAuthority(uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()))
                .path(uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath()).build().toString();
    }

    private void list(String path, boolean send) {
        if (isReleased) return;
        boolean success = false;
        try {
            Uri uri = Uri.parse(path);
            String self = httpUrl(uri);
            List<Map<String, Object>> rows = new ArrayList<>();
            // The listing includes the requested folder itself, which the path check below skips.
            for (DavResource resource : sardine.list(self)) {
                // The href's raw path replaces the request's path, keeping the wdav(s) scheme and
                // host so the row can be browsed again.
                Uri item = uri.buildUpon().encodedPath(resource.getHref().getRawPath()).build();
                // Trailing slashes are ignored, so "/a/" and "/a" match and the folder itself is
                // skipped either way.
                if (trimSlash(item.getPath()).equals(trimSlash(uri.getPath()))) continue;
                String browsePath = serverInfo.getBrowsePath(item, false);
                if (resource.isDirectory()) {
                    addedFolder(serverInfo.getDeviceId(), serverInfo.getParentFolderId(), browsePath, resource.getName(), serverInfo.getUniqueId(), rows);
                } else {
                    int type = FolderUtils.getType(resource.getName());
                    // A type of -1 from FolderUtils.getType leaves the file out.
                    if (type == -1) continue;
                    // A missing modified time or length is sent as -1.
                    long modified = resource.getModified() == null ? -1L : resource.getModified().getTime();
                    Long length = resource.getContentLength();
                    FileMeta fileMeta = new FileMeta(browsePath, httpUrl(item), length == null ? -1L : length, type, modified, true, true, true, true, false);
                    fileMeta.setParentFolderId(serverInfo.getParentFolderId());
                    addedFile(fileMeta, serverInfo.getUniqueId(), rows);
                }
            }
            success = true;
            // Only a connecting status is promoted, so a browse on a connected device leaves the
            // status as is.
            if (getConnectedStatus() == EnumConnectedType.DEVICE_CONNECTING) setConnectedStatus(EnumConnectedType.DEVICE_CONNECTED);
            // An empty listing sends nothing, but browseEnd below still reports the end.
            if (send && !isReleased && rows.size() > 0) PluginMessages.sendContents(rows);
        } catch (SardineException e) {
            Log.e(tag, path + " : " + e.getStatusCode());
            setConnectedStatus(e.getStatusCode() == 401 || e.getStatusCode() == 403 ? EnumConnectedType.DEVICE_NEED_LOGIN : EnumConnectedType.DEVICE_TIMEOUT);
        } catch (Exception e) {
            Log.e(tag, path + " : " + e);
            setConnectedStatus(EnumConnectedType.DEVICE_TIMEOUT);
        }
        // A released device reports nothing; otherwise a successful connect goes on to the pending
        // path.
        if (!isReleased) browseEnd(path, success);
    }

    private static String trimSlash(String path) {
        // null gives "", the same as the root "/" after trimming.
        if (path == null) return "";
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
