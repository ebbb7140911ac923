/*
 * Copies a content uri's bytes into the app cache to give callers a local path, and matches two
 * document-provider authorities by exact string.
 */
package com.weltabex.and_receive_intent

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/**
 * Google Drive uris and uris without a real path: their content is copied to a readable local file.
 */
object FileUtil {

  fun isGoogleDriveUri(uri: Uri): Boolean {
    return "com.google.android.apps.docs.storage" == uri.authority ||
        "com.google.android.apps.docs.storage.legacy" == uri.authority
  }

  /**
   * Copies the uri's content into the cache folder under its display name and returns that path, or
   * null when it cannot be read.
   */
  fun getPath(context: Context, uri: Uri): String? {
    return try {
      // Keeps the last path segment, or "shared", unless the provider reports a non-null display
      // name.
      var name = uri.lastPathSegment ?: "shared"
      context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (index > -1 && cursor.moveToFirst() && !cursor.isNull(index)) name = cursor.getString(index)
      }
      // Slashes are removed so the copy always lands directly in the cache folder; a later copy
      // with the same name overwrites the earlier one.
      val file = File(context.cacheDir, name.replace("/", ""))
      context.contentResolver.openInputStream(uri)?.use { input ->
        file.outputStream().use { input.copyTo(it) }
      } ?: return null
      file.path
    } catch (e: Exception) {
      null
    }
  }
}
