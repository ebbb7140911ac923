/*
 * Hosts the Flutter UI. onCreate runs ActivityProcessor and ActivityInitializer first, then
 * installs a splash screen that stays up; installSplashScreen has to come before super.onCreate.
 * configureFlutterEngine registers plugins and creates MainPlugin with that splash screen.
 * MainPlugin later decides whether the volume keys show the system panel, and it receives activity
 * results. splashScreen must be assigned before configureFlutterEngine reads it, and mainPlugin
 * must exist before any key event arrives.
 */
package com.weltabex

import android.annotation.SuppressLint
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import initialization.startup.ActivityInitializer
import processing.startup.ActivityProcessor

class MainActivity: FlutterFragmentActivity() {

  private lateinit var splashScreen: SplashScreen
  private lateinit var audioManager: AudioManager
  private lateinit var mainPlugin: MainPlugin

  companion object {
    /**
     * Companion flags are shared by every instance and can be read without a reference to the
     * activity.
     */
    var isPlayerView = false
    var running = false
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    ActivityProcessor.process(this)
    ActivityInitializer.initialize(this)

    splashScreen = installSplashScreen()
    // The splash stays until Dart calls "splashout".
    splashScreen.setKeepOnScreenCondition { true }

    running = true
    super.onCreate(savedInstanceState)
    layoutSetting()
    try {
      audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
    } catch (ignored: Exception) {
    }
  }

  override fun getBackgroundMode(): FlutterActivityLaunchConfigs.BackgroundMode {
    return FlutterActivityLaunchConfigs.BackgroundMode.transparent
  }

  override fun getRenderMode(): RenderMode {
    return RenderMode.surface
  }

  private fun layoutSetting() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val layoutParams = window.attributes
      // From API 28 the window may draw into the display cutout along the short edges.
      layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      window.attributes = layoutParams
    }
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine)
    mainPlugin = MainPlugin(this, flutterEngine, splashScreen)
  }

  override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
    super.cleanUpFlutterEngine(flutterEngine)
  }

  override fun getInitialRoute(): String {
    // SplashActivity normally sets "route"; a launch without it opens /player.
    return intent.getStringExtra("route") ?: "/player"
  }

  @SuppressLint("RestrictedApi")
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // While MainPlugin reports a player, volume changes are made without the system volume panel.
    val showUi = !mainPlugin.isPlayer
    // Both volume keys are consumed on key down, so the system never handles them; key up and all
    // other keys fall through to the default handling.
    if (event.action == KeyEvent.ACTION_DOWN) {
      when (event.keyCode) {
        KeyEvent.KEYCODE_VOLUME_UP -> {
          audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, if (showUi) AudioManager.FLAG_SHOW_UI else 0)
          return true
        }
        KeyEvent.KEYCODE_VOLUME_DOWN -> {
          audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, if (showUi) AudioManager.FLAG_SHOW_UI else 0)
          return true
        }
      }
    }
    return super.dispatchKeyEvent(event)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Every result reaches MainPlugin after the default handling has run.
    mainPlugin.onActivityResult(requestCode, resultCode, data)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
  }

}
