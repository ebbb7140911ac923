// Stand-in for the LibVLC media engine (it decodes nothing): the layout the player shows video in. It
// holds a FrameLayout whose first child is the video SurfaceView.
package org.videolan.libvlc.util;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
        FrameLayout surfaces = new FrameLayout(context);
        // Only a video surface is added, unlike LibVLC's layout, which also provides a subtitles
        // surface.
        surfaces.addView(new SurfaceView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(surfaces, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
