/*
 * Browses a remote server through libVLC by parsing its root or a sub-path, then turns the parsed
 * sub-items into file and folder entries that are sent through PluginMessages. connectDevice
 * parses the root while the status is DEVICE_CONNECTING, and browseSite parses a sub-path with the
 * stored credentials. The media listener reacts when the parse status changes: it sends the
 * entries, finishes the job and resets. Every entry point returns early once isReleased is set.
 */
package tv.pandora.vlcplayer.mediaPath.NetworkManager.Devices;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaList;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IMediaList;

import tv.pandora.vlcplayer.mediaPath.FolderManager.FileMeta;
import tv.pandora.vlcplayer.mediaPath.FolderManager.FolderUtils;
import tv.pandora.vlcplayer.mediaPath.NetworkManager.ServerInfo;
import tv.pandora.vlcplayer.mediaPath.PluginMessages;

public class VLCDevice extends VLCDeviceBase {

    private static String tag = VLCDevice.class.getName();
    private boolean isSentConnectMsg = false;

    public VLCDevice(LibVLC vlcInstance, ServerInfo serverInfo){
        super(vlcInstance, serverInfo);
        // The mediaEventListener field initializer has already run after super returns, so the
        // listener passed here is not null.
        setMediaEventListener(mediaEventListener);
    }

    /***
     * device 사용 완료 시점에 삭제하는 로직
     */
    @Override
    public void release(){
        super.release();
        clearAndReset(null);
    }

    /***
     * 장치 처음 연결할 때는 root 기준으로 첫 연결 수행함
     */
    @Override
    protected void connectDevice() {
        if(isReleased) return;
        // Setting DEVICE_CONNECTING before the parse makes the listener skip sending contents for
        // this root parse.
        setConnectedStatus(EnumConnectedType.DEVICE_CONNECTING);
        // A refused parse is only logged and the status is not changed here.
        if(!parse(serverInfo.getBrowseRoot(), 0, "", "")) Log.e(tag, serverInfo.getBrowseUri()+" 작업을 수행할 수 없습니다. (다른 작업중 또는 오류)");
    }

    /***
     * device 안에서 로컬 또는 서브 폴더를 브라우징 할 때 사용함
     * @param uri
     */
    @Override
    public void browseSite(String uri){
        if(isReleased) return;
        // The path is rebuilt on the server's scheme with no credentials embedded, because the
        // user id and password are passed to parse separately.
        if(!parse(serverInfo.getBrowsePath(Uri.parse(uri), false), getFlag(), serverInfo.getUserId(), serverInfo.getPassword())) Log.e(tag, uri+" 작업을 수행할 수 없습니다. (다른 작업중 또는 오류)");
    }

    /***
     * media 관련 이벤트 전달 수신
     */
    private IMedia.EventListener mediaEventListener = new IMedia.EventListener() {
        @Override
        public void onEvent(IMedia.Event event) {
            if(isReleased) return;
            if (event.type == IMedia.Event.ParsedChanged) { // 분석 상태 변경 이벤트
                // All three flags stay false for any other parsed status, and jobFinish receives
                // them as they are.
                boolean success = (event.getParsedStatus() == IMedia.ParsedStatus.Done);
                boolean failed = (event.getParsedStatus() == IMedia.ParsedStatus.Failed);
                boolean timeout = (event.getParsedStatus() == IMedia.ParsedStatus.Timeout);
                // Contents are sent only for browses after the first connect, and only when the
                // parse produced sub-items.
                if(getConnectedStatus()!=EnumConnectedType.DEVICE_CONNECTING&&getMedia().subItems().getCount()>0){
                    List<Map<String, Object>> contents = mediaListProcess(getMedia().subItems());  // 서브 아이템 생성이 가능한것 들은 제공
                    if(contents.size()>0) PluginMessages.sendContents(contents);
                }
                // The job is finished and the state reset even when no contents were sent.
                jobFinish(success, failed, timeout);
                clearAndReset(null);
            }
        }
    };

    /***
     * media에서 subitem(sub디렉토리) 존재할 때 수행되는 메시지
     * @param mediaList
     * @return
     */
    private List<Map<String, Object>> mediaListProcess(MediaList mediaList){
        List<Map<String, Object>> rtn = new ArrayList<>();
        for (int index = 0; index < mediaList.getCount(); index++) {
            try {
                IMedia item = mediaList.getMediaAt(index);
                if(item != null) {
                    if (item.getType() == IMedia.Type.File) {
                        // The browse path is used as both of the first two FileMeta arguments.
                        FileMeta fileMeta = new FileMeta(serverInfo.getBrowsePath(item.getUri(), false), serverInfo.getBrowsePath(item.getUri(), false), -1L, FolderUtils.getType(item.getUri().toString()), -1L, true, true, true, true, false);
                        fileMeta.setParentFolderId(serverInfo.getParentFolderId());
                        addExtendMeta(item, fileMeta.getExtendMeta());
                        addedFile(fileMeta, serverInfo.getUniqueId(), rtn);
                    } else if (item.getType() == IMedia.Type.Directory) {
                        addedFolder(serverInfo.getDeviceId(), serverInfo.getParentFolderId(), serverInfo.getBrowsePath(item.getUri(), false), item.getMeta(IMedia.Meta.Title), serverInfo.getUniqueId(), rtn);
                    }
                }
                item.release();
            }catch (Exception e){
                e.getMessage();
            }
        }
        return rtn;
    }

    @Override
    public void onEvent(IMediaList.Event event) {
        if(isReleased) return;
        switch (event.type) {
            // Added items are ignored here, and results arrive through the parse event instead.
            case IMediaList.Event.ItemAdded:
                break;
        }
    }
}
