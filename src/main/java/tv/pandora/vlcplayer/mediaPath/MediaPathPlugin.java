/*
 * Receives every call on the "pandora.tv/mediaPath" method channel and sends events on the
 * "pandora.tv/mediapath/eventsink" event channel. setupChannel must run first to create both
 * channels and the network discovery helper. The app's "init" call then picks the thumbnail and
 * database paths and creates the shared MediaPath, which most other cases use. Long scans run on
 * new threads and reply at once, with their progress arriving later as events. The remaining cases
 * handle deletion, SAF access, network browsing, lyric and charset detection, and fourcc
 * extraction.
 */
package tv.pandora.vlcplayer.mediaPath;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.json.JSONObject;
import org.mozilla.universalchardet.UniversalDetector;

import tv.pandora.vlcplayer.mediaPath.FolderManager.FolderManager;
import tv.pandora.vlcplayer.mediaPath.FolderManager.FolderObserver;
import tv.pandora.vlcplayer.mediaPath.MetaExtractor.FourccExtractor;
import tv.pandora.vlcplayer.mediaPath.NetworkManager.NetworkDiscovery;

public class MediaPathPlugin implements MethodChannel.MethodCallHandler {


    private MediaPath mediaPath;

    @Nullable
    private MethodChannel channel;
    private Activity activity;
    private Context applicationContext;

    @Nullable
    private EventChannel eventChannel;
    /**
     * Created once with the plugin so events have a target before the Dart side listens. The
     * stream handler below attaches and detaches the real sink.
     */
    private QueuingEventSink eventSink = new QueuingEventSink();

    private File dbPath;
    private File thumbnailPath;

    private NetworkDiscovery ndiscovery;

    private FourccExtractor fourccExtractor = new FourccExtractor();

    /**
     * Must run before any method call arrives. It binds the handler to this object, stores the
     * activity and application context, and builds the event channel and the NetworkDiscovery.
     */
    public void setupChannel(Activity activity, BinaryMessenger messenger, Context applicationContext) {
        channel = new MethodChannel(messenger, "pandora.tv/mediaPath");
        this.channel.setMethodCallHandler(this);
        this.activity = activity;
        this.applicationContext = applicationContext;

        eventChannel = new EventChannel(messenger, "pandora.tv/mediapath/eventsink");

        eventChannel.setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object o, EventChannel.EventSink sink) {
                        // The Dart side subscribed, so queued and future events go to this sink.
                        // On cancel the delegate is cleared again.
                        eventSink.setDelegate(sink);
                    }

                    @Override
                    public void onCancel(Object o) {
                        eventSink.setDelegate(null);
                    }
                });

        ndiscovery = new NetworkDiscovery(this.applicationContext);
        ndiscovery.setTimeout(1000);
    }

    /**
     * Unhooks both handlers and drops the channels. mediaPath and ndiscovery are kept.
     */
    public void teardownChannel(BinaryMessenger messenger) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }

        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
            eventChannel = null;
        }
    }

    /**
     * Every case must answer result exactly once. Cases that call mediaPath expect "init" to have
     * run, because that is where the field is first set.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method){
            case "getMountDeviceNames":{
                // Lists the storage directory names found for this context.
                result.success(Arrays.asList(Mounts.getStorageDirectories(this.applicationContext)));
            } break;

            case "discovery": {

                //init type is folderList + specific device
                Map<String, Object> folders = call.argument("folders");
                Map<String, Object> files = call.argument("files");
                Map<String, String> discoveryMountPoint = call.argument("mountpoint");
                // Unboxes straight to int, so the app must send "type".
                int type = call.argument("type");

                // discoveryAll blocks until all scans finish, so it runs on its own thread. The
                // null reply only confirms the request; results come as events. The "mountpoint"
                // map must hold "path".
                new Thread(() -> {
                    mediaPath.discoveryAll(discoveryMountPoint.get("path"), folders, files, type);
                }).start();

                result.success( null );
            } break;

            // Both names are accepted and answered with null; they start no work.
            case "discoveryAll":
            case "discoveryLocal": {

                result.success( null );
            } break;
            case "initDictionaries":
            {
                //init type is entire
                Map<String, Object> folders = call.argument("folders");
                Map<String, Object> files = call.argument("files");
                int type = call.argument("type");
                // Same as "discovery", but a null path makes discoveryAll scan every mount point.
                new Thread(() -> {
                    mediaPath.discoveryAll(null, folders, files, type);
                }).start();

                result.success( null );
            } break;
            case "requestMetadata":
            {
                Object folders = call.arguments;

                // The map mixes two control keys with the tasks. Once "groupKey" and "fixedWidth"
                // are removed, each remaining entry is a request type mapped to a path, and each
                // becomes one extraction task.
                if(folders instanceof HashMap){
                    HashMap<String, Object> fld = (HashMap<String, Object>)folders;
                    String groupKey = (String)fld.get("groupKey");
                    Number fixedWidth = (Number)fld.get("fixedWidth");

                    fld.remove("groupKey");
                    fld.remove("fixedWidth");

                    for (Map.Entry<String, Object> entry : fld.entrySet()) {
                        mediaPath.addMetaExtractTask(groupKey, entry.getKey(), (String) entry.getValue(), fixedWidth.intValue());
                    }
                }

                result.success( null );
            } break;
            case "extract.meta.group.start":
            {
                String groupKey = call.argument( "groupKey" );
                Number predict = call.argument( "predict" );

                // Groups started from the app always send progress events.
                mediaPath.beginMetaExtractGroup(groupKey, predict, true);
                result.success( null );
            } break;
            case "extract.meta.group.end":
            {
                String groupKey = call.argument( "groupKey" );

                mediaPath.endMetaExtractGroup(groupKey);
                result.success( null );
            } break;
            case "requestThumbnail":
            {
                Integer pos = null;
                // "pos" is optional; when absent it stays null and the thumbnail file has no
                // position suffix.
                if(call.hasArgument("pos")){
                    pos = ((Number) call.argument("pos")).intValue();
                }

                // Parsing the toString() value accepts the id whether the codec delivered an
                // Integer or a Long.
                String mediaId = call.argument( "mediaId" ).toString();
                String requestPath = call.argument( "path" );
                Number reqWidth = call.argument( "reqWidth" );
                Number reqHeight = call.argument( "reqHeight" );

                mediaPath.requestThumbnail(Long.parseLong( mediaId ), requestPath, reqWidth.intValue(), reqHeight.intValue(), pos);

                result.success( true );
            }
            break;
            case "requestSAF":
                mediaPath.requestSAF();
                result.success(true);
            break;
            case "traverseSAF":
                if(call.hasArgument("uri")) {
                    String uriStr = call.argument("uri").toString();

                    // Persisted permission is taken by default; the app can turn it off with
                    // takePermission=false.
                    boolean takePersist = true;
                    if(call.hasArgument("takePermission")) {
                        takePersist = call.argument("takePermission");
                    }
                    result.success(mediaPath.traverseSAF(Uri.parse(uriStr), takePersist));
                } else {
                    result.error( "traverseSAF", "uri is required", null );
                }
            break;
            case "deleteFileWithSAF":
                mediaPath.deleteFileWithSAF();
                // The picker result arrives later through the activity, so the reply only carries
                // the external storage state string.
                result.success(Environment.getExternalStorageState());
            break;
            case "dispose":
            {
                // Stops the worker pools and every folder observer, then empties the static file
                // and folder maps. After that a fresh MediaPath is built from the paths stored by
                // "init", which must therefore have run.
                mediaPath.workerClear();

                for (Map.Entry<String, FolderObserver> entry : FolderManager.folderMap.entrySet()) {
                    entry.getValue().stopWatching();
                }
                FolderManager.fileMap.clear();
                FolderManager.folderMap.clear();

                mediaPath = MediaPath.reinstance(applicationContext, activity, channel, eventSink, dbPath.getAbsolutePath(), thumbnailPath.getAbsolutePath());

                result.success( null );
            } break;
            case "requestFourcc":
            {
                fourccExtractor.extractFourcc(applicationContext, result, call);
            } break;
            case "requestFourccWithList":
            {
                fourccExtractor.extractFourccList(applicationContext, result,  call);
            } break;
            case "requestLyric":
            {
                String filepath = call.argument( "path" );
                File target = new File(filepath);
                try {
                    // Any failure, such as an unreadable file or a missing tag, gives a null
                    // success instead of an error.
                    AudioFile audioFile = AudioFileIO.read(target);
                    String lyric = audioFile.getTag().getValue(FieldKey.LYRICS, 0);
                    result.success(lyric);
                } catch (Exception e){
                    result.success(null);
                }
            } break;
            case "init":
            {
                // appRoot 0 keeps thumbnails and the database under getDir() directories. Any
                // other value uses getFilesDir() and getDatabasePath("db").
                int appRoot = ((Number)call.argument( "appRoot" )).intValue();
                if(appRoot == 0){
                    thumbnailPath = new File(applicationContext.getDir("files", Context.MODE_PRIVATE).getAbsolutePath()  + "/thumbs");
                    dbPath = new File(applicationContext.getDir("db", Context.MODE_PRIVATE).getAbsolutePath()  + "/database.dat");
                } else {
                    thumbnailPath = new File(applicationContext.getFilesDir().getAbsolutePath()  + "/thumbs");
                    dbPath = new File(applicationContext.getDatabasePath("db").getAbsolutePath()  + "/database.dat");
                }

                // Creates the thumbnail directory so thumbnail files can be written straight into
                // it.
                thumbnailPath.mkdirs();

                JSONObject returnVal = new JSONObject();
                try{
                    returnVal.put("appPath", dbPath.getAbsolutePath());
                    returnVal.put("pathKey", "");
                    returnVal.put("devices", Mounts.getMountPointsToJSONArray(applicationContext));
                    // The reply goes out before MediaPath exists, so it only carries paths and
                    // mounted devices. The "initialized" event below is sent once the instance is
                    // ready.
                    result.success( returnVal.toString() );
                } catch(Exception e){
                    result.error( "initialize", e.getMessage(), null );
                }

                // On the first "init" this creates the shared instance. On later calls instance()
                // returns the existing one, which keeps the paths it was first given.
                mediaPath = MediaPath.instance(applicationContext, activity, channel, eventSink, dbPath.getAbsolutePath(), thumbnailPath.getAbsolutePath());



                String rootPath = Environment.getExternalStoragePublicDirectory( "/" ).getAbsolutePath();
                String downloadPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ).getAbsolutePath();

                Map<String, Object> toSend = new HashMap<>();
                toSend.put("event", "initialized");
                toSend.put("rootPath", rootPath);
                toSend.put("downloadPath", downloadPath);
                toSend.put("thumbnailPath", thumbnailPath.getAbsolutePath());
                eventSink.success(toSend);

            } break;
            case "deleteMedia":
                Object files = call.arguments;
                if(files instanceof HashMap){
                    HashMap<String, Object> fld = (HashMap<String, Object>)files;
                    mediaPath.deleteFiles(fld);
                }
                result.success( null );
            break;
            case "network.discovery.start": {
                List<Map<String, Object>> servers = call.argument("serverList");
                ndiscovery.startDiscovery(servers);
                result.success( null );
            }
            break;
            case "network.discovery.stop": {
                ndiscovery.stopDiscovery();
                result.success( null );
            }
            break;
            case "network.browse": {
                // Both ids unbox straight to int, so the app must send them. A browse failure
                // becomes a "network.browse" error carrying the exception message.
                int parentFolderId = call.argument("parentFolderId");
                String path = call.argument("path");
                String userId = call.argument("userId");
                String userPassword = call.argument("password");
                int deviceId = call.argument("deviceId");
                try {
                    ndiscovery.browse(deviceId, parentFolderId, path, userId, userPassword);
                    result.success( null );
                } catch (Exception e) {
                    result.error( "network.browse", e.getMessage(), null );
                }
            }break;
            case "check_charset":{

                // The raw arguments are taken as the file path.
                final String path = call.arguments.toString();

                File target = new File(path);
                if(target.exists() == true){


                    String encoding = "UTF-8";

                    try {
                        final byte[] buffer = new byte[4096];
                        UniversalDetector detector = new UniversalDetector(null);

                        try (InputStream is = new FileInputStream(target)) {
                            int nread;
                            // Feeds the detector 4096-byte chunks until the file ends or the
                            // detector has decided, so a large file can stop early.
                            while ((nread = is.read(buffer)) > 0 && !detector.isDone()) {
                                detector.handleData(buffer, 0, nread);
                            }
                        }

                        detector.dataEnd();

                        // Falls back to "UTF-8" when nothing was detected. An IOException also
                        // leaves "UTF-8", because the default is set before reading; a missing
                        // file replies null.
                        encoding = detector.getDetectedCharset();
                        if (encoding == null) {
                            encoding = "UTF-8";
                        }

                        detector.reset();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    result.success(encoding);
                } else {
                    result.success(null);
                }
            }
            break;
            case "checkUSB":
                // Passes through whatever FolderManager reports for USB storage.
                result.success(FolderManager.getUSBProblematic(applicationContext));
                break;
            default:
                // Any method name not listed above gets notImplemented, which the Dart side sees
                // as a missing-plugin error.
                result.notImplemented();
                break;
        }
    }

    private byte[] read(File file) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream ous = null;
        InputStream ios = null;

        try {
            ous = new ByteArrayOutputStream();
            ios = new FileInputStream(file);
            int read = 0;
            while ((read = ios.read(buffer)) != -1)
                ous.write(buffer, 0, read);
        } finally {
            try {
                if (ous != null)
                    ous.close();
            } catch (IOException e) {
            }

            try {
                if (ios != null)
                    ios.close();
            } catch (IOException e) {
            }
        }
        return ous.toByteArray();
    }


    public List<Map<String, Object>> traverseSAF(Uri uri, boolean takePersist){
        return mediaPath.traverseSAF(uri, takePersist);
    }

    public void sendRequestSAFCompleted(Uri uri){
        PluginMessages.sendRequestSAFCompleted(uri.toString());
    }

}
