/*
 * Holds at most one WebView, laid over the activity's decor view: playerInit replaces any earlier
 * view, the playback calls forward JavaScript snippets to the page, and flip, mirror and pinch
 * scale are kept as state and folded into the view's scale factors. The activity must be set from
 * outside before playerInit does anything.
 */
package com.weltabex.ytplugin.yt_plugin

import android.annotation.SuppressLint
import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.weltabex.MainPlugin
import io.flutter.plugin.common.MethodCall

/**
 * Drives the YouTube player page of MainPlugin in a WebView laid over the activity. Calls made
 * before playerInit, or after disposePlayer, do nothing.
 */
class YtController {

	var activity: Activity? = null

	private var webView: WebView? = null
	private var flipped = false
	private var mirrored = false
	private var scale = 1f

	@SuppressLint("SetJavaScriptEnabled")
	fun playerInit(videoID: String, startAt: Int, videoRatio: Float, verticalFlip: Boolean, mirrorMode: Boolean) {
		val activity = activity ?: return
		// Dropping the previous view first keeps repeated init calls from stacking players.
		disposePlayer()
		// Full width; the height follows the video's aspect ratio.
		val width = activity.resources.displayMetrics.widthPixels
		// On a 1080-pixel-wide screen with videoRatio 1.78 the view is 1080 by 606 pixels,
		// centered, and inserted as child 0, beneath the decor view's other children.
		webView = WebView(activity).apply {
			webViewClient = object : WebViewClient() {}
			webChromeClient = object : WebChromeClient() {}
			// Exposes MainPlugin.WebAppInterface to the page's scripts under the name WeltaBex.
			addJavascriptInterface(MainPlugin.WebAppInterface(activity), "WeltaBex")
			with(settings) {
				javaScriptEnabled = true
				domStorageEnabled = true
				mediaPlaybackRequiresUserGesture = false
			}
			loadDataWithBaseURL("https://www.youtube.com", MainPlugin.YoutubePage.getHTML(videoID, startAt), "text/html", "UTF-8", null)
		}
		(activity.window.decorView as ViewGroup).addView(webView, 0,
			FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (width / videoRatio).toInt(), Gravity.CENTER))
		flipped = verticalFlip
		mirrored = mirrorMode
		scale = 1f
		applyTransform()
	}

	fun play() = evaluate("play()")

	fun pause() = evaluate("pause()")

	fun rateChange(rate: Float) = evaluate("setPlaybackRate($rate)")

	fun setPlaybackQuality(quality: String) = evaluate("setPlaybackQuality('$quality')")

	fun seekTo(pos: Long, allowSeekAhead: Boolean) = evaluate("seekTo($pos, $allowSeekAhead)")

	fun verticalFlip(isOn: Boolean) {
		flipped = isOn
		applyTransform()
	}

	fun mirrorMode(isOn: Boolean) {
		mirrored = isOn
		applyTransform()
	}

	/** The pinch gesture's "scale" (1.0 = fit) sizes the player view. */
	fun gestureControl(call: MethodCall) {
		// Without a "scale" argument the call returns early and the previous scale stays.
		scale = call.argument<Double?>("scale")?.toFloat() ?: return
		applyTransform()
	}

	fun disposePlayer() {
		webView?.let {
			(it.parent as? ViewGroup)?.removeView(it)
			it.destroy()
		}
		webView = null
	}

	private fun applyTransform() {
		// A negative factor flips the view on that axis: mirrored at scale 2 gives scaleX -2 and
		// scaleY 2.
		webView?.scaleX = if (mirrored) -scale else scale
		webView?.scaleY = if (flipped) -scale else scale
	}

	private fun evaluate(script: String) {
		webView?.evaluateJavascript(script, null)
	}
}
