// Stand-in for the LibVLC media engine (it decodes nothing): the external-display helper, here only a
// type for MediaPlayer.attachViews.
package org.videolan.libvlc.util;

public class DisplayManager {
}
