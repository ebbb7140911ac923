/*
 * Flutter plugin entry point that keeps the engine binding, then on each activity attach builds
 * fresh media-path and video-player handlers and sets up their channels with that binding's
 * messenger, context and texture registry. Activity results are routed by request code to those
 * handlers. Detaching from the activity tears both channels down and stops the playback service.
 * The engine must attach first, since later calls read the lateinit pluginBinding.
 */
package tv.pandora.vlcplayer

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.ObsoleteCoroutinesApi
import tv.pandora.vlcplayer.mediaPath.MediaPathPlugin
import tv.pandora.vlcplayer.player.PlaybackService
import tv.pandora.vlcplayer.player.VideoPlayerPlugin

/** VlcPlayerPlugin */
@ExperimentalCoroutinesApi
@ObsoleteCoroutinesApi
class VlcPlayerPlugin : FlutterPlugin, ActivityAware {

  private lateinit var videoPlayerHandler: VideoPlayerPlugin
  private lateinit var mediaPathHandler: MediaPathPlugin
  private lateinit var pluginBinding: FlutterPlugin.FlutterPluginBinding

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    pluginBinding = binding
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    mediaPathHandler = MediaPathPlugin()
    mediaPathHandler.setupChannel( binding.activity, pluginBinding.binaryMessenger,pluginBinding.applicationContext)
    videoPlayerHandler = VideoPlayerPlugin()
    videoPlayerHandler.setupChannel(binding.activity, pluginBinding.binaryMessenger,
      pluginBinding.applicationContext, pluginBinding.textureRegistry)
    binding.addActivityResultListener { requestCode, resultCode, data ->
      when (requestCode) {
        // 1001 is the request code OverlayPermission uses when opening the overlay-permission
        // settings screen.
        1001 -> videoPlayerHandler.switchToPopupToFlutter()
        12345 -> if (data?.data != null) {
          mediaPathHandler.sendRequestSAFCompleted(data.data)
        }
      }
      // Returning true reports every result as handled, including codes not matched above.
      true
    }
  }

  /**
   * Reattaching rebuilds both handlers because the config-change detach already tore the old ones
   * down.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

  override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

  override fun onDetachedFromActivity() {
    mediaPathHandler.teardownChannel(pluginBinding.binaryMessenger)
    videoPlayerHandler.teardownChannel()
    PlaybackService.stop(pluginBinding.applicationContext)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

  }
}
