/*
 * Re-decodes a tag's raw bytes with the charset juniversalchardet detects. Any exception,
 * including an unknown charset name, returns the earlier decoding unchanged.
 */
package tv.pandora.vlcplayer.mediaPath.MetaExtractor;

import org.mozilla.universalchardet.UniversalDetector;

import java.nio.charset.Charset;

class StringUtil {
    /**
     * Decodes a tag's raw frame again, from offset on, with the charset juniversalchardet detects,
     * for text whose declared charset was wrong. Falls back to decoded when nothing is detected
     * or the bytes are plain ASCII.
     */
    static String convertEncoding(byte[] raw, int offset, String decoded) {
        try {
            if (raw == null || raw.length <= offset) return decoded;
            UniversalDetector detector = new UniversalDetector(null);
            // Only the bytes from offset on reach the detector, so the bytes before it cannot sway
            // the guess.
            detector.handleData(raw, offset, raw.length - offset);
            detector.dataEnd();
            String charset = detector.getDetectedCharset();
            // A UTF-16 frame has its BOM, so its declared charset was right.
            if (charset == null || "US-ASCII".equals(charset) || charset.startsWith("UTF-16")) return decoded;
            int end = raw.length;
            while (end > offset && raw[end - 1] == 0) end--;
            return new String(raw, offset, end - offset, Charset.forName(charset));
        } catch (Exception e) {
            return decoded;
        }
    }
}
