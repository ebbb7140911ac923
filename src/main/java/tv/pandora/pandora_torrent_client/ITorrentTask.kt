/*
 * Declares one callback per libtorrent4j alert type that a torrent task reacts to, covering the
 * torrent's life cycle (added, checked, paused, resumed, finished, removed, state changes,
 * errors), its data flow (blocks and pieces done, blocks uploaded) and file changes (rename,
 * storage move). Each handler takes the concrete alert class, so an implementation needs no
 * casting or type checks to read an alert's fields.
 */
package tv.pandora.pandora_torrent_client

import org.libtorrent4j.alerts.AddTorrentAlert
import org.libtorrent4j.alerts.BlockFinishedAlert
import org.libtorrent4j.alerts.BlockUploadedAlert
import org.libtorrent4j.alerts.FileRenamedAlert
import org.libtorrent4j.alerts.PieceFinishedAlert
import org.libtorrent4j.alerts.StateChangedAlert
import org.libtorrent4j.alerts.StorageMovedAlert
import org.libtorrent4j.alerts.TorrentCheckedAlert
import org.libtorrent4j.alerts.TorrentErrorAlert
import org.libtorrent4j.alerts.TorrentFinishedAlert
import org.libtorrent4j.alerts.TorrentPausedAlert
import org.libtorrent4j.alerts.TorrentRemovedAlert
import org.libtorrent4j.alerts.TorrentResumedAlert

/**
 * The session alerts NotificationService forwards to the task of the torrent they concern.
 */
interface ITorrentTask {
    fun onAddTorrent(alert: AddTorrentAlert)
    fun onTorrentFinished(alert: TorrentFinishedAlert)
    fun onTorrentRemoved(alert: TorrentRemovedAlert)
    fun onTorrentPaused(alert: TorrentPausedAlert)
    fun onTorrentResumed(alert: TorrentResumedAlert)
    fun onTorrentChecked(alert: TorrentCheckedAlert)
    fun onTorrentError(alert: TorrentErrorAlert)
    fun onBlockFinished(alert: BlockFinishedAlert)
    fun onBlockUploaded(alert: BlockUploadedAlert)
    fun onFileRenamed(alert: FileRenamedAlert)
    fun onStateChanged(alert: StateChangedAlert)
    fun onPieceFinished(alert: PieceFinishedAlert)
    fun onStorageMoved(alert: StorageMovedAlert)
}
