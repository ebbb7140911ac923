package com.weltabex

import com.weltabex.util.FileUtil

/**
 * Return type follows FileUtil.externalCreateFile; onMethodCall14 sends that value back unchanged.
 */
internal suspend fun MainPlugin.onMethodCall14Succeed1(
    root: String,
    filename: String
) = FileUtil.externalCreateFile(context, root, filename)
