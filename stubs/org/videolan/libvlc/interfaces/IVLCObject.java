// Stand-in for the LibVLC media engine (it decodes nothing): an engine object counted by references.
package org.videolan.libvlc.interfaces;

public interface IVLCObject<T extends AbstractVLCEvent> {
    boolean isReleased();

    void release();
}
