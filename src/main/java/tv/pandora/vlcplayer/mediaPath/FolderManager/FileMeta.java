/*
 * Holds the metadata of one media file and flattens it into a string-keyed event map. Lombok
 * generates the setters, a getter for each field, equals/hashCode over all fields and toString. A
 * parentFolderId of -1 means no parent is known, and toMap then leaves out parent_id; an empty
 * extendMeta is left out the same way.
 */
package tv.pandora.vlcplayer.mediaPath.FolderManager;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import tv.pandora.vlcplayer.mediaPath.VerifiedMap;

@EqualsAndHashCode
@Setter
@ToString
public class FileMeta {
    @Getter
    private String path;
    @Getter
    private String mrl;
    @Getter
    private long size;
    @Getter
    private int type;
    @Getter
    private long lastModificationDate;
    @Getter
    private boolean removable;
    @Getter
    private boolean external;
    @Getter
    private boolean network;
    @Getter
    private boolean partial;
    @Getter
    private boolean hidden;
    @Getter
    private int parentFolderId;
    @Getter
    private VerifiedMap<String, Object> extendMeta = new VerifiedMap<>();

    /**
     * -1 is the no-parent marker tested in toMap, so both constructors start from it.
     */
    public FileMeta() { this.parentFolderId = -1; }

    public FileMeta(String path, String mrl, long size, int type, long lastModificationDate, boolean removable, boolean external,
                    boolean network, boolean partial, boolean hidden) {
        this();
        this.path = path;
        this.mrl = mrl;
        this.size = size;
        this.type = type;
        this.lastModificationDate = lastModificationDate;
        this.removable = removable;
        this.external = external;
        this.network = network;
        this.partial = partial;
        this.hidden = hidden;

        this.parentFolderId = -1;
    }

    public Map<String, Object> toMap() {
        return toMap("mediaPath.medialibrary.add.file");
    }

    /**
     * The event name goes under "event", and the no-argument toMap passes the add-file event. The
     * scalar fields are always written, so a map from new FileMeta() carries a null path and mrl
     * and zero numbers.
     */
    public Map<String, Object> toMap(String event) {
        Map<String, Object> map = new HashMap<>();
        map.put("event", event);
        map.put("path", path);
        map.put("mrl", mrl);
        map.put("size", size);
        map.put("type", type);
        map.put("lastModificationDate", lastModificationDate);
        map.put("removable", removable);
        map.put("external", external);
        map.put("network", network);
        map.put("partial", partial);
        map.put("hidden", hidden);
        if (extendMeta.size() > 0) {
            map.put("extendMeta", extendMeta);
        }

        if (parentFolderId != -1) {
            map.put("parent_id", parentFolderId);
        }

        return map;
    }
}
