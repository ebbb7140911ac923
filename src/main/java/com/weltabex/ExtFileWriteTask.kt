/*
 * Writes a byte array to a path through the plugin in a child coroutine, then answers the Flutter
 * call with the value the write returns.
 */
package com.weltabex

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.extFileWriteTask(
    result: MethodChannel.Result,
    plugin: MainPlugin, path: String,data: ByteArray,
) {
    val deferredData =
        async { plugin.extFileWrite(path,data) }
    // await rethrows any failure from the write, so success is then skipped.
    result.success(deferredData.await())
}
