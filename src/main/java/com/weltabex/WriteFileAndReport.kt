package com.weltabex

import android.os.Build
import com.weltabex.util.FileUtil
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Writes the bytes through MediaStore and reports the outcome to Flutter (false below Android Q).
fun MainPlugin.writeFileAndReport(
    result: MethodChannel.Result,
    fileName: String?,
    dirName: String?,
    bytes: ByteArray?
): suspend CoroutineScope.() -> Unit = {
    val r = async {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            false
        } else {
            // A null argument throws here, and await() rethrows it, so result.success is never
            // called.
            FileUtil.mediaStoreFileWrite(context, fileName!!, dirName!!, bytes!!)
        }
    }
    result.success(r.await())
}
