package com.weltabex

import com.weltabex.util.FileUtil

/**
 * Return type follows FileUtil.externalCreateFile; extFileCreateTask sends that value back
 * unchanged.
 */
internal suspend fun MainPlugin.extFileCreate(
    root: String,
    filename: String
) = FileUtil.externalCreateFile(context, root, filename)
