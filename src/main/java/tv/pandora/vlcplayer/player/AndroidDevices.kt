package tv.pandora.vlcplayer.player

import android.os.Build
import org.videolan.libvlc.util.AndroidUtil
import java.util.Locale

object AndroidDevices {

    private val noMediaStyleManufacturers = arrayOf("huawei", "symphony teleca")

    /**
     * Computed once, when the object is first loaded.
     */
    val showMediaStyle: Boolean = !isManufacturerBannedForMediaStyleNotifications()

    /**
     * @return `true` if the manufacturer is banned from MediaStyle notifications
     */
    private fun isManufacturerBannedForMediaStyleNotifications(): Boolean {
        return if (!AndroidUtil.isMarshMallowOrLater) {
            // On Android versions prior to 6.0, manufacturers should be limited.
            val deviceManufacturer: String = Build.MANUFACTURER.lowercase(Locale.ROOT)

            var isBanned = false
            for (manufacturer in noMediaStyleManufacturers) {
                // Substring match on the lower-cased manufacturer, so "Huawei Device Co." also
                // matches "huawei".
                if (deviceManufacturer.contains(manufacturer)) {
                    isBanned = true
                    break
                }
            }
            isBanned

        } else {
            // On Android 6.0+, enable for all manufacturers.
            false
        }
    }
}
