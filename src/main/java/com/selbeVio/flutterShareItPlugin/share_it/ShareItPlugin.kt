/*
 * Connects Flutter to the Android share sheet over a method channel. onMethodCall turns the
 * argument list of maps into ShareItParameters with defaults filled in. It then sends a single
 * item through shareContent as ACTION_SEND, or any other count through shareMultipleContent as
 * ACTION_SEND_MULTIPLE. Content that is not shared as plain text is read as a file path, and
 * uriForPath turns it into a content URI through FileProvider. Every step uses the application
 * context stored in onAttachedToEngine, so attachment must come before any call.
 */
package com.selbeVio.flutterShareItPlugin.share_it

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File

/** ShareItPlugin */
class ShareItPlugin: FlutterPlugin, MethodCallHandler {

  private lateinit var channel: MethodChannel
  private lateinit var context: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "shareit")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "shareItAndroid") {
      if (call.arguments != null && call.arguments is List<*>) {
        val shareItParameters = mutableListOf<ShareItParameters>()
        (call.arguments as List<*>).forEach {
          if (it != null && it is Map<*, *>) {
            @Suppress("UNCHECKED_CAST") val mapObject = it as Map<String, Any?>
            shareItParameters += ShareItParameters(
              mapOf(
                "type" to (mapObject["type"] ?: "*/*"),
                "title" to mapObject["title"],
                "content" to (mapObject["content"] ?: ""),
                "shareAsPlainText" to (mapObject["shareAsPlainText"] ?: false)
              )
            )
          } else {
            // forEach is inline, so this return leaves onMethodCall itself: one non-map entry
            // rejects the whole call before anything is shared.
            return result.error("Incorrect arguments", null, null)
          }
        }

        // An empty list is not size 1, so it takes the multiple path with no streams and no text.
        if (shareItParameters.size == 1) {
          shareContent(shareItParameters.first())
        } else {
          shareMultipleContent(shareItParameters)
        }
        // Success is returned once sharing has started, so a missing file that throws is
        // answered as an error.
        result.success(true)
      }
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  // region Private functions

  private fun shareContent(parameters: ShareItParameters) {
    val activeContext = getActiveContext()
    val intent = Intent()
    var uri: Uri? = null

    intent.action = Intent.ACTION_SEND

    // Only text/plain with shareAsPlainText sends content as the text itself; every other item
    // treats content as a file path.
    if (parameters.type == "text/plain" && parameters.shareAsPlainText) {
      intent.putExtra(Intent.EXTRA_TEXT, parameters.content)
    } else {
      uri = uriForPath(parameters.content)

      intent.clipData = ClipData.newRawUri("", uri)
      intent.putExtra(Intent.EXTRA_STREAM, uri)
    }

    intent.type = parameters.type

    // uri is set only on the file path, so grants happen only for files: each activity that
    // matches with MATCH_DEFAULT_ONLY gets read and write access to it.
    if (uri != null) {
      val resInfoList: List<ResolveInfo> =
        activeContext.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
      for (resolveInfo in resInfoList) {
        val packageName = resolveInfo.activityInfo.packageName
        activeContext.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
    }

    val chooser = Intent.createChooser(intent, parameters.title)
    // The stored context is the application context, not an Activity, so starting the chooser from
    // it needs a new task.
    chooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    activeContext.startActivity(chooser)
  }

  private fun shareMultipleContent(parametersList: List<ShareItParameters>) {
    val activeContext = getActiveContext()
    val intent = Intent()

    intent.action = Intent.ACTION_SEND_MULTIPLE
    val uriArray = mutableListOf<Uri>()

    var popTitle: String? = null

    // Each plain-text item rewrites EXTRA_TEXT, so when there are several, only the last one's
    // content remains; file items collect in uriArray in list order.
    parametersList.forEach {
      if (it.type == "text/plain" && it.shareAsPlainText) {
        intent.putStringArrayListExtra(Intent.EXTRA_TEXT, arrayListOf(it.content))

        // here we are combining "putStringArrayListExtra" (used for multiple concatenation) and "putExtra" (used for single)
        try {
          intent.putExtra(Intent.EXTRA_TEXT, it.content)
        } catch (_: Error) { }

      } else {
        uriArray.add(uriForPath(it.content))
      }

      // The last non-null title wins: titles "A", null, "B" give a chooser titled "B".
      if (it.title != null) {
        popTitle = it.title
      }
    }

    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uriArray))
    intent.type = "*/*"

    val chooser = Intent.createChooser(intent, popTitle)
    chooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    activeContext.startActivity(chooser)
  }

  private fun uriForPath(path: String): Uri {
    val activeContext = getActiveContext()
    val file = File(path)
    // Besides the missing-file case, FileProvider.getUriForFile throws IllegalArgumentException
    // for a file outside the provider's configured paths.
    if (file.exists()) {
      // The authority must match the FileProvider declared in the manifest, for example
      // "com.weltabex.shareit.fileprovider".
      return FileProvider.getUriForFile(activeContext, "${activeContext.packageName}.shareit.fileprovider", file)
    } else {
      throw IllegalArgumentException("File doesn't exist")
    }
  }

  private fun getActiveContext(): Context {
    return context
  }

  // endregion
}
