/*
 * Sorts file paths into video, audio and subtitle by extension, using static sets filled once at
 * class load from the pipe-separated lists. getMeta builds a FileMeta for a real file and stores a
 * non-zero discovery type in the shared static mediaDiscoveryType, which then changes which sets
 * later calls use. The remove and rename helpers keep path-keyed maps in step when a directory
 * subtree goes away or moves. getDeviceRootPath finds the mount point whose path prefixes a file
 * path.
 */
package tv.pandora.vlcplayer.mediaPath.FolderManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import tv.pandora.vlcplayer.mediaPath.MountPoint;

public class FolderUtils {
    /**
     * Each "2" list is a subset of the full list above it, and every entry is lowercase, so
     * lookups must lowercase the extension first.
     */
    private final static String kSupportedFileExtensions = "3g2|3gp|3gp2|3gpp|amv|asf|avi|bik|bin|crf|divx|drc|dv|evo|f4v|flv|gvi|gxf|iso|m1v|m2v|m2t|m2ts|m4v|mkv|mov|mp2|mp2v|mp4|mp4v|mpe|mpeg|mpeg1|mpeg2|mpeg4|mpg|mpv2|mts|mtv|mxf|mxg|nsv|nuv|ogm|ogv|ogx|ps|rec|rm|rmvb|rpl|thp|tod|ts|tts|txd|vlc|vob|vro|webm|wm|wmv|wtv|xesc";
    private final static String kSupportedFileExtensions2 = "amv|bik|bin|iso|crf|divx|evo|gvi|gxf|mp2|mtv|mxf|mxg|nsv|nuv|ogm|ogx|ps|rec|rm|rmvb|rpl|thp|tod|tts|txd|vlc|vob|vro|wtv|xesc";
    private final static String kSupportedAudioFileExtensions = "3ga|669|a52|aac|ac3|adt|adts|aif|aifc|aiff|amb|aob|ape|au|awb|caf|dts|flac|it|kar|m4a|m4b|m4p|m5p|mid|mka|mlp|mod|mpa|mp1|mp2|mp3|mpc|mpga|mus|oga|ogg|oma|opus|qcp|ra|rmi|s3m|sid|spx|tak|thd|tta|voc|vqf|w64|wav|wma|wv|xa|xm|m4r";
    private final static String kSupportedAudioFileExtensions2 = "669|amb|aob|caf|dts|it|m5p|mlp|mod|mpc|mus|oma|rmi|s3m|tak|thd|tta|voc|vqf|w64|wv|xa|xm";
    private final static String kSupportedSubtitleFileExtensions = "cdg|idx|srt|sub|utf|ass|ssa|aqt|jss|psb|rt|smi|txt|smil|stl|usf|dks|pjs|mpl2|mks|vtt|ttml|dfxp";

    public final static HashSet<String> SupportedVideo = new HashSet<>();
    public final static HashSet<String> SupportedVideo2 = new HashSet<>();
    public final static HashSet<String> SupportedSubtitle = new HashSet<>();
    public final static HashSet<String> SupportedAudio = new HashSet<>();
    public final static HashSet<String> SupportedAudio2 = new HashSet<>();

    static {
        // split takes a regex, so the pipe must be escaped; any failure is rethrown and aborts
        // class initialization.
        try {
            SupportedVideo.addAll(Arrays.asList(kSupportedFileExtensions.split("\\|")));
            SupportedSubtitle.addAll(Arrays.asList(kSupportedSubtitleFileExtensions.split("\\|")));
            SupportedAudio.addAll(Arrays.asList(kSupportedAudioFileExtensions.split("\\|")));
            SupportedVideo2.addAll(Arrays.asList(kSupportedFileExtensions2.split("\\|")));
            SupportedAudio2.addAll(Arrays.asList(kSupportedAudioFileExtensions2.split("\\|")));
        } catch (Exception e) {
            throw new RuntimeException("Initialization failed", e);
        }
    }

    /**
     * Shared by all callers and set only by getMeta when it is given a non-zero type. The value 2
     * switches video and audio matching to the reduced sets, and it stays in force for later calls
     * that pass 0.
     */
    public static int mediaDiscoveryType = 0;

    /**
     * Returns the lowercased text after the last dot, e.g. "Movie.MKV" gives "mkv"; a path with no
     * dot gives "".
     */
    public static String getFileExt(String filePath) {
        if (filePath.lastIndexOf(".") == -1) {
            return "";
        } else {
            return filePath.toLowerCase().substring(filePath.lastIndexOf(".") + 1);
        }
    }

    // 1 = video, 2 = audio, 5 = subtitle, -1 = unsupported
    public static int getType(String filePath) {
        // Sets are checked in order, so an extension found in two sets takes the first, e.g. "mp2"
        // is in both the video and audio lists and returns 1. Unlike getMeta, this ignores
        // mediaDiscoveryType.
        String fileExt = getFileExt(filePath);
        if (SupportedVideo.contains(fileExt)) {
            return 1;
        }
        if (SupportedAudio.contains(fileExt)) {
            return 2;
        }
        if (SupportedSubtitle.contains(fileExt)) {
            return 5;
        }
        return -1;
    }

    //判断是否是隐藏文件
    public static boolean isHidden(String filePath) {
        // Only the last path segment counts: "/x/.cache/a.mp4" is not hidden, while "/x/.a.mp4"
        // is; "/" splits to an empty array and gives false.
        String[] arr = filePath.split("/");
        if (arr.length > 0) {
            return arr[arr.length - 1].startsWith(".");
        }
        return false;
    }

    /**
     * Removes startPath and everything below it, e.g. "/mnt/usb" drops "/mnt/usb" and
     * "/mnt/usb/a.mp4" but keeps "/mnt/usb2". It locks the map itself, so other code must lock the
     * same object to see a consistent map.
     */
    public static <E> void removeStartsWithPath(Map<String, E> hashMap, String startPath) {
        // Both forms are built, so "/mnt/usb" and "/mnt/usb/" behave the same: prefix "/mnt/usb/"
        // and the entry "/mnt/usb".
        String[] startPathArr = new String[]{"", ""};
        if (startPath.endsWith("/")) {
            startPathArr[0] = startPath;
            startPathArr[1] = startPath.substring(0, startPath.length() - 1);
        } else {
            startPathArr[0] = startPath + "/";
            startPathArr[1] = startPath;
        }

        synchronized (hashMap) {
            if (!hashMap.keySet().isEmpty()) {
                // Keys are copied first so the removals below do not disturb iteration over the
                // live key set.
                Object[] array = hashMap.keySet().toArray();
                for (Object item : array) {
                    String key = (String) item;
                    // The unslashed form matches only the entry for startPath itself.
                    if (key.startsWith(startPathArr[0]) || key.equals(startPathArr[1])) {
                        hashMap.remove(key);
                    }
                }
            }
        }
    }

    /**
     * Moves every entry at or under src to the same place under dest, rewriting both the key and
     * the stored object's path. Values must be FolderObserver instances, or the cast throws
     * ClassCastException.
     */
    public static <E> void renameStartsWithPath(Map<String, E> hashMap, String src, String dest) {
        String[] srcPathArr = new String[]{"", ""};
        String[] destPathArr = new String[]{"", ""};
        if (src.endsWith("/")) {
            srcPathArr[0] = src;
            srcPathArr[1] = src.substring(0, src.length() - 1);
        } else {
            srcPathArr[0] = src + "/";
            srcPathArr[1] = src;
        }

        if (dest.endsWith("/")) {
            destPathArr[0] = dest;
            destPathArr[1] = dest.substring(0, dest.length() - 1);
        } else {
            destPathArr[0] = dest + "/";
            destPathArr[1] = dest;
        }

        Object[] array = hashMap.keySet().toArray();
        for (Object item : array) {
            String key = (String) item;

            // With src "/mnt/a" and dest "/mnt/b", key "/mnt/a/x.mp4" becomes "/mnt/b/x.mp4" and
            // key "/mnt/a" becomes "/mnt/b", while "/mnt/ab" is untouched.
            if (key.startsWith(srcPathArr[0])) {
                E meta = hashMap.remove(key);
                // An entry holding a null value is removed and not put back.
                if (meta != null) {
                    ((FolderObserver) meta).setMPath(key.replace(srcPathArr[0], destPathArr[0]));
                    hashMap.put(key.replace(srcPathArr[0], destPathArr[0]), meta);
                }
            } else if (key.equals(srcPathArr[1])) {
                E meta = hashMap.remove(key);
                if (meta != null) {
                    ((FolderObserver) meta).setMPath(destPathArr[1]);
                    hashMap.put(key.replace(srcPathArr[1], destPathArr[1]), meta);
                }
            }
        }
    }

    //判断是否是支持的文件
    public static boolean isSupportedFile(String filePath) {
        String fileExt = getFileExt(filePath);

        return (SupportedVideo.contains(fileExt) || SupportedAudio.contains(fileExt) || SupportedSubtitle.contains(fileExt));
    }

    //获取设备所在的挂载点
    public static String getDeviceRootPath(String filePath, HashMap<String, MountPoint> mountPoints) {
        // Returns the path of the first mount point, in key-set order, whose path is a string
        // prefix of filePath, or null if none matches.
        synchronized (mountPoints) {
            Object[] array = mountPoints.keySet().toArray();
            for (Object item : array) {
                String key = (String) item;
                if (filePath.startsWith(mountPoints.get(key).getPath())) {
                    // The first matching mount decides: if it is not present, null is returned
                    // without trying the others.
                    if (!mountPoints.get(key).isPresent()) {
                        return null;
                    }

                    return mountPoints.get(key).getPath();
                }
            }
        }
        return null;
    }

    /**
     * Returns null for a missing path, a non-regular file or an unsupported extension; otherwise
     * it returns a FileMeta whose mrl equals the absolute path and whose parentFolderId stays -1.
     */
    public static FileMeta getMeta(File entry, boolean isRemovable, boolean isExternal, boolean isNetwork, boolean isPartial, int mediaDiscoveryTypeIn) {
        if (!entry.exists() || !entry.isFile()) {
            return null;
        }
        if (mediaDiscoveryTypeIn != 0) {
            mediaDiscoveryType = mediaDiscoveryTypeIn;
        }
        FileMeta meta = new FileMeta();
        String filePath = entry.getAbsolutePath();
        String ext;
        // The extension keeps its case here and is lowercased at each lookup below.
        if (filePath.lastIndexOf(".") == -1) {
            ext = "";
        } else {
            ext = filePath.substring(filePath.lastIndexOf(".") + 1);
        }

        // Hidden is judged from the file name alone, matching isHidden.
        boolean isHidden = entry.getName().startsWith(".");
        // discovery type 2 restricts matching to the reduced extension sets
        int fileType;
        // The order here is video, then subtitle, then audio. With type 2 set, "mp4" is in neither
        // SupportedVideo2 nor the subtitle set nor SupportedAudio2, so the file is skipped, while
        // "vob" still gives 1.
        if ((mediaDiscoveryType != 2 ? SupportedVideo : SupportedVideo2).contains(ext.toLowerCase())) {
            fileType = 1;
        } else if (SupportedSubtitle.contains(ext.toLowerCase())) {
            fileType = 5;
        } else if ((mediaDiscoveryType != 2 ? SupportedAudio : SupportedAudio2).contains(ext.toLowerCase())) {
            fileType = 2;
        } else {
            return null;
        }

        meta.setPath(entry.getAbsolutePath());
        meta.setMrl(meta.getPath());
        meta.setSize(entry.length());
        meta.setType(fileType);
        meta.setLastModificationDate(entry.lastModified());
        // The caller's device flags are copied through unchanged and are not checked against the
        // file.
        meta.setRemovable(isRemovable);
        meta.setExternal(isExternal);
        meta.setNetwork(isNetwork);
        meta.setPartial(isPartial);
        meta.setHidden(isHidden);

        return meta;
    }
}
