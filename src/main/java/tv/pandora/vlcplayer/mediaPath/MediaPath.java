/*
 * Bridges the Flutter app to native media indexing: it finds media folders and files on mounted
 * storage, reports deleted entries, queues metadata and thumbnail extraction, deletes files, and
 * opens Storage Access Framework pickers. One shared instance is built through instance() and
 * rebuilt through reinstance(). Work is handed to a FolderManager and a MetaExtractor, and results
 * go back to the app as event maps through the QueuingEventSink and PluginMessages. requestToApp()
 * makes a blocking call the other way, from native code to the app over the MethodChannel.
 */
package tv.pandora.vlcplayer.mediaPath;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.pandora.vlcplayer.mediaPath.FolderManager.FolderManager;
import tv.pandora.vlcplayer.mediaPath.MetaExtractor.MetaExtractor;

public class MediaPath {

    /**
     * The single shared instance; it stays null until instance() first runs, and reinstance()
     * swaps it for a new object.
     */
    private static MediaPath mediaPath;
    private static final int READ_REQUEST_CODE = 42;
    private static final String TAG = "MediaPath";

    private static final String PUB_MESSAGE_PREFIX = "mediaPath.event.";

    private final MethodChannel channel;
    private final Context context;
    private final Activity activity;
    private QueuingEventSink eventSink;
    private final String thumbnailPath;
    private final String dbfilePath;

    private final FolderManager folderManager;
    private final MetaExtractor metaExtorator;

    public static int initType = 0;

    private ConcurrentLinkedQueue<String> reloadQueue = new ConcurrentLinkedQueue<String>();

    private boolean isReady = false;

    /**
     * Builds the shared instance only on the first call. Later calls return the same object and
     * ignore every argument, and FileUtils receives the context only that first time.
     */
    public static MediaPath instance(Context context,
                                     Activity activity,
                                     MethodChannel rootChannel,
                                     QueuingEventSink eventSink,
                                     String dbfilePath,
                                     String thumnailPath) {
        if(mediaPath == null){
            mediaPath = new MediaPath(context, activity, rootChannel, eventSink, dbfilePath, thumnailPath);
            FileUtils.setContext(context);
        }
        return mediaPath;
    }

    /**
     * Replaces the shared instance with a new one built from the given arguments, but only when
     * one already exists; before instance() has run it builds nothing and returns null.
     */
    public static MediaPath reinstance(Context context,
                                     Activity activity,
                                     MethodChannel rootChannel,
                                     QueuingEventSink eventSink,
                                     String dbfilePath,
                                     String thumnailPath) {
        if(mediaPath != null){
            mediaPath = new MediaPath(context, activity, rootChannel, eventSink, dbfilePath, thumnailPath);
        }
        return mediaPath;
    }

    /**
     * PluginMessages.init is static, so each construction rebinds the shared message helpers to
     * this sink and activity. A "/" is added to the thumbnail path here so requestThumbnail can
     * append file names directly.
     */
    private MediaPath(Context context,
                      Activity activity,
            MethodChannel rootChannel,
                      QueuingEventSink eventSink,
                      String dbfilePath,
                      String thumnailPath){

        this.context = context;
        this.activity = activity;
        channel = rootChannel;
        folderManager = new FolderManager(eventSink, context, this);
        PluginMessages.init(eventSink, activity);
        this.eventSink = eventSink;

        metaExtorator = new MetaExtractor(context);

        this.thumbnailPath = thumnailPath + "/";
        this.dbfilePath = dbfilePath;
    }

    /**
     * Opens a metadata group. Tasks added under the same groupKey belong to it until
     * endMetaExtractGroup closes it. predict and isSendProgress are passed to the extractor
     * unchanged.
     */
    void beginMetaExtractGroup(String groupKey, Number predict, boolean isSendProgress){
        metaExtorator.startGroup(groupKey, predict, isSendProgress);
    }

    /**
     * Each task is tied to its group by groupKey and gets the thumbnail directory, so extracted
     * images land beside the ones from requestThumbnail.
     */
    void addMetaExtractTask(String groupKey, String requestType, String requestPath, int fixedWidth){
        metaExtorator.addMetaTask(this.thumbnailPath, groupKey, requestType, requestPath, fixedWidth);
    }

    void endMetaExtractGroup(String groupKey){
        metaExtorator.finishGroup(groupKey);
    }

    /**
     * Clears the worker pools of both the extractor and the folder manager. The plugin calls this
     * before rebuilding the instance on "dispose".
     */
    public void workerClear(){
        metaExtorator.clearThreadPool();
        folderManager.clearThreadPool();
    }

    /*
     파일,폴더 검색 수행 discovery and deleted validation
     */
    void discoveryAll(String mediaFolderPath, Map<String, Object> deletedFolders, Map<String, Object> deletedFiles, int type){
        // Two random ids keep the add pass and the delete pass of one run apart on the app side,
        // for example "init_add_" followed by a UUID string.
        String op = "init_add_" + UUID.randomUUID().toString();
        String dop = "init_del_" + UUID.randomUUID().toString();
        List<Future> tasks = new ArrayList<Future>();
        // A null path scans every mount point, passing along whether it is removable. A given path
        // is scanned alone with the removable flag fixed to true.
        if(mediaFolderPath == null) {
            for (MountPoint point : Mounts.getMountPoints(context)) {
                tasks.add(folderManager.discovery(op, point.getPath(), false, true, point.isRemovable(), false, false, false, false, type ));
            }
        } else {
            tasks.add(folderManager.discovery(op, mediaFolderPath, false, true,true, true, false, false, false, type ));
        }

        // Waits for every discovery future, so the validation and the results below see a finished
        // scan.
        Util.waitAll(tasks);

        // Deleted-entry reports are wrapped in begin/end messages under the dop id. Both
        // validations run only when the app passed the matching map.
        PluginMessages.sendBeginDeletedList(dop, null);

        if(deletedFolders != null){
            folderManager.folderValidation(dop, deletedFolders);
        }

        if(deletedFiles != null){
            folderManager.fileValidation(dop, deletedFiles);
        }

        PluginMessages.sendEndDeletedList(dop);

        List<Map<String, Object>> folders = new ArrayList<>();
        List<Map<String, Object>> files = new ArrayList<>();
        // Fills the folders and files lists and returns the record count. This has to run before
        // sendBeginDiscovery, because that message carries the total.
        long totalRecord = folderManager.sendFileAndFolder(op, mediaFolderPath==null?null:java.util.Collections.singletonList(mediaFolderPath), deletedFolders, deletedFiles, folders, files, type);

        // The app gets the begin message with the total, then every folder row, then every file
        // row, then the end message. The scope is "all" when no path was given.
        PluginMessages.sendBeginDiscovery(op, mediaFolderPath==null?"all":mediaFolderPath, totalRecord);

        for(Map<String, Object> row : folders) {
            PluginMessages.success(row);
        }

        for(Map<String, Object> row : files) {
            PluginMessages.success(row);
        }

        PluginMessages.sendEndDiscovery(op, mediaFolderPath==null?"all":mediaFolderPath);
    }

    public void dispose(){
        Mounts.dispose();
    }

    /**
     * Blocks the calling thread, polling every 10 ms until the app side replies. Error and
     * notImplemented both end the wait and return null, the same as a null success. The reply
     * comes on the main thread, so this must be called on another.
     */
    public Object requestToApp(String method, Object param){

        // A one-element array and an AtomicBoolean let the callback hand back its value, since an
        // anonymous class can only capture effectively final locals.
        final Object[] result = {null};
        final AtomicBoolean finished = new AtomicBoolean();
        channel.invokeMethod(
                method, param,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object d) {
                        result[0] = d;
                        finished.set(true);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        finished.set(true);
                    }

                    @Override
                    public void notImplemented() {
                        finished.set(true);
                    }
                });

        // Checks the flag after each 10 ms sleep. Exceptions from sleep are ignored, so the loop
        // ends only when a callback has set finished.
        while(true){
            try{
                Thread.sleep(10);
                if(finished.get()){
                    break;
                }
            } catch (Exception e){
            }
        }

        return result[0];
    }

    /**
     * Each value must be a path String; keys are not used. Every file gets its own "deleted.file"
     * event with success true or false, and a summary with both counts follows the loop.
     */
    void deleteFiles(Map<String, Object> files){

        int success = 0;
        int fail = 0;
        for (Map.Entry<String, Object> entry : files.entrySet()) {
            String key = entry.getKey();
            String path = (String)entry.getValue();
            if(!FileUtils.deleteFile(path)){
                fail++;
                sendEventSink("deleted.file", true, "file", path, "saf", false, "success", false, "cancel", false);
            } else {
                success++;
                sendEventSink("deleted.file", true, "file", path, "saf", false, "success", true, "cancel", false);
                String reloadPath = new File(path).getParent();
                new StringBuilder().append("reload " + reloadPath + "--------------");
            }
        }

        // For example, three entries with one failed delete send success=2, fail=1.
        sendEventSink("deleted.file.summary", true, "saf", false, "success", success, "fail", fail);

    }


    /**
     * Opens the system picker for any openable file under request code 42. The pick comes back
     * through the activity's result callback, so the return value is true no matter what the user
     * does.
     */
    boolean deleteFileWithSAF(){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType("*/*");

        ActivityCompat.startActivityForResult(activity, intent, READ_REQUEST_CODE, null);

        return true;
    }

    /**
     * Opens the directory-tree picker under request code 12345; the chosen tree comes back through
     * the activity's result callback.
     */
    void requestSAF(){
        File cacheDir = context.getCacheDir();
        final String cacheDirPath = cacheDir.getPath();

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        ActivityCompat.startActivityForResult(activity,intent, 12345, null);
    }

    /**
     * Lists only the direct children of the tree URI; it does not go into subfolders. Each child
     * becomes a map of name, uri string, directory and file flags, and lastModified.
     */
    List<Map<String, Object>> traverseSAF(Uri uri, boolean takePersist){

        if(takePersist){
            // Keeps read and write access to the tree after restarts. The plugin asks for this
            // unless the app passes takePermission=false.
            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
        }

        List<Map<String, Object>> ret = new ArrayList<>();

        DocumentFile dc = DocumentFile.fromTreeUri(context, uri);

        DocumentFile[] childDCs = dc.listFiles();
        for(DocumentFile childDC : childDCs){
            Map<String, Object> item = new HashMap<>();
            item.put("name", childDC.getName());
            item.put("uri", childDC.getUri().toString());
            item.put("isDirectory", childDC.isDirectory());
            item.put("isFile", childDC.isFile());
            item.put("lastModified", childDC.lastModified());
            ret.add(item);
        }

        return ret;
    }

    public void requestThumbnail(long mediaId, String requestPath, int reqWidth, int reqHeight, Integer pos) {
        // With mediaId 7 the target is thumbnailPath + "7.jpg", or "7_3.jpg" when pos is 3, so
        // each position of one item gets its own file.
        String thumbnailFilePath = pos != null ? thumbnailPath + mediaId + "_" + pos + ".jpg" : thumbnailPath + mediaId + ".jpg";

        metaExtorator.addThumbnailTask(mediaId, requestPath, thumbnailFilePath, reqWidth, reqHeight, pos);
    }



    /**
     * dataValues holds key/value pairs in turn; each key at an even index must be a String and the
     * count must be even. For example ("deleted.file", true, "file", p) sends {event:
     * "mediaPath.event.deleted.file", file: p}. Nothing is sent while eventSink is null.
     */
    private void sendEventSink(String name, boolean prefix, Object...dataValues){
        if(eventSink != null){
            Map<String, Object> toSend = new HashMap<>();
            toSend.put("event", prefix? PUB_MESSAGE_PREFIX + name : name);
            for(int index=0; index<dataValues.length; index+=2){
                toSend.put((String)dataValues[index], dataValues[index+1]);
            }

            eventSink.success(toSend);
        }
    }

}
