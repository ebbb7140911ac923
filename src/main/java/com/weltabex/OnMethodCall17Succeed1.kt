package com.weltabex

import com.weltabex.util.FileUtil

/**
 * Return type follows FileUtil.externalFileToDelete; onMethodCall17 sends that value back
 * unchanged.
 */
internal suspend fun MainPlugin.onMethodCall17Succeed1(
    path: String
) = FileUtil.externalFileToDelete(context, path)
