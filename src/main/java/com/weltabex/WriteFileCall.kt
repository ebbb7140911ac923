/*
 * Writes bytes to the file at path via FileUtil and replies on the method channel with the
 * returned value.
 */
package com.weltabex

import io.flutter.plugin.common.MethodChannel
import com.weltabex.util.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.writeFileCall(
    plugin: MainPlugin,
    result: MethodChannel.Result,
    path: String,
    bytes: ByteArray
) {
    result.success(
        async {
            FileUtil.externalFileToWrite(plugin.context, path, bytes)
        }.await()
    )
}
