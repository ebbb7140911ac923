package com.weltabex

import com.weltabex.util.FileUtil

/**
 * Return type follows FileUtil.externalCreateDirectory; onMethodCall15 sends that value back
 * unchanged.
 */
internal suspend fun MainPlugin.onMethodCall15Succeed1(paths: String) =
    FileUtil.externalCreateDirectory(context, paths)
