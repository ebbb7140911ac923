/*
 * Maps a uri to a file-system path: file uris yield their own path, document uris from three
 * providers become a storage path or a media-store lookup, and any other content uri is queried
 * directly for its data column, with failures ending in null instead of an exception.
 */
package com.weltabex.and_receive_intent

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * Resolves a content or document uri to the path of the file behind it, or null when the provider
 * gives none.
 */
object RealPathUtil {

  fun getRealPathFromURI(context: Context, uri: Uri, selection: String?): String? {
    if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
    if (ContentResolver.SCHEME_CONTENT != uri.scheme) return null
    if (uri.pathSegments.firstOrNull() == "document") {
      val docId = DocumentsContract.getDocumentId(uri)
      // limit 2 keeps later colons in the second part, so "primary:a:b" splits into "primary" and
      // "a:b".
      val split = docId.split(":", limit = 2)
      when (uri.authority) {
        // "primary:Movies/a.mp4" lies on the primary external storage.
        "com.android.externalstorage.documents" -> if ("primary".equals(split[0], true) && split.size > 1) {
          return Environment.getExternalStorageDirectory().path + "/" + split[1]
        }
        "com.android.providers.downloads.documents" -> {
          // A "raw:" id already holds the path after its four-character prefix.
          if (docId.startsWith("raw:")) return docId.substring(4)
          // Only a numeric id is looked up; any other id falls through to the direct query at the
          // end.
          docId.toLongOrNull()?.let {
            return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), it), null, null)
          }
        }
        "com.android.providers.media.documents" -> if (split.size > 1) {
          val contentUri = when (split[0]) {
            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri("external")
          }
          // The part after the colon is the row id matched against _id, so "image:42" queries the
          // image table for row 42.
          return getDataColumn(context, contentUri, "_id=?", arrayOf(split[1]))
        }
      }
    }
    return getDataColumn(context, uri, selection, null)
  }

  private fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
    return try {
      context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), selection, selectionArgs, null)?.use { cursor ->
        val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
        if (index > -1 && cursor.moveToFirst()) cursor.getString(index) else null
      }
    } catch (e: Exception) {
      null
    }
  }
}
