/*
 * Deletes the file at a path through the plugin in a child coroutine and answers the Flutter call
 * with the value the delete returns.
 */
package com.weltabex

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.extFileDeleteTask(
    result: MethodChannel.Result,
    plugin: MainPlugin, path: String,
) {
    val deferredData =
        async { plugin.extFileDelete(path) }
    // await rethrows any failure from the delete, so success is then skipped.
    result.success(deferredData.await())
}
