/*
 * Runs the plugin's directory creation in a child coroutine and answers the Flutter method call
 * with whatever value that returns.
 */
package com.weltabex

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.extDirCreateTask(
    result: MethodChannel.Result,
    plugin: MainPlugin, paths: String,
) {
    val deferredData =
        async { plugin.extDirCreate(paths) }
    // await rethrows any failure from the call, so success is then skipped.
    result.success(deferredData.await())
}
