/*
 * Deletes the file at path through FileUtil and sends the returned value back as the
 * method-channel reply.
 */
package com.weltabex

import io.flutter.plugin.common.MethodChannel
import com.weltabex.util.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.deleteFileCall(
    plugin: MainPlugin,
    result: MethodChannel.Result,
    path: String
) {
    result.success(
        async {
            FileUtil.externalFileToDelete(plugin.context, path)
        }.await()
    )
}
