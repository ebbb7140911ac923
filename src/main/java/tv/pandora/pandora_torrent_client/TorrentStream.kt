package tv.pandora.pandora_torrent_client

import org.libtorrent4j.TorrentHandle

/**
 * Where one file of a torrent lies in its pieces, as Util.getStream computes it.
 */
class TorrentStream(
    val hash: String,
    val fileIndex: Int,
    val firstPieceIndex: Int,
    val lastPieceIndex: Int,
    val pieceLength: Int,
    val fileOffset: Long,
    val fileSize: Long,
    val lastPieceSize: Int,
    val handle: TorrentHandle,
)
