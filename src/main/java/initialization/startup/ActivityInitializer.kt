/*
 * Holds an empty initialize hook, so calling it at startup changes nothing.
 */
package initialization.startup

import android.app.Activity

/**
 * Startup hook that MainActivity calls in onCreate, after ActivityProcessor. Nothing in the app says more
 * about it than its name, so it does no work of its own.
 */
object ActivityInitializer {
  fun initialize(activity: Activity) {
  }
}
