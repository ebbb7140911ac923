/*
 * Routes method-channel calls from Flutter to a YtController. Each call name selects one
 * controller method, and arguments are read from the call with defaults for missing values. The
 * result is answered with success(null) after the controller method returns. Unknown names get
 * notImplemented.
 */
package com.weltabex.ytplugin.yt_plugin

import android.app.Activity
import android.os.Build
import androidx.annotation.RequiresApi
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MethodCallHandler(private val controller: YtController) : MethodChannel.MethodCallHandler {

	/**
	 * Read from the controller on each call, so a call sees the activity attached at that time.
	 */
	private val activity: Activity? get() = controller.activity

	@RequiresApi(Build.VERSION_CODES.KITKAT)
	override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

		// This check runs before dispatch, so every call, dispose included, gets an error result
		// while the controller has no activity.
		if (activity == null) {
			result.error("-1", "activity not found", null)
			return
		}

		when(call.method) {
			"playerInit" -> {
				// videoID is the only required argument. Returning result.error leaves
				// onMethodCall without touching the controller.
				val videoID = call.argument<String>("videoID") ?: return result.error("-1", "videoID not found", null)
				val startAt = call.argument<Int?>("startAt") ?: 0
				val videoRatio = call.argument<Double?>("videoRatio") ?: 1.7777777777777777
				val verticalFlip = call.argument<Boolean?>("verticalFlip") ?: false
				val mirrorMode = call.argument<Boolean?>("mirrorMode") ?: false
				controller.playerInit(videoID, startAt, videoRatio.toFloat(), verticalFlip, mirrorMode)
				result.success(null)
			}
			"play" -> {
				controller.play()
				result.success(null)
			}
			"pause" -> {
				controller.pause()
				result.success(null)
			}
			"rateChange" -> {
				// A missing rate is passed on as -1f rather than rejected with an error.
				val rate = call.argument<Double?>("rate")?.toFloat() ?: -1f
				controller.rateChange(rate)
				result.success(null)
			}
			"setPlaybackQuality" -> {
				val qualityString = call.argument<String?>("value") ?: "auto"
				controller.setPlaybackQuality(qualityString)
				result.success(null)
			}
			"verticalFlip" -> {
				val isOn = call.argument<Boolean?>("isOn") ?: false
				controller.verticalFlip(isOn)
				result.success(null)
			}
			"mirrorMode" -> {
				val isOn = call.argument<Boolean?>("isOn") ?: false
				controller.mirrorMode(isOn)
				result.success(null)
			}
			"seekTo" -> {
				// A missing pos is forwarded as -1L, and allowSeekAhead defaults to true.
				val pos = call.argument<Int?>("pos")?.toLong() ?: -1L
				val allowSeekAhead = call.argument<Boolean?>("allowSeekAhead") ?: true
				controller.seekTo(pos, allowSeekAhead)
				result.success(null)
			}
			"dispose" -> {
				controller.disposePlayer()
				result.success(null)
			}
			"gestureScaleUpdate" -> {
				// The whole call is passed on, so the controller reads its own gesture arguments.
				controller.gestureControl(call)
				result.success(null)
			}
			else -> result.notImplemented()
		}
	}
}
