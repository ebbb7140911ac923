/*
 * Bridges a Flutter app to Android platform features through one MethodChannel, which init
 * registers with this object as its handler. onMethodCall dispatches on the method name and
 * answers through the MethodChannel.Result it is given, either at once or later. Flows that need a
 * system screen (media rename or delete consent, the document-tree picker, the external-storage
 * request, Yandex login) park their Result in a field or a stored runnable. The host activity must
 * forward onActivityResult here so that parked Result is completed. File work runs in coroutines
 * on the Main dispatcher or on a cached thread pool, and replies from background callbacks are
 * posted back to the main looper. A full-window WebView can also host a YouTube iframe page whose
 * script events reach WebAppInterface.
 */
package com.weltabex

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.splashscreen.SplashScreen
import androidx.documentfile.provider.DocumentFile

import com.weltabex.util.FileUtil
import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthSdk

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tv.pandora.vlcplayer.mediaPath.MetaExtractor.ThumbnailTask

/**
 * Construct this once per FlutterEngine, before Dart starts calling. The constructor registers
 * this object as the channel's handler, and a later instance on the same engine and channel name
 * replaces it as the handler.
 */
@SuppressLint("Recycle")
class MainPlugin(private val activity: Activity, private val flutterEngine: FlutterEngine, private val splashScreen: SplashScreen):
    MethodChannel.MethodCallHandler, CoroutineScope {

    /**
     * The base context is used for the content resolver, toasts, scans and startActivity. Intents
     * started from it here carry FLAG_ACTIVITY_NEW_TASK because it is not the activity itself.
     */
    internal val context: Context = activity.baseContext

    /**
     * Written only by the "isPlayer" channel call. Other code can read it but cannot set it.
     */
    var isPlayer = false
        private set

    private var methodChannel: MethodChannel
    /**
     * A cached pool creates threads on demand and reuses idle ones. Here it runs only the
     * thumbnail frame extraction, so several thumbnails can be decoded at the same time.
     */
    private var executor: ExecutorService
    private val retriever: MediaMetadataRetriever
    /**
     * The action to finish after the user accepts a DELETE_PERMISSION_REQUEST system dialog.
     * rename and deleteMedia set it, and onActivityResult runs it. Only one is held, so a second
     * request started before the first dialog returns replaces the first action.
     */
    private var runnable: Runnable? = null
    /**
     * The current YouTube WebView. It carries view id 0 so that later init and dispose calls can
     * find it again through findViewById.
     */
    private var wvYoutube: WebView? = null
    private lateinit var visualizer: Visualizer
    /**
     * Kept so that each new toast cancels the one still showing instead of queueing behind it.
     */
    private var toast: Toast? = null
    /**
     * The same SDK instance that built the login intent is needed in onActivityResult to extract
     * the token, so it is kept between the two calls.
     */
    private var sdk: YandexAuthSdk? = null

    companion object{
        const val tag = "MainPlugin.kt"
        const val CHANNEL = "com.weltabex.methodchannel.mainactivity"
        /**
         * Shared by the sdcard permission request and Yandex login, and answered in
         * onActivityResult. Because it lives in the companion, there is one slot for every
         * instance, and the finally block there always clears it.
         */
        var extPermissionRequestResult: MethodChannel.Result? = null
        /**
         * The request codes let onActivityResult tell the replies apart. Yandex login uses the
         * literal 2323 instead of a named constant.
         */
        const val DELETE_PERMISSION_REQUEST = 1101
        const val EXTERNAL_PERMISSION_CODE = 1100
    }

    init {
        // The Dart side must open a MethodChannel with the same CHANNEL string on the same engine,
        // or its calls never reach onMethodCall.
        methodChannel = MethodChannel(flutterEngine.dartExecutor, CHANNEL)
        executor = Executors.newCachedThreadPool()
        retriever = MediaMetadataRetriever()


        methodChannel.setMethodCallHandler(this)
    }

    /**
     * Every launch in onMethodCall starts on the main thread, where Flutter expects Result replies
     * to be made.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    @SuppressLint("SetJavaScriptEnabled")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Dart awaits one reply per call. Branches with required arguments use the `?: return
        // result.success(...)` form so that the reply and the early exit happen together. Unknown
        // names get notImplemented.
        when(call.method){
            "initYoutubeWebview" -> {
                // With no id, nothing is torn down or created and the call answers false.
                val id = call.argument<String>("id") ?: return result.success(false)
                // The player WebView is tagged with id 0, so a later init or dispose can find,
                // detach and destroy the previous one.
                val viewWithId = activity.findViewById<WebView?>(0)
                // Only a view still attached to a parent is removed and destroyed. After this,
                // wvYoutube is set again just below.
                viewWithId?.parent?.let {
                    (it as ViewGroup).removeView(viewWithId)
                    viewWithId.destroy()
                    wvYoutube = null
                }

                // The view is inserted at index 0 of the decor view and fills the window, so it
                // sits beneath the window's other children.
                wvYoutube = WebView(activity).apply {
                    this.id = 0
                }

                (activity.window.decorView as ViewGroup).addView(wvYoutube, 0, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

                wvYoutube?.apply {
                    // Setting a WebViewClient, even an empty one, makes navigation stay inside
                    // this WebView instead of being handed to an external browser.
                    webViewClient = object : WebViewClient() {}
                    webChromeClient = object : WebChromeClient() {}
                    // The page calls window.WeltaBex.callHandler with one, two or three arguments.
                    // Each arity maps to one WebAppInterface overload.
                    addJavascriptInterface(WebAppInterface(this@MainPlugin.context), "WeltaBex")

                    // JavaScript and DOM storage are needed for the iframe API script. Turning off
                    // the user-gesture requirement lets the page's autoplay setting start playback
                    // without a tap. A fixed user agent string replaces the WebView default.
                    with(settings) {
                        useWideViewPort = false;
                        loadWithOverviewMode = true;
                        javaScriptEnabled = true;
                        userAgentString = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36";
                        setSupportZoom(false);
                        domStorageEnabled = true;
                        mediaPlaybackRequiresUserGesture = false;
                    }

                    loadDataWithBaseURL("https://www.youtube.com", YoutubePage.getHTML(id), "text/html", "UTF-8", null)
                }

                // The reply means only that loading began. Player readiness arrives later as the
                // 'Ready' event through WebAppInterface.
                result.success(true)
            }

            "disposeYoutubeWebview" -> {

                // Uses the same id-0 lookup as init. The call answers true even when no player
                // view exists.
                val viewWithId = activity.findViewById<WebView?>(0)
                viewWithId?.parent?.let {
                    (it as ViewGroup).removeView(viewWithId)
                    viewWithId.destroy()
                    wvYoutube = null
                }
                result.success(true)
            }

            "scanMedia" -> {
                // A missing path gets an error reply with an empty code. Otherwise the scan is
                // queued and the reply is sent at once, without waiting for the scan callback.
                val filePath = call.argument<String?>("path")

                if (filePath == null) {
                    result.error("", "path is empty", null)
                    return
                }

                MediaScannerConnection.scanFile(context, arrayOf(filePath), null) { _, _ ->
                }
                result.success("")
            }

            "ext_perm_check" -> {
                result.success(FileUtil.externalPermissionCheck(context))
            }

            "app_exit" -> {
                activity.finish()
                result.success(0)
            }

            "go_to_homescreen" -> {
                // Launching the home screen leaves this task alive in the background, unlike
                // app_exit, which finishes the activity.
                val intent = Intent(Intent.ACTION_MAIN, null)
                intent.addCategory(Intent.CATEGORY_HOME)
                intent.addFlags(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                context.startActivity(intent)
                result.success(0)
            }

            "getExternalFilesDir" -> {
                // When isMusic is absent or false, the movies directory is used.
                // getExternalFilesDirs returns one app-specific directory per shared storage
                // volume, primary first, so a device with an SD card yields two paths.
                val isMusic = call.argument<Boolean>("isMusic") ?: false
                val paths = context.getExternalFilesDirs(if (isMusic) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_MOVIES)
                result.success(paths.map { it.path })
            }

            "get_cutout_info" -> {
                // Display cutouts exist only from P on. The safe insets are in pixels; for
                // example, a 90 px top notch gives top 90 and the other three sides 0.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                    // Without insets or a cutout every side is 0, as before P.
                    val rootWindowInsets = activity.window.decorView.rootWindowInsets ?: return result.success(mapBuilder("top", 0, "bottom", 0, "left", 0, "right", 0))
                    val cutout = rootWindowInsets.displayCutout ?: return result.success(mapBuilder("top", 0, "bottom", 0, "left", 0, "right", 0))

                    val resultMap = mapBuilder(
                        "top",      cutout.safeInsetTop,
                        "bottom",   cutout.safeInsetBottom,
                        "left",     cutout.safeInsetLeft,
                        "right",    cutout.safeInsetRight
                    )

                    return result.success(resultMap)
                } else {
                    return result.success(
                        mapBuilder(
                        "top",      0,
                        "bottom",   0,
                        "left",     0,
                        "right",    0
                    )
                    )
                }
            }

            "rename" -> {
                // Both arguments are required. The new name is written as DISPLAY_NAME, and the
                // file path itself is not touched directly.
                val path = call.argument<String?>("path") ?: return result.success(false)
                val name = call.argument<String?>("rename") ?: return result.success(false)
                // The scan resolves the path to its MediaStore uri. The callback runs off the main
                // thread, which is why the replies below are posted to the main looper.
                MediaScannerConnection.scanFile(context, arrayOf(path), null) { _, uri ->

                    val values = ContentValues()
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)

                    // The update runs only when the scanner produced a uri and the system is R or
                    // newer.
                    if(uri != null && VERSION.SDK_INT >= VERSION_CODES.R){
                        try {
                            context.contentResolver.update(uri!!, values, null)

                            Handler(Looper.getMainLooper()).post {
                                result.success(true)
                            }
                        } catch (securityException: android.app.RecoverableSecurityException) {
                            // On R and later, changing another app's media throws
                            // RecoverableSecurityException. The update is kept in runnable and the
                            // consent dialog is shown. onActivityResult runs runnable on RESULT_OK
                            // for DELETE_PERMISSION_REQUEST; a declined dialog answers
                            // deleteMediaResult false.
                            deleteMediaResult = result
                            runnable = Runnable {
                                context.contentResolver.update(uri!!, values, null)
                                result.success(true)
                                deleteMediaResult = null
                            }

                            // The system-provided action is the consent screen. Its outcome comes
                            // back to onActivityResult under DELETE_PERMISSION_REQUEST.
                            val intentSender = securityException.userAction.actionIntent.intentSender
                            activity.startIntentSenderForResult(intentSender,
                                DELETE_PERMISSION_REQUEST, Intent(), 0, 0, 0, null);

                        }
                    } else {
                        // A path the scanner could not index, or a system below R: nothing is
                        // renamed.
                        Handler(Looper.getMainLooper()).post {
                            result.success(false)
                        }
                    }
                }
            }

            "deleteMedia" -> {
                // A missing list answers false. The scanner calls back once per path, possibly on
                // another thread, so an AtomicInteger counts the callbacks. For three paths, only
                // the third callback (i == 3) goes on to build the delete request.
                val paths = call.argument<List<String>?>("paths") ?: return result.success(false)
                val count = paths.size
                val uris = mutableListOf<Uri>()

                val atomic = AtomicInteger(0)

                MediaScannerConnection.scanFile(context, paths.toTypedArray(), null) { _, uri ->

                    val i = atomic.incrementAndGet()
                    // A path the scanner could not index yields a null uri and is left out of the
                    // request.
                    uri?.let { uris.add(it) }
                    if(VERSION.SDK_INT >= VERSION_CODES.R){
                        if(i == count){
                            try {
                                // When no path resolved to a uri, there is nothing to ask the user
                                // about, and the call answers true.
                                if(uris.isNotEmpty()){
                                    // createDeleteRequest asks the user once for the whole list,
                                    // and the system performs the deletion if they accept. The
                                    // runnable therefore only replies true and clears
                                    // deleteMediaResult.
                                    val intent = MediaStore.createDeleteRequest(
                                        context.contentResolver,
                                        uris
                                    );
                                    deleteMediaResult = result
                                    runnable = Runnable {
                                        result.success(true)
                                        deleteMediaResult = null
                                    }
                                    activity.startIntentSenderForResult(intent.intentSender,
                                        DELETE_PERMISSION_REQUEST, null, 0, 0, 0, null);
                                } else {
                                    Handler(Looper.getMainLooper()).post {
                                        result.success(true)
                                    }
                                }

                            } catch (ex: Exception) {
                                Log.e("TAG", ex.message ?: "Unknown error")
                                result.success(false)

                            }
                        }
                    } else if(i == count) {
                        result.success(true)
                    }
                }
            }

            "modifyMedia" -> {

                result.success(null)

            }

            "test" -> {
                // The share intent is limited to this app's own package, so the system chooses
                // among its own activities that accept ACTION_SEND with text/plain.
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_TEXT, "https://test.com/test")
                intent.type = "text/plain"
                intent.setPackage("com.weltabex")
                intent.flags = FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                result.success(null)
            }

            "path2uri" -> {
                val path = call.argument<String?>("path") ?: return result.success(null)

                // The uri is sent as a string, or null for a path the scanner could not index. The
                // reply is posted to the main looper because the scanner callback is off the main
                // thread.
                MediaScannerConnection.scanFile(context, arrayOf(path), null){ _, uri: Uri? ->
                    Handler(Looper.getMainLooper()).post {
                        result.success(uri?.toString())
                    }
                }
            }

            "mediaStoreFileWrite" -> {
                // Any of the three arguments may be null and is passed on unchanged.
                // writeFileAndReport returns a function, which the trailing () invokes inside the
                // coroutine on the main thread.
                val bytes = call.argument<ByteArray?>("bytes")
                val fileName = call.argument<String?>("fileName")
                val dirName = call.argument<String?>("dirName")


                launch {
                    writeFileAndReport(result, fileName, dirName, bytes)()
                }
            }

            "toast" -> {
                // Without a message, no toast is shown and the call answers 0. The duration
                // defaults to Toast.LENGTH_SHORT.
                val message = call.argument<String?>("message") ?: return result.success(0)
                val duration = call.argument<Int?>("duration") ?: Toast.LENGTH_SHORT
                val isTop = call.argument<Boolean?>("isTop") ?: false

                toast?.cancel()
                toast = Toast.makeText(context, message, duration)
                // A top-gravity toast is offset 40 pixels down from the top edge. Otherwise the
                // system's default position is kept.
                if(isTop) toast?.setGravity(Gravity.TOP, 0, 40)
                toast?.show()

                result.success(0)
            }

            "setBackgroundImage" -> {
                val imagePath = call.argument<String?>("path") ?: return result.success(false)
                val blurLevel = call.argument<Double?>("blur") ?: return result.success(false) // 블러 정도 값

            }

            "requestYandexAuth" -> {
                // The requested scopes are the four disk permissions listed. The Result is parked
                // in extPermissionRequestResult, and onActivityResult answers it under code 2323
                // with the token map.
                val sdk = YandexAuthSdk(context, YandexAuthOptions(context, true))
                this.sdk = sdk
                activity.startActivityForResult(sdk.createLoginIntent(context, setOf(
                    "cloud_api:disk.app_folder",
                    "cloud_api:disk.read",
                    "cloud_api:disk.write",
                    "cloud_api:disk.info"
                )), 2323)
                extPermissionRequestResult = result
            }

            "request_saf_permission" -> {
                // The picker starts only on Q and later. Either way this call answers true at
                // once. A granted tree is persisted in onActivityResult under
                // EXTERNAL_PERMISSION_CODE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val storageManager = activity.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                    val intent = storageManager.primaryStorageVolume.createOpenDocumentTreeIntent()
                    // The picker's initial uri points at the volume root in tree form. Replacing
                    // /root/ with /document/ and appending %3Akmplayer (an encoded ':') opens the
                    // picker at the weltabex folder. For example, .../root/primary becomes
                    // .../document/primary%3Akmplayer.
                    val uri = intent.getParcelableExtra("android.provider.extra.INITIAL_URI") as Uri
                    var preScheme = uri.toString().replace("/root/", "/document/")
                    preScheme += "%3Akmplayer"

                    intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse(preScheme))
                    activity.startActivityForResult(intent, EXTERNAL_PERMISSION_CODE)
                }
                result.success(true)
            }

            "sdcard_request_permission" -> {
                // The Result is parked and answered later in onActivityResult. The request code
                // used depends on FileUtil.externalPermissionRequest.
                FileUtil.externalPermissionRequest(activity)
                extPermissionRequestResult = result
            }

            "isPlayer" -> {
                // The call's argument must be a bare Boolean. Any other type throws
                // ClassCastException here.
                this.isPlayer = call.arguments as Boolean
                result.success(0)
            }

            "splashout" -> {
                // The splash screen stays while its keep-on-screen condition returns true.
                // Replacing the condition with one that returns false lets it close.
                splashScreen.setKeepOnScreenCondition { false }
                result.success(true)
            }

            "getFileNameFromUri" -> {
                // A missing uri gets an error reply. use closes the cursor. A null cursor or an
                // empty result answers null, and the first row's DISPLAY_NAME wins if there are
                // several.
                val uri = call.argument<String?>("uri") ?: return result.error("", "uri is empty", null)

                val cursor: Cursor? = context.contentResolver.query(Uri.parse(uri), arrayOf(MediaStore.Files.FileColumns.DISPLAY_NAME), null, null, null)
                cursor?.use {
                    if (it.moveToFirst()) return result.success(it.getString(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)))
                }
                result.success(null)
            }

            "ext_dir_create" -> {
                // The file branches below share the same pattern. A missing argument answers false
                // before any permission prompt. Without permission, the prompt is started and the
                // call answers false, so Dart must call again after access is granted.
                val hasPermission = FileUtil.externalPermissionCheck(context)

                val paths = call.argument<String?>("paths") ?: return result.success(false)
                if(!hasPermission) {
                    FileUtil.externalPermissionRequest(activity)
                    return result.success(false)
                }

                launch {
                    extDirCreateTask(result, this@MainPlugin, paths)
                }
            }

            "ext_file_create" -> {
                val hasPermission = FileUtil.externalPermissionCheck(context)

                val folderPath = call.argument<String?>("folderPath") ?: return result.success(false)
                val fileName = call.argument<String?>("fileName") ?: return result.success(false)
                if(!hasPermission) {
                    FileUtil.externalPermissionRequest(activity)
                    return result.success(false)
                }

                launch {
                    extFileCreateTask(result, this@MainPlugin, folderPath, fileName)
                }
            }

            "ext_file_write" -> {
                val hasPermission = FileUtil.externalPermissionCheck(context)

                val path = call.argument<String?>("path") ?: return result.success(false)
                val bytes = call.argument<ByteArray?>("bytes") ?: return result.success(false)
                if(!hasPermission) {
                    FileUtil.externalPermissionRequest(activity)
                    return result.success(false)
                }

                launch {
                    extFileWriteTask(result, this@MainPlugin, path, bytes)
                }
            }

            "ext_file_delete" -> {
                val hasPermission = FileUtil.externalPermissionCheck(context)

                // This branch takes a bare String as its argument, not a map. Any other type
                // throws ClassCastException before the permission check is applied.
                val path = call.arguments as String
                if(!hasPermission) {
                    FileUtil.externalPermissionRequest(activity)
                    return result.success(false)
                }

                launch {
                    extFileDeleteTask(result, this@MainPlugin, path)
                }
            }

            "ext_file_rename" -> {
                val hasPermission = FileUtil.externalPermissionCheck(context)

                val path = call.argument<String?>("path") ?: return result.success(false)
                val name = call.argument<String?>("name") ?: return result.success(false)
                if(!hasPermission) {
                    FileUtil.externalPermissionRequest(activity)
                    return result.success(false)
                }

                launch {
                    renameFileCall(this@MainPlugin, result, path, name)
                }
            }

            "createMediaFilePendingComplete" -> {
            }

            "back" -> {
                // moveTaskToBack(false) works only when this activity is the root of its task.
                // Otherwise it returns false, and finishAffinity closes this activity and the ones
                // below it with the same affinity.
                if(!activity.moveTaskToBack(false)){
                    activity.finishAffinity()
                }
                result.success(0)
            }

            "translucent_enabled" -> {
                // Both translucent flags are added or cleared together. Window content can then
                // draw under the status and navigation bars.
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            }

            "translucent_disabled" -> {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            }

            "storage_info" -> {
                // The argument must be a bare list of paths. Each size is blocks times block size
                // in Long arithmetic; for example, 1,000,000 free blocks of 4096 bytes give
                // 4,096,000,000 bytes, which would overflow an Int. StatFs throws
                // IllegalArgumentException for a path it cannot stat.
                val paths = call.arguments as List<String>

                val list = mutableListOf<Any>()
                paths.forEach { path ->
                    val getstats = StatFs(path)
                    val freespace = getstats.availableBlocksLong * getstats.blockSizeLong
                    val maxspace = getstats.blockCountLong * getstats.blockSizeLong
                    list.add(
                        mapOf("path" to path,
                            "free" to freespace,
                            "total" to maxspace)
                    )
                }
                print(paths)
                result.success(list)
            }

            "extractThumbnail" -> {
                val filePath = call.argument<String?>("videoPath") ?: return result.error("videoPath not found", null, null)

                // The data source is set on the calling thread, before the frame is taken on the
                // executor. Each request has its own retriever, so requests that overlap do not
                // read each other's file.
                val retriever = MediaMetadataRetriever().apply { setDataSource(filePath) }
                // Position in milliseconds. It is multiplied by 1000L below, so 5000 ms becomes
                // the 5,000,000 µs that MediaMetadataRetriever expects.
                val timeMs = call.argument<Int?>("timeMs") ?: return result.error("timeMs not found", null, null)
                // fast == 1, the default, picks OPTION_CLOSEST_SYNC, the nearest key frame, which
                // is quicker. Any other value picks OPTION_CLOSEST, the exact frame. Target size
                // defaults to 208 x 108 and JPEG quality to 50.
                val fast = call.argument<Int?>("fast") ?: 1
                val format = call.argument<Int?>("format")
                val targetWidth = call.argument<Int?>("width") ?: 208
                val targetHeight = call.argument<Int?>("height") ?: 108
                val quality = call.argument<Int?>("quality") ?: 50

                executor.execute {
                    val bytes: ByteArray
                    try {
                        val frameAtTime: Bitmap? = if (VERSION.SDK_INT >= VERSION_CODES.O_MR1 ) {
                            // getScaledFrameAtTime scales the frame to fit inside targetWidth x
                            // targetHeight and keeps its aspect ratio.
                            retriever.getScaledFrameAtTime(timeMs * 1000L, if(fast == 1) MediaMetadataRetriever.OPTION_CLOSEST_SYNC else MediaMetadataRetriever.OPTION_CLOSEST, targetWidth, targetHeight)
                        } else {
                            // Older systems get the full-size key frame and shrink it afterwards.
                            // The threshold is max(204, width / 4): a 1920-wide frame gives 480,
                            // and a 640-wide frame gives 204.
                            var bitmap = retriever.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

                            if(bitmap == null){
                                result.error("error occurred", null, null)
                                return@execute
                            } else {
                                bitmap = ThumbnailTask.getScaledDownBitmap(bitmap, 204.coerceAtLeast(bitmap.width / 4), true)
                            }
                            bitmap
                        }
                        // A null frame skips compression and yields an empty byte array, not a
                        // null reply.
                        val stream = ByteArrayOutputStream()
                        frameAtTime?.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                        frameAtTime?.recycle()
                        bytes = stream.toByteArray()
                    } catch (ex: java.lang.Exception) {
                        Handler(Looper.getMainLooper()).post {
                            result.success(null)
                        }
                        return@execute
                    } finally {
                        retriever.release()
                    }
                    Handler(Looper.getMainLooper()).post {
                        result.success(bytes)
                    }
                }

            }

            "createMediaFilePending" -> {
                // Both arguments are required, and systems below Q answer null. With IS_PENDING =
                // 1, the new video entry under Movies/weltabex stays hidden from other apps until
                // the flag is cleared.
                val path = call.argument<String?>("path") ?: return result.success(null)
                val name = call.argument<String?>("name") ?: return result.success(null)

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    result.success(null)
                    return
                }


                var values = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, name)
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                    put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/weltabex")
                }
                val collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                val uri = context.contentResolver.insert(collection, values)
                // The write descriptor is left open and handed over as a /proc path. With pid 1234
                // and descriptor 87, the path is "/proc/1234/fd/87", which other code in this
                // process can open by name.
                val fd: ParcelFileDescriptor? = context.contentResolver.openFileDescriptor(uri!!, "w")

                val map = mutableMapOf<String, Any?>()
                map["uri"] = uri.toString()
                map["fd"] = "/proc/${Process.myPid()}/fd/${fd!!.fd}"

                result.success(map)
            }

            "getInstalledPackageName" -> {
                // The answer is the installer's package name, or null when the system records no
                // installer.
                result.success(isInstalledPlayStore(context))
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * videoId is inserted directly into the script. The JS functions return '' so that evaluating
     * them yields a plain string. The YouTube plugin's YtController loads the same page.
     */
    internal object YoutubePage {
        /**
         * Page events flow one way through window.WeltaBex.callHandler. A state change clears the
         * time interval, and state 1 (playing) restarts it. The interval sends 'VideoTime' with
         * the current time and the loaded fraction every 500 ms, and video data is sent on each
         * start of playback. videoId and startAt are placed into the script as raw text.
         */
        fun getHTML(videoId: String, startAt: Int = 0): String {
            return """
            <!DOCTYPE html>
    <html>
    <head>
        <style>
            html,
            body {
                margin: 0;
                padding: 0;
                background-color: #000000;
                overflow: hidden;
                position: fixed;
                height: 100%;
                width: 100%;
                pointer-events: none;
            }
        </style>
        <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'>
    </head>
    <body>
        <div id="player"></div>
        <script>
            var tag = document.createElement('script');
            tag.src = "https://www.youtube.com/iframe_api";
            var firstScriptTag = document.getElementsByTagName('script')[0];
            firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);
            var player;
            var timerId;
            function onYouTubeIframeAPIReady() {
                player = new YT.Player('player', {
                    height: '100%',
                    width: '100%',
                    videoId: '$videoId',
                    playerVars: {
                        'controls': 0,
                        'playsinline': 1,
                        'enablejsapi': 1,
                        'fs': 0,
                        'rel': 0,
                        'showinfo': 0,
                        'iv_load_policy': 3,
                        'modestbranding': 1,
                        'cc_load_policy': 0,
                        'cc_lang_pref': 'en',
                        'autoplay': 1,
                        'start': $startAt,
                        'end': 0
                    },
                    events: {
                        onReady: function(event) {
                          var doc = document.querySelector('#player').contentDocument;
                           doc.querySelector('.ytp-chrome-top').style.display = 'none';

                          //  doc.querySelector('.ytp-pause-overlay').style = null;
                          // player.showVideoInfo()
                          window.WeltaBex.callHandler('Ready'); },
                        onStateChange: function(event) { sendPlayerStateChange(event.data); },
                        onPlaybackQualityChange: function(event) { window.WeltaBex.callHandler('PlaybackQualityChange', JSON.stringify(event.data)); },
                        onPlaybackRateChange: function(event) { window.WeltaBex.callHandler('PlaybackRateChange', JSON.stringify(event.data)); },
                        onError: function(error) { window.WeltaBex.callHandler('Errors', JSON.stringify(error.data)); }
                    },
                });
            }
            
            

            function sendPlayerStateChange(playerState) {
                clearTimeout(timerId);
                window.WeltaBex.callHandler('StateChange', JSON.stringify(playerState));
                if (playerState == 1) {
                    startSendCurrentTimeInterval();
                    sendVideoData(player);
                }
            }

            function sendVideoData(player) {
                var videoData = {
                    'duration': player.getDuration(),
                    'title': player.getVideoData().title,
                    'author': player.getVideoData().author,
                    'videoId': player.getVideoData().video_id,
                    'qualitys': player.getAvailableQualityLevels()
                };
                window.WeltaBex.callHandler('VideoData', JSON.stringify(videoData));
              
            }

            function startSendCurrentTimeInterval() {
                timerId = setInterval(function () {
                    window.WeltaBex.callHandler('VideoTime', player.getCurrentTime(), player.getVideoLoadedFraction());
                }, 500);
            }

            function play() {
                player.playVideo();
                return '';
            }

            function pause() {
                player.pauseVideo();
                return '';
            }

            function loadById(loadSettings) {
                player.loadVideoById(loadSettings);
                return '';
            }

            function cueById(cueSettings) {
                player.cueVideoById(cueSettings);
                return '';
            }

            function loadPlaylist(playlist, index, startAt) {
                player.loadPlaylist(playlist, 'playlist', index, startAt);
                return '';
            }

            function cuePlaylist(playlist, index, startAt) {
                player.cuePlaylist(playlist, 'playlist', index, startAt);
                return '';
            }

            function mute() {
                player.mute();
                return '';
            }

            function unMute() {
                player.unMute();
                return '';
            }

            function setVolume(volume) {
                player.setVolume(volume);
                return '';
            }

            function seekTo(position, seekAhead) {
                player.seekTo(position, seekAhead);
                return '';
            }

            function setSize(width, height) {
                player.setSize(width, height);
                return '';
            }

            function setPlaybackRate(rate) {
                player.setPlaybackRate(rate);
                return '';
            }

            function setPlaybackQuality(label) {
              player.setPlaybackQuality(label);
              return '';
            }

            function setTopMargin(margin) {
                document.getElementById("player").style.marginTop = margin;
                return '';
            }
            function hideTopMenu() {
              // try { document.querySelector('#player').contentDocument.querySelector('.ytp-chrome-top').style.display = 'none'; } catch(e) { }
              return '';
            }
            function showTopMenu() {
              try { document.querySelector('#player').contentDocument.querySelector('.ytp-chrome-top').style.display = ''; } catch(e) { }
              return '';
            }           
            function hidePauseOverlay() {
              try {
              document.querySelector('#player').contentDocument.querySelector('.ytp-pause-overlay').style.display = 'none';
              } catch(e) { }
              return '';
            }
            function hideYoutubeOverlay() {
              try { document.querySelector('#player').contentDocument.querySelector('.ytp-youtube-button').style.display = 'none'; } catch(e) { }
              return '';
            }
            function hideYoutubeLogo() {
              try {
                document.querySelector('#player').contentDocument.querySelector('.ytp-youtube-button').style.display = 'none';
                document.querySelector('#player').contentDocument.querySelector('.ytp-hide-controls').style.display = 'none';
                document.querySelector('#player').contentDocument.querySelector('.ytp-mweb-player').style.display = 'none';
                document.querySelector('#player').contentDocument.querySelector('.ytp-watermark-small').style.display = 'none';
              } catch(e) { }
              return '';
            }
            function hideEndScreen() {
              try {
                document.querySelector('#player').contentDocument.querySelector('.ytp-endscreen-content').style.display = 'none';
                document.querySelector('#player').contentDocument.querySelector('.html5-endscreen').style.display = 'none';
                document.querySelector('#player').contentDocument.querySelector('.ytp-endscreen-previous').style.display = 'none';
                document.querySelector('#player').contentDocument.querySelector('.ytp-endscreen-next').style.display = 'none';
                document.querySelector('#player').contentDocument.querySelector('.ytp-scroll-min .ytp-pause-overlay').style.display = 'none';
              } catch(e) { }
              return '';
            }
        </script>
    </body>
    </html>
        """
        }
    }

    internal class WebAppInterface(private val mContext: Context) {
        @JavascriptInterface
        fun callHandler(event:String){
            println(event)
        }
        @JavascriptInterface
        fun callHandler(event:String, data: String?){
            println(event)
        }
        @JavascriptInterface
        fun callHandler(event:String, data: Int, extra: Float){
            println(event)
        }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun isInstalledPlayStore(context: Context): String? {
        return if(VERSION.SDK_INT >= VERSION_CODES.R){
            val installer = context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            installer
        } else {
            val installer = context.packageManager.getInstallerPackageName(context.packageName)
            installer
        }
    }

    /**
     * The Result waiting on a delete or rename consent dialog. The success runnable clears it, and
     * a declined dialog answers it false in onActivityResult.
     */
    private var deleteMediaResult: MethodChannel.Result? = null


    @SuppressLint("NewApi")
    private fun deleteWithFile(paths: List<String>, uris: List<Uri>, result: MethodChannel.Result): Boolean {
        try {
            var requestUris = uris.toMutableList().filter { !it.path!!.contains("/file") }
            val deleteUris = uris.toMutableList().filter { it.path!!.contains("/file") }.toMutableList()
            uris.forEachIndexed { index, uri ->
                if(deleteUris.contains(uri)){
                    val file = File(paths[index])
                    file.delete()
                    // A file that still exists after delete() stops the whole call with a posted
                    // false. Files already deleted earlier in the loop stay deleted.
                    if(file.exists()){
                        Handler(Looper.getMainLooper()).post {
                            result.success(false)
                        }
                        return false
                    }
                }
            }
            if (requestUris.isNotEmpty()) {
                val intent = MediaStore.createDeleteRequest(context.contentResolver, requestUris);
                runnable = Runnable {
                    result.success(true)
                }
                activity.startIntentSenderForResult(intent.intentSender,
                    DELETE_PERMISSION_REQUEST, null, 0, 0, 0, null);
            } else {
                Handler(Looper.getMainLooper()).post {
                    result.success(true)
                }
            }
        } catch (ex: Exception) {
            Log.e("TAG", ex.message!!)
            return false
        }

        return true

    }

    @SuppressLint("Recycle")
    private fun path2Uri(context: Context, filePath: String): Uri? {
        var uri: Uri? = null
        val cursor: Cursor? = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            null, MediaStore.Images.Media.DATA + " = ?", arrayOf(filePath), null)

        if (cursor != null) {
            cursor.moveToNext()

            val id: Int = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
            uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                id.toLong()
            )
        }

        return uri
    }

    /**
     * The longer side is capped at threshold and the ratio is kept. With a threshold of 480,
     * 1920x1080 becomes 480x270, 1080x1920 becomes 270x480, and 600x600 becomes 480x480. A bitmap
     * whose longer side is already at or below the threshold is returned as the same object.
     */
    fun getScaledDownBitmap(
        bitmap: Bitmap,
        threshold: Int,
        isNecessaryToKeepOrig: Boolean
    ): Bitmap? {
        val width: Int = bitmap.width
        val height: Int = bitmap.height
        var newWidth = width
        var newHeight = height
        if (width > height && width > threshold) {
            newWidth = threshold
            newHeight = (height.toFloat() * threshold / width).toInt()
        }
        if (width > height && width <= threshold) {
            //the bitmap is already smaller than our required dimension, no need to resize it
            return bitmap
        }
        if (width < height && height > threshold) {
            newWidth = (width.toFloat() * threshold / height).toInt()
            newHeight = threshold
        }
        if (width < height && height <= threshold) {
            //the bitmap is already smaller than our required dimension, no need to resize it
            return bitmap
        }
        if (width == height && width > threshold) {
            newWidth = threshold
            newHeight = newWidth
        }else if(width == height && width <= threshold){
            return bitmap
        }
        return getResizedBitmap(bitmap, newWidth, newHeight, isNecessaryToKeepOrig)
    }


    /**
     * Scale factors are target over source, so 480 / 1920 gives 0.25. When isNecessaryToKeepOrig
     * is false the source is recycled, and callers must not use bm after this returns.
     */
    private fun getResizedBitmap(
        bm: Bitmap,
        newWidth: Int,
        newHeight: Int,
        isNecessaryToKeepOrig: Boolean
    ): Bitmap {
        val width = bm.width
        val height = bm.height
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BITMAP
        matrix.postScale(scaleWidth, scaleHeight)

        // "RECREATE" THE NEW BITMAP
        val resizedBitmap = Bitmap.createBitmap(
            bm, 0, 0, width, height, matrix, false
        )
        if (!isNecessaryToKeepOrig) {
            bm.recycle()
        }
        return resizedBitmap
    }

    @SuppressLint("WrongConstant")
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?){
        try {
            try {
                if(requestCode == EXTERNAL_PERMISSION_CODE && resultCode == Activity.RESULT_OK){
                    if(data != null){
                        data.data?.let { uri ->
                            val takeFlags: Int = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)



                            context.contentResolver.takePersistableUriPermission(uri, takeFlags)
                            extPermissionRequestResult?.success(true)
                        }
                    }
                } else {

                    if(requestCode == 2323){
                        // extractToken gives null when login was cancelled or failed. In that case
                        // the reply map still arrives, with null token and expiresIn values.
                        val token = sdk!!.extractToken(resultCode, data)

                        extPermissionRequestResult?.success(mapOf(
                            "token" to token?.value,
                            "expiresIn" to token?.expiresIn()
                            )
                        )
                    } else if(resultCode == Activity.RESULT_OK && requestCode == DELETE_PERMISSION_REQUEST){
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                            runnable?.run()
                        }
                    } else if(requestCode == DELETE_PERMISSION_REQUEST){
                        deleteMediaResult?.success(false)
                        deleteMediaResult = null
                    } else {
                        extPermissionRequestResult?.success(false)
                    }
                }

            } catch (ex: Exception){
                // Any failure becomes an error reply on the parked extPermissionRequestResult.
                // deleteMediaResult is not answered on this path.
                Log.e(tag, ex.message ?: "Unknown error")
                extPermissionRequestResult?.error("", ex.message, null)
            }
        } finally {
            // Clearing the slot here means a parked Result is answered at most once by this
            // method, whatever the request code was.
            extPermissionRequestResult = null
        }

    }

    /**
     * Produces raw pixel bytes, not an encoded image. A 100x100 ARGB_8888 bitmap gives 40,000
     * bytes. The rewind goes through the Buffer type so the call links against Buffer.rewind,
     * which older Android runtimes provide, rather than the ByteBuffer override.
     */
    fun Bitmap.convertToByteArray(): ByteArray {
        val size = byteCount
        val buffer = ByteBuffer.allocate(size)
        val bytes = ByteArray(size)
        copyPixelsToBuffer(buffer)
        (buffer as Buffer).rewind()
        buffer.get(bytes)
        return bytes
    }

    // Arguments alternate key, value; entries with a null value are skipped.
    private fun mapBuilder(vararg keyValue: Any?): Map<String, Any> {
        val map = HashMap<String, Any>()

        // Pairs are read as index i and i + 1. A call like ("top", 80, "bottom", 0) gives {top=80,
        // bottom=0}. An odd number of arguments throws on the last key, and a key that is not a
        // String throws ClassCastException.
        for (i in keyValue.indices step 2) {
            keyValue[i + 1]?.let { v -> map[keyValue[i] as String] = v }
        }
        return map
    }
}
