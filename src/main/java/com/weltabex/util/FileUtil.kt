/*
 * Creates, writes, renames and deletes documents on a removable volume through the Storage Access
 * Framework, and writes download files through MediaStore on Q and later.
 * externalPermissionRequest asks the user for access to the first removable volume.
 * externalPermissionCheck caches the persisted URI grants in perms and must run before the SAF
 * methods, which take perms[0] as the tree root; if it has not run, reading the lateinit throws
 * and the catch returns false. Each SAF method resolves its target with getPath on Dispatchers.IO
 * and turns any exception into false. mediaStoreFileWrite does not use perms.
 */
package com.weltabex.util

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.UriPermission
import android.os.Build
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import androidx.documentfile.provider.DocumentFile
import com.weltabex.MainPlugin
import java.io.File
import java.io.FileOutputStream
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class FileUtil {

    companion object {

        const val tag = "FileUtil.kt"

        @RequiresApi(Build.VERSION_CODES.N)
        fun externalPermissionRequest(activity: Activity) {
            val sm = activity.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            // Only the first removable volume is used; with none, nothing is launched and the
            // caller gets no result.
            val sv: StorageVolume? = sm.storageVolumes.find { e -> e.isRemovable }
            if (sv !== null) {
                // Q and later asks for a document tree; older releases use
                // createAccessIntent(null), which requests the whole volume. Either way the answer
                // arrives in the activity under EXTERNAL_PERMISSION_CODE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    activity.startActivityForResult(
                        sv.createOpenDocumentTreeIntent(),
                        MainPlugin.EXTERNAL_PERMISSION_CODE,
                        null
                    )
                } else {
                    activity.startActivityForResult(sv.createAccessIntent(null), MainPlugin.EXTERNAL_PERMISSION_CODE, null)
                }
            }
        }

        @RequiresApi(Build.VERSION_CODES.KITKAT)
        private lateinit var perms: MutableList<UriPermission>

        @RequiresApi(Build.VERSION_CODES.KITKAT)
        fun externalPermissionCheck(context: Context): Boolean {

            // Also stores the grants for later calls. The result is true for any persisted grant,
            // whichever tree it covers.
            perms = context.contentResolver.persistedUriPermissions

            return perms.size > 0
        }

        @RequiresApi(Build.VERSION_CODES.KITKAT)
        suspend fun externalCreateFile(context: Context, root: String, name: String): Boolean = GlobalScope.async(Dispatchers.IO) {
            try {
                // A plain filesystem check comes first: if "$root/$name" already exists, the
                // method reports success without touching SAF.
                if (File("$root/$name").exists()) {
                    return@async true
                }

                var rootFile = DocumentFile.fromTreeUri(context, perms[0].uri)
                // root is resolved inside the granted tree, and the new file is created in the
                // document found there.
                rootFile = getPath(context, root, rootFile!!)
                if(rootFile !== null && rootFile.canWrite()) {
                    val file = rootFile.createFile("", name)
                    println(file)
                    return@async file != null
                }
                // False when the directory was not found or is not writable.
                false
            } catch (e: Exception) {
                false
            }
        }.await()

        @RequiresApi(Build.VERSION_CODES.KITKAT)
        suspend fun externalCreateDirectory(context: Context, path: String): Boolean {
            // "a/b" gives ["a", "b"], while a leading or doubled slash adds an empty segment.
            val paths = path.split('/')

            return GlobalScope.async(Dispatchers.IO) {
                try {
                    var rootFile = DocumentFile.fromTreeUri(context, perms[0].uri)

                    // Descend into each segment, creating missing directories on the way
                    paths.iterator().forEach { s ->
                        rootFile = rootFile!!.findFile(s) ?: rootFile!!.createDirectory(s)
                    }
                    // A directory that createDirectory could not make becomes null, and the next
                    // segment's !! throws into the catch.
                    true
                } catch (e: Exception) {
                    false
                }
            }.await()
        }

        @RequiresApi(Build.VERSION_CODES.KITKAT)
        suspend fun externalFileToWrite(context: Context, path: String, data: ByteArray): Boolean = GlobalScope.async(Dispatchers.IO) {
            try {
                var rootFile = DocumentFile.fromTreeUri(context, perms[0].uri)

                // The path must lead to an existing document; this method never creates one.
                rootFile = getPath(context, path, rootFile!!)
                if(rootFile !== null && rootFile.canWrite()) {

                    // A null stream makes out!! throw in both blocks, and the catch returns false.
                    // "wt" truncates, so a shorter write leaves no bytes of the old content.
                    val out = context.contentResolver.openOutputStream(rootFile.uri, "wt")
                    try {
                        out!!.write(data)
                    } finally {
                        out!!.flush()
                        out!!.close()
                    }
                    return@async true
                }
                // Nothing is written when the document was not found or is not writable.
                false
            } catch (e: Exception) {
                false
            }
        }.await()

        @RequiresApi(Build.VERSION_CODES.KITKAT)
        suspend fun externalFileToDelete(context: Context, path: String): Boolean = GlobalScope.async(Dispatchers.IO) {
            try {
                var rootFile = DocumentFile.fromTreeUri(context, perms[0].uri)

                rootFile = getPath(context, path, rootFile!!)
                if(rootFile !== null && rootFile.canWrite()) {
                    // The provider's delete result is passed through, so a refused delete gives
                    // false.
                    return@async rootFile.delete()
                }
                false
            } catch (e: Exception) {
                false
            }
        }.await()

        @RequiresApi(Build.VERSION_CODES.KITKAT)
        suspend fun externalFileToRename(
            context: Context,
            path: String,
            name: String
        ): Boolean = GlobalScope.async(Dispatchers.IO) {
            try {
                var rootFile = DocumentFile.fromTreeUri(context, perms[0].uri)

                rootFile = getPath(context, path, rootFile!!)
                if(rootFile !== null && rootFile.canWrite()) {
                    // Returns the rename result. When the document is missing or not writable, the
                    // result is false.
                    rootFile.renameTo(name)
                } else {
                    false
                }
            } catch (e: Exception) {
                false
            }
        }.await()

        // Follows the segments after the last ':' from rootFile, skipping those before the first
        // one found there (the volume's own path); a missing segment after that gives null, else
        // the document is returned only if the walk ends at one named like the last segment.
        @WorkerThread
        private fun getPath(context: Context, path: String, rootFile: DocumentFile?): DocumentFile? {
            var document = rootFile

            try {
                // "primary:Music/a.mp3" yields ["Music", "a.mp3"]. Trailing empty segments are
                // dropped, so "Docs/" ends at "Docs".
                val names = path.substringAfterLast(':').split(Regex("/")).dropLastWhile { it.isEmpty() }

                names.iterator().forEach { s ->
                    if (s != "" && document != null) {
                        // For "/storage/CARD/Docs/x.txt", "storage" and "CARD" are not found under
                        // the root and are skipped. The walk then enters "Docs" and needs "x.txt"
                        // inside it.
                        document = document!!.findFile(s) ?: if (document === rootFile) return@forEach else return null
                    }
                }

                // An empty path leaves names empty, so last() throws and the catch returns null.
                if(document == null || document!!.name != names.last()) {
                    return null
                }
            } catch (e: Exception) {
                return null
            }
            return document
        }

        @RequiresApi(Build.VERSION_CODES.Q)
        suspend fun mediaStoreFileWrite(context: Context, fileName: String, dirName: String, bytes: ByteArray): Boolean =
            withContext(Dispatchers.IO) {
                try {
                    val resolver = context.contentResolver

                    // IS_PENDING 1 keeps the new entry hidden from other apps until it is cleared
                    // after the bytes are written.
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, dirName)
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }

                    val collection =
                        MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL)

                    // insert can return null; item!! then throws, and the catch returns false.
                    val item = resolver.insert(collection, contentValues)

                    resolver.openFileDescriptor(item!!, "w", null).use { pfd ->
                        FileOutputStream(pfd!!.fileDescriptor).use { os ->
                            os.write(bytes)
                            os.close()
                        }
                    }

                    contentValues.clear()
                    // This is the same IS_PENDING column under the Images.Media name. Setting it
                    // to 0 publishes the file. If the write above throws, this step is skipped and
                    // the entry stays pending.
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)

                    resolver.update(item, contentValues, null, null)

                    true
                } catch (e: Exception) {
                    false
                }
            }

    }

}
