/*
 * Renames the file at path to name via FileUtil and replies with the returned value.
 */
package com.weltabex

import io.flutter.plugin.common.MethodChannel
import com.weltabex.util.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.renameFileCall(
    plugin: MainPlugin,
    result: MethodChannel.Result,
    path: String,
    name: String
) {
    result.success(
        async {
            FileUtil.externalFileToRename(plugin.context, path, name)
        }.await()
    )
}
