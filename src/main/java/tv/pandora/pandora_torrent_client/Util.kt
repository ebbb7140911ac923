/*
 * Helpers around libtorrent4j handles: per-file progress maps for the Flutter side, URI escaping
 * modelled on JavaScript's encodeURIComponent and encodeURI, SHA-1 hex digests, and mapping a file
 * index to the piece range a TorrentStream needs. getStream depends on getFilePieces for the first
 * and last piece and returns null whenever that mapping or the metadata is missing.
 */
package tv.pandora.pandora_torrent_client

import androidx.core.util.Pair
import org.libtorrent4j.Priority
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.swig.torrent_handle
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Util {

    /**
     * Builds one map per file from fileProgress at piece granularity. With init it also adds name,
     * path under the save path, and size. The priority is sent as the enum ordinal. A null handle
     * or null progress gives an empty list.
     */
    fun createFilesInfo(handle: TorrentHandle?, init: Boolean = false): List<Map<String, Any>> {
        val list = mutableListOf<Map<String, Any>>()
        if (null != handle) {
            val progressLst = handle.fileProgress(torrent_handle.piece_granularity)
            if (null != progressLst) {
                val priorities = handle.filePriorities().map { pr: Priority ->
                    pr.ordinal
                }

                val torrentFile = handle.torrentFile()

                // Assumes the priority list and file storage have one entry per progress entry.
                for (i in progressLst.indices) {
                    if (init) {
                        list.add(
                            mapOf(
                                "downloaded" to progressLst[i],
                                "priority" to priorities[i],
                                "name" to torrentFile.files().fileName(i),
                                "path" to torrentFile.files().filePath(i, handle.savePath()),
                                "size" to torrentFile.files().fileSize(i)
                            )
                        )
                    } else {
                        list.add(
                            mapOf(
                                "downloaded" to progressLst[i],
                                "priority" to priorities[i]
                            )
                        )
                    }
                }
                return list.toList()
            }
        }

        return list
    }

    private fun encodeURIComponent(s: String): String {
        var result = s
        try {
            // URLEncoder does form encoding, so spaces become "+" and are rewritten to %20, then !
            // ' ( ) ~ are restored. For example, "a b(c)" becomes "a%20b(c)". A literal "+"
            // encodes to %2B and is left alone.
            result = URLEncoder.encode(s, "UTF-8").replace("\\+".toRegex(), "%20")
                .replace("%21".toRegex(), "!")
                .replace("%27".toRegex(), "'")
                .replace("%28".toRegex(), "(")
                .replace("%29".toRegex(), ")")
                .replace("%7E".toRegex(), "~")
        } catch (e: UnsupportedEncodingException) {
            // Fall back to the unencoded input
        }

        return result
    }

    fun encodeURI(url: String): String {
        return encodeURIComponent(url).replace("%3A".toRegex(), ":")
            .replace("%2F".toRegex(), "/")
            .replace("%3F".toRegex(), "?")
            .replace("%3D".toRegex(), "=")
            .replace("%26".toRegex(), "&")
    }

    fun getStream(handle: TorrentHandle, fileIndex:Int): TorrentStream?{
        // Returns null while the torrent has no metadata or when the index is out of range.
        val info=handle.torrentFile()?:return null

        val st = info.files()

        val filePieces = getFilePieces(info, fileIndex)?:return null

        return TorrentStream(
            info.infoHash().toString(),
            fileIndex,
            filePieces.first!!,
            filePieces.second!!,
            info!!.pieceLength(),
            st.fileOffset(fileIndex),
            st.fileSize(fileIndex),
            info!!.pieceSize(filePieces.second!!),
            handle
        );
    }

    fun makeSha1Hash(s: String): String? {
        val digester = try {
            MessageDigest.getInstance("SHA1")
        } catch (e: NoSuchAlgorithmException) {
            return null
        }

        digester.update(s.toByteArray(Charset.forName("UTF-8")))

        val sb = StringBuilder()
        val mdSha1Bytes = digester.digest()
        for (b in mdSha1Bytes) {
            // Masking maps the signed byte to 0..255, and the padding gives two hex digits per
            // byte: 40 lowercase characters in all.
            val i = b.toInt() and 0xff
            if (i < 0x10) sb.append('0')
            sb.append(Integer.toHexString(i))
        }
        return sb.toString()
    }

    private fun getFilePieces(ti: TorrentInfo, fileIndex: Int): Pair<Int, Int>? {

        // A valid index is 0 up to numFiles-1.
        if (fileIndex < 0 || fileIndex >= ti.numFiles()) {
            return null
        }

        val st = ti.files()
        val fileSize = st.fileSize(fileIndex)
        val fileOffset = st.fileOffset(fileIndex)
        // With pieceLength 16384, offset 20000 and size 30000: first = 20000/16384 = 1, last =
        // 49999/16384 = 3.
        return Pair<Int, Int>(
            (fileOffset / ti.pieceLength()).toInt(),
            ((fileOffset + fileSize - 1) / ti.pieceLength()).toInt()
        )
    }


}
