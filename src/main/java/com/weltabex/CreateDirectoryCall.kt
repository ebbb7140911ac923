/*
 * Replies to a method-channel request with the value FileUtil returns after creating a directory
 * at path.
 */
package com.weltabex

import io.flutter.plugin.common.MethodChannel
import com.weltabex.util.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.createDirectoryCall(
    plugin: MainPlugin,
    result: MethodChannel.Result,
    path: String
) {
    result.success(
        async {
            FileUtil.externalCreateDirectory(plugin.context, path)
        }.await()
    )
}
