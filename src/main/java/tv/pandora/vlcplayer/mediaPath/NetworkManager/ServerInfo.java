package tv.pandora.vlcplayer.mediaPath.NetworkManager;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

import lombok.Data;
import tv.pandora.vlcplayer.mediaPath.MountPoint;
import tv.pandora.vlcplayer.mediaPath.NetworkManager.Util.NetworkUtil;

/**
 * 서버 접속 정보(scheme, server, home, 계정)와 표시 정보를 보관한다.
 */
@Data
public class ServerInfo {

    private String id; // 식별 아이디
    private final String scheme; // 프로토콜
    private final String server; // 서버 주소(도메인, ip, port 등 포함됨)
    private final String home; // 서버 안에서의 PATH
    private final String userId; // (옵션)유저 아이디
    private final String password; // (옵션)유저 비번
    private String titleName; // 타이틀
    private String artwork; // 아트워크

    private final boolean notSupportFolderType; // 폴더 구성이 지원되지 않는지의 여부 ex) upnp 인 경우 true
    private int parentFolderId;
    private int deviceId;
    private boolean available; // 서버 사용 가능 여부

    /***
     * scheme 스트링만으로 folder 사용이 지원되는지 여부 체크
     * @param scheme
     * @return
     */
    public static boolean isNotSupportFolderTypeScheme(String scheme) {
        return "upnp".equals(scheme);
    }

    public ServerInfo(Map<String, Object> serverInfo){
        this((String)serverInfo.get("scheme"), (String)serverInfo.get("server"), (String)serverInfo.get("home"), (String)serverInfo.get("user_id"), (String)serverInfo.get("password"), (String)serverInfo.get("title"), (String)serverInfo.get("artwork"));
        // Overwrites the hash id set by the delegated constructor when the map has a "uuid". The
        // cast needs an Integer value, or it throws ClassCastException.
        if(serverInfo.containsKey("parentFolderId")) parentFolderId = (int)serverInfo.get("parentFolderId");
        if(serverInfo.containsKey("uuid")) id = (String)serverInfo.get("uuid");
    }

    public ServerInfo(Uri uri, String userId, String password){
        this(uri.getScheme(), (isNotSupportFolderTypeScheme(uri.getScheme()))?uri.toString().substring(uri.getScheme().length()+3):uri.getHost()+(uri.getPort()==-1?"":":"+uri.getPort()), (isNotSupportFolderTypeScheme(uri.getScheme()))?null:uri.getPath(), userId, password, null, null);
    }

    public ServerInfo(String scheme, String server, String home, String userId, String password, String titleName, String artwork){
        this.notSupportFolderType = isNotSupportFolderTypeScheme(scheme);
        // A null scheme throws a NullPointerException here.
        this.scheme = scheme.endsWith("://")?scheme.substring(0, scheme.length()-3):scheme;
        this.server = server;
        this.home = home;
        this.userId = userId;
        this.password = password;
        this.titleName = titleName;
        this.artwork = artwork;
        // Runs after the scheme is stripped, so the hash never includes "://". At this point id is
        // still null, so a fresh hash is computed.
        this.id = getUniqueId();
    }

    /***
     * 특정 폴더 정보를 제외한 서버 정보에 대해 고유 아이디를
     * 생성한다. 해당 결과는 캐시 등에서 사용할 수 있다.
     * 연결 정보가 변하지 않는한 아이디는 동일하다.
     * @return
     */
    public String getUniqueId(){
        // Only computes a hash while id is unset. Once id is assigned, it is returned unchanged.
        // Null fields join as empty, so null and "" give the same id, e.g. MD5 of
        // "smb|host:445|/share||".
        if(id==null) {
            String[] arry = {nullToEmpty(scheme), nullToEmpty(server), nullToEmpty(home), nullToEmpty(userId), nullToEmpty(password)};
            return NetworkUtil.MD5_Hash(TextUtils.join("|", arry));
        }
        return id;
    }

    /***
     *  주어진 scheme, server 와 이 serverInfo 의 scheme, server 파트가 같으면 true
     * @param scheme
     * @param server
     * @return
     */
    public boolean isSameSchemeServer(String scheme, String server){
        // The stored scheme has no "://", so callers must pass the bare scheme. A null server
        // never matches.
        return (this.scheme.equals(scheme) && this.server!=null && this.server.equals(server))?true:false;
    }

    /***
     *  비교한 serverInfo와 scheme, server 파트가 같으면 true
     * @param otherServerInfo
     * @return
     */
    public boolean isSameSchemeServer(ServerInfo otherServerInfo){
        return isSameSchemeServer(otherServerInfo.getScheme(), otherServerInfo.getServer());
    }

    /***
     * 입력된 uri 경로를 이 서버의 scheme 기준으로 path 설정한다.
     * @param uri
     * @param needUserIdAndPassword path 안에 user id/password 서버 credential 를 넣게 할 것인지의 여부
     * @return
     */
    public String getBrowsePath(Uri uri, boolean needUserIdAndPassword) {
        // For upnp the uri is returned as given. Otherwise the host, port and path come from the
        // uri, but the scheme comes from this server.
        if (isNotSupportFolderType()) return uri.toString();
        StringBuilder sb = new StringBuilder();
        sb.append(scheme + "://");
        if (needUserIdAndPassword && userId != null) {
            sb.append(userId);
            if (password != null && !password.isEmpty()) sb.append(nullToEmpty(":" + password));
            sb.append("@");
        }
        sb.append(uri.getHost());
        if (uri.getPort() != -1) sb.append(":" + uri.getPort());
        sb.append(uri.getPath());
        return sb.toString();
    }

    public MountPoint getMountPoint(boolean isSaveToDatabase){
        Uri uri = getBrowseUri();
        return new MountPoint(getUniqueId(), uri.toString(), getScheme().endsWith("://")?getScheme():getScheme()+"://", false, true, true, uri.toString().substring(uri.getScheme().length()+3), getHome(), getUserId(), getPassword(), getArtwork(), isSaveToDatabase, getTitleName());
    }

    /***
     * server 정보 기반으로 해당 device 의 최상위 uri 경로를 객체로 반환
     * @return
     */
    public Uri getBrowseUri(){
        return Uri.parse(getBrowseRoot());
    }

    /***
     * server 정보 기반으로 해당 device 의 최상위 uri 경로를 스트링으로 반환
     * @return
     */
    public String getBrowseRoot(){
        StringBuilder browseRoot = new StringBuilder();
        browseRoot.append(scheme+"://");
        if(!notSupportFolderType) {
            // http and https roots never carry credentials, and an empty userId adds none.
            if(!"http".equals(scheme) && !"https".equals(scheme) && NetworkUtil.isNotNullAndEmpty(userId)){
                browseRoot.append(userId);
                if (NetworkUtil.isNotNullAndEmpty(password)) {
                    browseRoot.append(":"+password);
                }
                browseRoot.append("@");
            }
            browseRoot.append(server);
            if(NetworkUtil.isNotNullAndEmpty(home)) browseRoot.append(((home.startsWith("/"))?"":"/") + home);
        }else{
            browseRoot.append(server);
        }
        return browseRoot.toString();
    }

    /***
     * deep clone serverInfo 객체
     * @param home(path 넣을 것)
     * @param userId(필요한경우 넣을 것)
     * @param password(필요한경우 넣을 것)
     * @return
     */
    public ServerInfo clone(String home, String userId, String password){
        // The id is recomputed from the new home and credentials, so a "uuid"-assigned id is not
        // carried over. The available flag is not copied either.
        ServerInfo serverInfo =  new ServerInfo(scheme, server, home, userId, password, titleName, artwork);
        serverInfo.setParentFolderId(parentFolderId);
        serverInfo.setDeviceId(deviceId);
        return serverInfo;
    }

    /**
     * notSupportFolderType is derived again from the new scheme.
     */
    public ServerInfo clone(String scheme, String home, String userId, String password){
        ServerInfo serverInfo =  new ServerInfo(scheme, server, home, userId, password, titleName, artwork);
        serverInfo.setParentFolderId(parentFolderId);
        serverInfo.setDeviceId(deviceId);
        return serverInfo;
    }

    private String nullToEmpty(String str){
        return (str==null)?"":str;
    }

}
