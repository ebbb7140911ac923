package com.weltabex

import com.weltabex.util.FileUtil

/**
 * Return type follows FileUtil.externalFileToDelete; extFileDeleteTask sends that value back
 * unchanged.
 */
internal suspend fun MainPlugin.extFileDelete(
    path: String
) = FileUtil.externalFileToDelete(context, path)
