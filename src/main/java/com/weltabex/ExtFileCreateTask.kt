/*
 * Creates a file under a root through the plugin in a child coroutine, suspends until it finishes,
 * and hands its value to the Flutter reply.
 */
package com.weltabex

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.extFileCreateTask(
    result: MethodChannel.Result,
    plugin: MainPlugin, root: String, filename: String,
) {
    val deferredData =
        async { plugin.extFileCreate(root, filename) }
    // await rethrows any failure from the call, so success is then skipped.
    result.success(deferredData.await())
}
