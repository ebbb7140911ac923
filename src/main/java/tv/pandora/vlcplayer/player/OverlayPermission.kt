package tv.pandora.vlcplayer.player

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import org.videolan.libvlc.util.AndroidUtil
import tv.pandora.vlcplayer.R

object OverlayPermission {

    /**
     * Kept across calls so a repeated check does not stack a second dialog on a visible one.
     */
    private var alertDialog: Dialog? = null

    /**
     * Whether the user has allowed drawing over other apps. Always true for
     * Android 5 and older.
     *
     * @param context
     * @return true if the user has grant permission to draw over other apps false otherwise
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun canDrawOverlays(context: Context): Boolean {
        return if (AndroidUtil.isMarshMallowOrLater) {
            Settings.canDrawOverlays(context)
        } else {
            true
        }
    }

    /**
     * Check for drawing over other apps permission and display an explanation if needed.
     * Does nothing on Android 5 and older. Needs an activity.
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun checkDrawOverlaysPermission(activity: Activity) {
        // No dialog is attached to an activity that is already finishing.
        if (AndroidUtil.isMarshMallowOrLater && (activity.isFinishing.not())) {
            if (alertDialog?.isShowing == true) {
                return
            }
            alertDialog = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                    .setTitle(R.string.allow_draw_overlays_title)
                    .setMessage(R.string.allow_draw_overlays_description)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.permission_ask_again) { dialog, which ->
                        val sharedPreferences = activity.getSharedPreferences("quickSettings", Context.MODE_PRIVATE)

                        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                        // The package: URI opens this app's overlay setting directly instead of
                        // the full list.
                        intent.data = Uri.parse("package:" + activity.packageName)
                        try {
                            // 1001 is handled by VlcPlayerPlugin's activity-result listener, which
                            // switches the popup back to Flutter. If no settings screen can be
                            // started, the failure is ignored.
                            activity.startActivityForResult(intent, 1001)
                        } catch (ignored: Exception) {
                        }
                        // Written whenever the button is pressed, before the user's choice in
                        // settings is known.
                        val editor = sharedPreferences.edit()
                        editor.putBoolean("user_declined_settings_access", true)
                        editor.apply()
                    }
                    .show()
        }
    }
}
