/*
 * Passes the plugin's context, path and name to FileUtil.externalFileToRename and returns its
 * result.
 */
package com.weltabex

import com.weltabex.util.FileUtil

internal suspend fun MainPlugin.extFileRename(
    path: String, name: String
) = FileUtil.externalFileToRename(context, path, name)
