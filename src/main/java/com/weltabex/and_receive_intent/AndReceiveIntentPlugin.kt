package com.weltabex.and_receive_intent

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MergeCursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

/** AndReceiveIntentPlugin */
@RequiresApi(Build.VERSION_CODES.KITKAT)
class AndReceiveIntentPlugin : MethodCallHandler, EventChannel.StreamHandler, FlutterPlugin, ActivityAware{

  /**
   * Returned by getInitialText and cleared by reset; handlers write it only when called with
   * initial=true, except the "torrent" extra branch, which writes it unconditionally.
   */
  private var initialText: String? = null
  private var latestText: String? = null
  /**
   * Both are set in onAttachedToEngine; context is the application context passed to every
   * handler, so a method call arriving before attachment would hit an uninitialized lateinit.
   */
  private lateinit var pluginBinding: FlutterPluginBinding
  private lateinit var context: Context
  private var activity: Activity? = null
  /**
   * Non-null only between onListen and onCancel with the argument "text"; while null, every
   * ?.success call drops its value.
   */
  private var eventSinkText: EventChannel.EventSink? = null
  /**
   * Written by handleSendVideo when permission is missing and read by "permissionok"; it is not
   * cleared after the replay, so each later "permissionok" handles the same intent again.
   */
  var lastIntent: Intent? = null
  var lastContext: Context?=null

  /**
   * getUri copies mail attachments into the Download folder under this root.
   */
  val EXTERNAL_PUBLIC_DIRECTORY = Environment.getExternalStorageDirectory().path
  var lastFD = -1

  fun String.toUri(): Uri {
    return Uri.parse(this)
  }

  /**
   * File(null) throws NullPointerException, so a null path fails here rather than returning null.
   */
  fun PathToUri(path: String?): Uri? {
    return Uri.fromFile(File(path))
  }

  fun LocationToUri(location: String?): Uri? {
    val locationUri = Uri.parse(location)
    if (locationUri.scheme == null) {
      throw IllegalArgumentException("location has no scheme")
    }
    return locationUri
  }

  /**
   * Returns true only when the object is non-null and close() did not throw IOException; called
   * from finally blocks so a failed close cannot replace the result being returned.
   */
  fun streamClose(closable: Closeable?): Boolean {
    return (closable != null && try {
      closable.close()
      true
    } catch (e: IOException) {
      false
    })
  }

  /**
   * Only the "text" argument stores the sink, so a listener opened with any other argument
   * receives nothing.
   */
  override fun onListen(arguments: Any?, events: EventSink) {
    if (arguments == "text") {
      eventSinkText = events
    }
  }

  override fun onCancel(arguments: Any?) {
    if (arguments == "text") {
      eventSinkText = null
    }
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "reset"           -> {
        initialText = null
        latestText = null
        result.success(null)
      }

      "getInitialText"  -> result.success(initialText)
      "permissionok"    -> {
        // Replays the intent kept in lastIntent while permission was missing, with initial=false,
        // so initialText keeps its "permission" value. Does nothing while none is kept.
        lastIntent?.let { handleIntent(context, it, false) }
        // Answers null whether or not an intent was replayed.
        result.success(null)
      }

      "closeFD"         -> {
        // A missing fd argument defaults to -1, which skips the close.
        val fd = call.argument<Int>("fd") ?: -1
        if (fd > -1) {
          val pfds = ParcelFileDescriptor.fromFd(fd)
          pfds.close()
        }
        result.success(null)
      }

      "parserContentUri"-> {
        // When getUri returns null, toString() on it yields the text "null", so Dart receives that
        // string rather than a null value.
        val uri = call.argument<String>("uri")
        if (uri == null) {
          result.success(null)
        } else {
          result.success(getUri(context, uri.toUri()).toString())
        }
      }

      else              -> result.notImplemented()

    }
  }

  @WorkerThread
  fun getPathFromURI(context: Context, contentUri: Uri): String {
    var cursor: Cursor? = null
    return try {
      val projection = arrayOf(MediaStore.Images.Media.DATA)
      cursor = context.contentResolver.query(contentUri, projection, null, null, null)
      // This early return still runs the finally block, so the cursor is closed.
      if (cursor == null || cursor.count == 0) return ""
      val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
      cursor.moveToFirst()
      // A null DATA value makes File throw, and the catch turns that into "".
      Uri.fromFile(File(cursor.getString(column_index))).toString()
    } catch (e: Exception) {
      ""
    } finally {
      if (cursor != null && !cursor.isClosed) cursor.close()
    }
  }

  /**
   * Wraps the query results of the image and video tables on the external and internal volumes, in
   * that order, into one cursor with the same columns and selection.
   */
  private fun search(context: Context, columns: Array<String>, selection: String?, selectionArgs: Array<String>?): Cursor? {
    return MergeCursor(
        arrayOf(
            context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs, null),
            context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs, null),
            context.contentResolver.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, columns, selection, selectionArgs, null),
            context.contentResolver.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, columns, selection, selectionArgs, null)
        )
    )
  }

  /**
   * Resolves a URI that MediaStore's DATA column could not map. It reads the display name and size
   * of the first row, then looks for a row with the same name and size in the table matching the
   * mime type. If none exists it tries a rewritten file path, then RealPathUtil, then FileUtil. A
   * failed or null first query returns without sending anything.
   */
  private fun handleMediaSearch(context: Context, stream: Uri, initial: Boolean) {
    val media_cursor: Cursor
    try {
      media_cursor = context.contentResolver.query(stream, null, null, null, null) ?: return
    } catch (e: Exception) {
      return
    }
    try {
      media_cursor.use { cursor ->
        // no matches.. add just as a stream
        if (cursor.count < 1) {
          if (initial) {
            initialText = stream.toString()
          }
          this.eventSinkText?.success(stream.toString())
          return
        }
        // getColumnIndex gives -1 for an absent column; getString(-1) then throws, and the outer
        // catch drops the event.
        val media_title_index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
        val media_size_index = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
        // move to first and its should be only one anyway.. just use this
        cursor.moveToFirst()
        val media_title = cursor.getString(media_title_index)
        val media_size = cursor.getLong(media_size_index)

        // query for an audio with similar title and file size
        val mime_type = context.contentResolver.getType(stream)
        // Table choice by mime type: "audio/mpeg" selects the Audio table, "video/mp4" the Video
        // table, and anything else the generic external Files table; a null type throws at the !!
        // and nothing is sent.
        var media_uri = MediaStore.Files.getContentUri("external")
        if (mime_type!!.lowercase(Locale.ROOT).startsWith("audio/")) {
          media_uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        } else if (mime_type.lowercase(Locale.ROOT).startsWith("video/")) {
          media_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE
        )
        // Exact match on both columns, e.g. name "clip.mp4" and size 1048576 give the arguments
        // ["clip.mp4", "1048576"].
        val selection = (MediaStore.Files.FileColumns.DISPLAY_NAME
            + " = ? and " + MediaStore.Files.FileColumns.SIZE + " = ?")
        val select_args = arrayOf(media_title, media_size.toString())
        val order = (MediaStore.Files.FileColumns.DISPLAY_NAME
            + " ASC")
        context.contentResolver.query(media_uri, projection, selection, select_args, order)?.use { cur ->
          val _id_index = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
          // These two calls throw IllegalArgumentException when a column is absent, which the
          // outer catch swallows.
          cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
          cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
          cur.moveToFirst()
          // look for any file matching with name and size
          if (cur.count > 0) {
            val id = cur.getLong(_id_index)
            val data_uri = ContentUris.withAppendedId(media_uri, id)
            // Sends whatever getPathFromURI returns, which is "" when the matched row has no
            // readable DATA value.
            val path = getPathFromURI(context, data_uri)
            if (initial) {
              initialText = path
            }
            this.eventSinkText?.success(path)
          } else {
            // no file found that matches with name and size
            // add just as normal stream
            val fixStream = stream.path?.replace("external_files","storage")
            // A null path becomes File(""), which does not exist, so the search moves on.
            val fileFix = File(fixStream.orEmpty())
            if (fileFix.exists()) {
              if (initial) {
                initialText = fileFix.path
              }
              this.eventSinkText?.success(fileFix.path)
              return
            }
            val realPath = RealPathUtil.getRealPathFromURI(context, stream, null)
            if (realPath == null){
              val isGoogleDrive = FileUtil.isGoogleDriveUri(stream)
              // True when the last path segment has no dot, e.g. ".../document/1234".
              val noExtension = File(stream.path).extension == ""
              if (isGoogleDrive || noExtension){
                val drivePath = FileUtil.getPath(context, stream)
                if (initial) {
                  initialText = drivePath
                }
                this.eventSinkText?.success(drivePath)
              }else{
                if (initial) {
                  initialText = stream.path
                }
                this.eventSinkText?.success(stream.path)
              }
            }else{
              if (initial) {
                initialText = realPath
              }
              this.eventSinkText?.success(realPath)
            }
          }
        }
      }
    } catch (e: Exception) {
      // lookup failures are ignored
    }
  }

  /**
   * Handles every non-text mime type, not only video, and needs both storage permissions.
   * EXTRA_STREAM wins; intent.data is tried only when no stream extra is present. Web and magnet
   * links are sent unchanged, and other URIs go through getPathFromURI and then handleMediaSearch.
   */
  private fun handleSendVideo(context: Context, intent: Intent, initial: Boolean) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    ) {
      // Get a stream, and try to parse a file name from it
      val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
      if (stream != null) {
        var path = getPathFromURI(context, stream)
        if(path.isEmpty()){
          handleMediaSearch(context, stream, initial)
        } else{
          if (initial) {
            initialText = path
          }
          this.eventSinkText?.success(path)
        }
      }
      // A present stream ends handling here even when handleMediaSearch sent nothing.
      if (stream != null) return  // ok we found a thing and handled it return
      // if we haven't got STREAM - try the .getData uri
      val dataUri = intent.data
      if (dataUri != null) {
        val streamStr = dataUri.toString()
        if (streamStr.startsWith("http") || streamStr.startsWith("https") || streamStr.startsWith("magnet")) {
          if (initial) {
            initialText = streamStr
          }
          this.eventSinkText?.success(streamStr)
          return
        }
      }
      if (dataUri != null) {
        var path = getPathFromURI(context, dataUri)
        if(path.isEmpty()){
          handleMediaSearch(context, dataUri, initial)
        } else{
          if (initial) {
            initialText = path
          }
          this.eventSinkText?.success(path)
        }
      }
    } else {
      // Kept for the "permissionok" replay; the literal "permission" tells Dart to ask for access.
      lastIntent = intent
      if (initial) {
        initialText = "permission"
      }
      this.eventSinkText?.success("permission")
    }
  }

  /**
   * Takes EXTRA_TEXT, else the text of the first ClipData item, else ""; it always sends a value,
   * possibly the empty string.
   */
  private fun handleSendText(intent: Intent, initial: Boolean) { //handle intents in SEND (uri==null)
    val extra = intent.getStringExtra(Intent.EXTRA_TEXT) //this contain the sent string
    var sharedText: String
    if (extra != null) sharedText = extra else {
      val clipData = intent.clipData
      val item = clipData?.getItemAt(0)
      if (item != null) sharedText = item.text?.toString() ?: "" else {
        sharedText = ""
      }
    }
    if (initial) {
      initialText = sharedText
    }
    this.eventSinkText?.success(sharedText)
  }

  /**
   * Branch order: the "/torrent" route extra, then a "torrent" URI extra, then the data or stream
   * URI rewritten by getUri, and only when that yields null, the mime type of a SEND or VIEW
   * intent.
   */
  private fun handleIntent(context: Context, intent: Intent, initial: Boolean) {
    lastContext = context
    // Sends the route marker only; initialText is left unchanged.
    if (intent.getStringExtra("route") == "/torrent") {
      // Torrent request
      this.eventSinkText?.success("/torrent")
    }
    else if(intent.hasExtra("torrent")) {
      // Open torrent file request
      val data_uri = intent.getParcelableExtra<Uri>("torrent")
      // Removing the extra means that handling this same Intent object again takes the later
      // branches instead.
      intent.removeExtra("torrent")
      data_uri.toString()
      if (data_uri != null) {
        val streamStr = data_uri.toString()
        if (streamStr.startsWith("http") || streamStr.startsWith("https") || streamStr.startsWith("magnet")) {
          // Unlike the other branches, this sets initialText whatever initial is.
          initialText = streamStr
          this.eventSinkText?.success(streamStr)
          return
        }
      }
      if (data_uri != null) {
        var path = getPathFromURI(context, data_uri)
        if(path.isEmpty()){
          handleMediaSearch(context, data_uri, initial)
        } else{
          initialText = path
          this.eventSinkText?.success(path)
        }
      }
    } else {
      var data_uri = intent.data

      // We might be called as an intent - we should handle raw data
      if (data_uri == null) {
        data_uri = intent.getParcelableExtra(Intent.EXTRA_STREAM)
      }
      // May be null, and it then appears as the text "null" in the fd message.
      var title = retrieveMediaTitle(context, data_uri)

      // And handle the URI so apps that doesn't bother resolving path will work
      val newuri = getUri(context, data_uri)

      // Check scheme
      if (newuri!= null) {
        if (newuri.scheme == "fd") {
          // uri, title, intenturi, has data
          if (initial) {
            initialText = "$newuri,$title,$data_uri,${intent.data != null}"
          }
          this.eventSinkText?.success("$newuri,$title,$data_uri,${intent.data != null}")
        } else {
          if (initial) {
            initialText = newuri.toString()
          }
          this.eventSinkText?.success(newuri.toString())
        }
      } else {
        val mime_type = intent.type
        // SEND or VIEW intent carrying a mime type
        if (mime_type != null && (intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_VIEW)) {
          // Kotlin's infix or evaluates every operand; any type other than text/ ends in
          // handleSendVideo, so the image/ and final else branches behave the same as this one.
          if (mime_type.lowercase(Locale.getDefault()).startsWith("audio/")
              or intent.type?.lowercase(Locale.getDefault())?.startsWith("video/")!!
              or intent.type?.lowercase(Locale.getDefault())?.startsWith("application/")!!)
          {
            handleSendVideo(context, intent,initial)
          }
          else if (mime_type.lowercase(Locale.getDefault()).startsWith("text/")) {
            handleSendText(intent,initial)
          }
          else if (mime_type.lowercase(Locale.getDefault()).startsWith("image/")) {
            handleSendVideo(context, intent,initial)
          } else {
            handleSendVideo(context, intent,initial)
          }
        }
      }
    }
  }

  /**
   * Returns the display name of the first row, or null for a null context, no rows, a missing or
   * null column, or any of the caught exceptions; a null uri throws at the !! and is caught as
   * NullPointerException.
   */
  private fun retrieveMediaTitle(context: Context?, uri: Uri?): String? {
    context?.run {
      try {
        return contentResolver?.query(uri!!, null, null, null, null)?.use { cursor ->
          val index = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)
          if (index > -1 && cursor.count > 0) {
            cursor.moveToFirst()
            if (!cursor.isNull(index)) {
              cursor.getString(index)
            } else {
              null
            }
          } else {
            null
          }
        }
      } catch (e: UnsupportedOperationException) {
      } catch (e: IllegalArgumentException) {
      } catch (e: NullPointerException) {
      } catch (e: IllegalStateException) {
      } catch (e: SecurityException) {
      } // This may be possible given 3rd party intent
    }
    return null
  }

  /**
   * Only content URIs with a non-null context are rewritten: the two mail attachment hosts are
   * copied to a file, MediaStore URIs are mapped through their DATA column, and every other
   * provider is opened as a descriptor.
   */
  private fun getUri(context: Context?, uri: Uri?): Uri? {
    return if (uri != null && context != null && TextUtils.equals(uri.scheme, ContentResolver.SCHEME_CONTENT)) {
      when {
        // Gmail stream handling code
        "com.fsck.k9.attachmentprovider" == uri.host || "gmail-ls" == uri.host -> {
          var inputStream: InputStream? = null
          var output: FileOutputStream? = null
          var cursor: Cursor? = null
          val filename: String
          try {
            cursor = context.contentResolver.query(uri, arrayOf(MediaStore.Video.Media.DISPLAY_NAME), null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
              val index = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)
              if (index >= 0) {
                // Stripping "/" keeps the file directly in Download, e.g. "a/b.pdf" becomes
                // "ab.pdf".
                filename = cursor.getString(index).replace("/", "")
              } else {
                return uri  // give up on getting content from this uri
              }
            } else {
              return uri  // give up on getting content from this uri
            }
            inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream != null) {
              output = FileOutputStream("$EXTERNAL_PUBLIC_DIRECTORY/Download/$filename")
              var read: Int
              val buffer = ByteArray(1024)
              // read() returns -1 at end of stream, so the loop copies 1024-byte chunks until
              // then.
              while (inputStream.read(buffer).also { read = it } >= 0) {
                output.write(buffer, 0, read)
              }
              // This return still runs the finally block, which closes the stream, the output and
              // the cursor.
              return PathToUri("$EXTERNAL_PUBLIC_DIRECTORY/Download/$filename")
            } else {
              return uri
            }
          } catch (e: Exception) {
            Log.e("kmp:AndReceivePlugin", "Couldn't download file from mail URI")
          } finally {
            streamClose(inputStream)
            streamClose(output)
            streamClose(cursor)
          }
          null  // give up on getting content from this uri
        }
        TextUtils.equals(uri.authority, MediaStore.AUTHORITY) -> {
          try {
            // no cursor gives null
            context.contentResolver.query(uri, arrayOf(MediaStore.Video.Media.DATA), null, null, null)?.use { cursor ->
              if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                // A null DATA value makes File throw NullPointerException, which the catch below
                // maps to the original uri.
                PathToUri(cursor.getString(columnIndex))
                    ?: uri
              } else {
                uri
              }
            }
          } catch (e: SecurityException) {
            uri
          } catch (e: IllegalArgumentException) {
            uri
          } catch (e: NullPointerException) {
            uri
          }
        }
        else -> return try {
          // Default file provider
          val fd = context.contentResolver.openFileDescriptor(uri, "r") ?: return uri
          lastFD = fd.fd
          LocationToUri("fd://" + fd.fd)
        } catch (e: FileNotFoundException) {
          Log.e("kmp:AndReceivePlugin", "Couldn't understand the intent")
          null
        } catch (e: IllegalArgumentException) {
          Log.e("kmp:AndReceivePlugin", "Couldn't understand the intent")
          null
        } catch (e: IllegalStateException) {
          Log.e("kmp:AndReceivePlugin", "Couldn't understand the intent")
          null
        } catch (e: NullPointerException) {
          Log.e("kmp:AndReceivePlugin", "Couldn't understand the intent")
          null
        } catch (e: SecurityException) {
          Log.e("kmp:AndReceivePlugin", "Permission is no longer valid")
          null
        }
      }
    } else uri // no context, no uri or not a content uri.. just return the uri
  }


  // FlutterPlugin
  override fun onAttachedToEngine(binding: FlutterPluginBinding) {
    // Must run before any handler, since it initializes the lateinit context used throughout.
    pluginBinding = binding
    context = binding.applicationContext

    val channelMessages = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
    channelMessages.setMethodCallHandler(this)

    val channelEventsText = EventChannel(binding.binaryMessenger, EVENTS_CHANNEL_TEXT)
    channelEventsText.setStreamHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
  }

  // ActivityAware
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    // New intents are handled with initial=true, so initialText follows the latest one; returning
    // false lets other listeners see the intent too.
    binding.addOnNewIntentListener { intent ->
      intent?.run {
        handleIntent(context, intent, true)
      }
      false
    }
    // Handles the intent that started the activity; activity was assigned just above, so the !!
    // holds.
    handleIntent(context, activity!!.intent, true)
  }

  /**
   * Clears only the activity reference; the channels and sink stay in place across configuration
   * changes.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // The listener is added again here, on the new binding. The activity's intent was handled
    // when it first attached, so it is not handled again.
    activity = binding.activity
    binding.addOnNewIntentListener { intent ->
      intent?.run {
        handleIntent(context, intent, true)
      }
      false
    }
  }

  override fun onDetachedFromActivity() {
    activity = null
  }

  companion object {
    /**
     * These names must match the channel names used on the Dart side, or calls and events are not
     * delivered.
     */
    private const val METHOD_CHANNEL = "weltabex.com/messages"
    private const val EVENTS_CHANNEL_TEXT = "weltabex.com/events-path"
  }


}
