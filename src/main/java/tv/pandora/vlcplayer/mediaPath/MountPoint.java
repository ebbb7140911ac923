/*
 * Describes one media storage location (local, removable or network) with login details, artwork
 * and title, plus two mutable values: whether it is currently present and which folder it sits
 * under. It is built from positional arguments or from a loosely typed map, and exported as a Map
 * or a JSONObject with matching keys. Lombok's @Data supplies getters, setters for the two
 * non-final fields, and value-based equals and hashCode.
 */
package tv.pandora.vlcplayer.mediaPath;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.json.JSONObject;

/**
 * Because explicit constructors are declared, Lombok adds no constructor of its own.
 */
@Data
public class MountPoint {
    private final String uuid;
    private final String path;
    private final String scheme;
    private final boolean isRemovable;
    private boolean isPresent;
    private final boolean isNeedLogin;
    private final boolean isNetwork;
    private final String server;
    private final String home;
    private final String userId;
    private final String password;
    private final String artworkUrl;
    private final String title;
    /**
     * -1 means no parent folder, and both exporters then omit the parent_id key.
     */
    private int parentFolderId;

    public MountPoint(String uuid, String path, String scheme, boolean isRemovable, boolean isPresent) {
        // Short form for a local mount: not a network mount, no login needed, and every server,
        // credential, artwork and title field null.
        this(uuid, path, scheme, isRemovable, isPresent, false, null, null, null, null, null, false, null);
    }

    public MountPoint(String uuid, String path, String scheme, boolean isRemovable, boolean isPresent, boolean isNetwork, String server, String home, String userId, String password, String artworkUrl, boolean isNeedLogin, String title) {
        this.uuid = uuid;
        this.path = path;
        this.scheme = scheme;
        this.isRemovable = isRemovable;
        this.isPresent = isPresent;
        this.isNetwork = isNetwork;
        this.server = server;
        this.home = home;
        this.userId = userId;
        this.password = password;
        this.artworkUrl = artworkUrl;
        this.isNeedLogin = isNeedLogin;
        this.title = title;
        setParentFolderId(-1);
    }

    /**
     * Flags are read as Boolean objects. is_removable must be present, because unboxing a missing
     * value throws NullPointerException. is_present defaults to true, and is_network and
     * signin_required default to false. This constructor reads path and parentFolderId, while
     * toMap writes rootpath, parent_id and integer flags, so toMap output is not accepted here.
     */
    public MountPoint(HashMap<String, Object> map) {
        this.uuid = (String) map.get("uuid");
        this.path = (String) map.get("path");
        this.scheme = (String) map.get("scheme");
        this.isRemovable = ((Boolean) map.get("is_removable")).booleanValue();
        this.isPresent = map.containsKey("is_present") ? ((Boolean) map.get("is_present")).booleanValue() : true;
        this.isNetwork = map.containsKey("is_network") && ((Boolean) map.get("is_network")).booleanValue();
        this.server = (String) map.get("server");
        this.home = (String) map.get("home");
        this.userId = (String) map.get("user_id");
        this.password = (String) map.get("password");
        this.artworkUrl = (String) map.get("artwork");
        this.isNeedLogin = map.containsKey("signin_required") && ((Boolean) map.get("signin_required")).booleanValue();
        this.title = (String) map.get("title");
        setParentFolderId(map.containsKey("parentFolderId") ? ((Integer) map.get("parentFolderId")).intValue() : -1);
    }

    /**
     * Flags become 1 or 0; for example, a removable, present local mount gives is_removable 1,
     * is_present 1 and is_network 0. Null fields remain as keys with null values.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("uuid", this.uuid);
        map.put("rootpath", this.path);
        map.put("scheme", this.scheme);
        map.put("is_removable", Integer.valueOf(this.isRemovable ? 1 : 0));
        map.put("is_present", Integer.valueOf(this.isPresent ? 1 : 0));
        map.put("is_network", Integer.valueOf(this.isNetwork ? 1 : 0));
        map.put("server", this.server);
        map.put("home", this.home);
        map.put("user_id", this.userId);
        map.put("password", this.password);
        map.put("artwork", this.artworkUrl);
        map.put("signin_required", Integer.valueOf(this.isNeedLogin ? 1 : 0));
        map.put("title", this.title);
        if (this.parentFolderId != -1) {
            map.put("parent_id", Integer.valueOf(this.parentFolderId));
        }
        return map;
    }

    /**
     * Matches toMap, except that org.json's put removes a key whose value is null, so unset fields
     * such as server or password are absent rather than null. Any exception is logged, and the
     * partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("uuid", this.uuid);
            object.put("rootpath", this.path);
            object.put("scheme", this.scheme);
            object.put("is_removable", this.isRemovable ? 1 : 0);
            object.put("is_present", this.isPresent ? 1 : 0);
            object.put("is_network", this.isNetwork ? 1 : 0);
            object.put("server", this.server);
            object.put("home", this.home);
            object.put("user_id", this.userId);
            object.put("password", this.password);
            object.put("artwork", this.artworkUrl);
            object.put("signin_required", this.isNeedLogin ? 1 : 0);
            object.put("title", this.title);
            if (this.parentFolderId != -1) {
                object.put("parent_id", this.parentFolderId);
            }
        } catch (Exception e) {
            Log.e("MountPoint", e.getMessage());
        }
        return object;
    }
}
