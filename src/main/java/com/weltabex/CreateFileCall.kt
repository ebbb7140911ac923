/*
 * Creates file name under path via FileUtil, replying on the method channel with its result.
 */
package com.weltabex

import io.flutter.plugin.common.MethodChannel
import com.weltabex.util.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.createFileCall(
    plugin: MainPlugin,
    result: MethodChannel.Result,
    path: String,
    name: String
) {
    result.success(
        async {
            FileUtil.externalCreateFile(plugin.context, path, name)
        }.await()
    )
}
