package com.weltabex

import com.weltabex.util.FileUtil

/**
 * Return type follows FileUtil.externalCreateDirectory; extDirCreateTask sends that value back
 * unchanged.
 */
internal suspend fun MainPlugin.extDirCreate(paths: String) =
    FileUtil.externalCreateDirectory(context, paths)
