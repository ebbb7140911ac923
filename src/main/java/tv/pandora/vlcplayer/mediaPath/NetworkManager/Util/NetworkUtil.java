/*
 * String helpers for network code: a hash forwarded unchanged to MetaExtractUtil.md5, and a test
 * that a string is non-null and non-empty.
 */
package tv.pandora.vlcplayer.mediaPath.NetworkManager.Util;

import tv.pandora.vlcplayer.mediaPath.MetaExtractor.MetaExtractUtil;

public class NetworkUtil {
    /** Lowercase hex MD5, the same as MetaExtractUtil.md5. */
    public static String MD5_Hash(String s) {
        return MetaExtractUtil.md5(s);
    }

    public static boolean isNotNullAndEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
