/*
 * HashMap whose guarded puts store a string only when it is present or positive, so callers can
 * add optional metadata fields without checking each one.
 */
package tv.pandora.vlcplayer.mediaPath;

import java.util.HashMap;

/**
 * A HashMap that can skip values that carry nothing: null strings, or numbers not above zero.
 */
public class VerifiedMap<K, V> extends HashMap<K, V> {
    @SuppressWarnings("unchecked")
    public void putIfNotNull(K key, String value) {
        if (value != null) put(key, (V) value);
    }

    /** Puts the string only when it reads as a number greater than 0 (track, disc, id numbers). */
    @SuppressWarnings("unchecked")
    public void putIfExcessZero(K key, String value) {
        try {
            // "3" and "0.5" pass; "0", "-1", "abc" or null leave the map unchanged. The untrimmed
            // string is what gets stored.
            if (value != null && Double.parseDouble(value.trim()) > 0) put(key, (V) value);
        } catch (NumberFormatException ignored) {
        }
    }
}
