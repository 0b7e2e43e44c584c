/*
 * Stand-in for LibVLC (org.videolan.libvlc). Native video decoding cannot run on this host, so
 * this plain replacement only keeps the state the app reads and decodes nothing.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    /**
     * The options are ignored, whereas LibVLC hands them to its native instance.
     */
    public LibVLC(Context context, ArrayList<String> options) {
    }

    public void release() {
    }
}
