/*
 * Stand-in for LibVLC's Media: the address of what is to be played. Nothing is parsed.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /** The app's hold on the media ends; the player keeps its own. Nothing native is held here. */
    public void release() {
    }
}
