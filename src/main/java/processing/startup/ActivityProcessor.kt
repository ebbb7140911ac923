/*
 * Holds an empty process hook; calling it at startup leaves the activity untouched.
 */
package processing.startup

import android.app.Activity

/**
 * Startup hook that MainActivity calls first in onCreate. Nothing in the app says more about it than its
 * name, so it does no work of its own.
 */
object ActivityProcessor {
  fun process(activity: Activity) {
  }
}
