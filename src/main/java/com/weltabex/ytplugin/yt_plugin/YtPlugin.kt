/*
 * Connects the engine and activity lifecycles to one YtController: engine attach installs a call
 * handler on the channel, activity attach hands the controller its activity, and every activity
 * detach, including one for a configuration change, destroys the player and clears the activity.
 */
package com.weltabex.ytplugin.yt_plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

/** YtPlugin: the YouTube player on channel "yt_plugin", driven by one YtController. */
class YtPlugin : FlutterPlugin, ActivityAware {

	private lateinit var channel: MethodChannel
	private val controller = YtController()

	override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
		channel = MethodChannel(binding.binaryMessenger, "yt_plugin")
		channel.setMethodCallHandler(MethodCallHandler(controller))
	}

	override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
		// Clearing the handler stops calls from reaching the controller after detach.
		channel.setMethodCallHandler(null)
	}

	override fun onAttachedToActivity(binding: ActivityPluginBinding) {
		controller.activity = binding.activity
	}

	override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

	override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

	override fun onDetachedFromActivity() {
		controller.disposePlayer()
		controller.activity = null
	}
}
