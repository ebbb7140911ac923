/*
 * Passes the plugin's context, path and bytes to FileUtil.externalFileToWrite and returns its
 * result.
 */
package com.weltabex

import com.weltabex.util.FileUtil

internal suspend fun MainPlugin.extFileWrite(
    path: String, data: ByteArray
) = FileUtil.externalFileToWrite(context, path, data)
