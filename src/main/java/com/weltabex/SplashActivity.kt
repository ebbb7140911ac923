/*
 * Works as a launch trampoline. It copies the launching intent's extras into an intent for
 * MainActivity, adds a "route" extra and starts it. In the com.weltabex package it plays a Lottie
 * animation first and starts MainActivity when the animation ends; in any other package it
 * forwards at once.
 */
package com.weltabex

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.airbnb.lottie.LottieAnimationView

@SuppressLint("CustomSplashScreen")
class SplashActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    val splashScreen = installSplashScreen()
    // Only the com.weltabex package shows the Lottie layout; other package names get a plain
    // background and forward immediately.
    if (application.packageName == "com.weltabex") {
      splashScreen.setKeepOnScreenCondition { false }
      window.setContentView(R.layout.activity_spash)
    } else {
      window.setBackgroundDrawableResource(R.color.background)
    }
    super.onCreate(savedInstanceState)

    var intent = Intent(this, MainActivity::class.java)
    intent.putExtras(getIntent())

    if (application.packageName == "com.weltabex") {
      // A non-root instance means the app is already running; it forwards only when "initialPage"
      // is present, and it finishes in every case.
      if (!isTaskRoot) {
        if (intent.hasExtra("initialPage")) {
          startActivity(intent)
        }
        finish()
        return
      } else {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
      }
    }

    // A notification tap reuses the launching intent itself, keeping its action and data, and
    // points it at MainActivity.
    if ("SELECT_NOTIFICATION" == getIntent().action) {
      intent = getIntent()
      intent.putExtra("route", "/splash")
      intent.component = ComponentName(this, MainActivity::class.java)
    } else {
      if (getIntent().getStringExtra("route") == "torrent") {
        intent.putExtra("route", "/torrent")
      } else {
        intent.putExtra("route", "/splash")
      }
      // A data URI moves into the "torrent" extra and is cleared from the launching intent, unless
      // an initialPage is set.
      if ((getIntent().data != null) && (!intent.hasExtra("initialPage"))) {
        intent.putExtra("torrent", getIntent().data)
        getIntent().data = null
      }
    }

    if (application.packageName != "com.weltabex") {
      startActivity(intent)
      finish()
    } else {
      val lottieView = findViewById<LottieAnimationView>(R.id.animationView)
      lottieView.enableMergePathsForKitKatAndAbove(true);

      lottieView.playAnimation()
      lottieView.addAnimatorListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animator: Animator) {
          startActivity(intent)
          // Finishing waits 1000 ms after MainActivity is started, so the splash stays under it
          // briefly.
          lottieView.postDelayed({ finish() }, 1000)
        }
      })
    }
  }

  override fun onPause() {
    super.onPause()
    // Each pause replaces the exit transition with a fade-out.
    overridePendingTransition(0, android.R.anim.fade_out)
  }
}
