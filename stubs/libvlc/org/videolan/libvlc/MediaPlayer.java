/*
 * Stand-in for LibVLC's MediaPlayer. It keeps the state the app reads (media, playing, time,
 * attached view) and sends the Playing, Paused and Stopped events; it decodes nothing. The play
 * time runs with the clock while playing. The length is the stream's X-Content-Duration header
 * (seconds), read in the background when the media is set, or 0 where none is given.
 */
package org.videolan.libvlc;

import android.os.SystemClock;
import android.view.SurfaceView;

import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {
    public static class Event {
        public static final int Buffering = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int EncounteredError = 5;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final VideoOutput vout = new VideoOutput();
    private EventListener listener;
    private Media media;
    private boolean playing = false;
    private long timeAtStart = 0;
    private long startedAt = 0;
    private volatile long length = 0;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
        timeAtStart = 0;
        startedAt = SystemClock.uptimeMillis();
        length = 0;
        final String address = media.getUri().toString();
        if (address.startsWith("http")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                        connection.setRequestMethod("HEAD");
                        String seconds = connection.getHeaderField("X-Content-Duration");
                        connection.disconnect();
                        if (seconds != null) {
                            length = (long) (Double.parseDouble(seconds) * 1000);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }).start();
        }
    }

    public Media getMedia() {
        return media;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void play() {
        if (!playing && media != null) {
            startedAt = SystemClock.uptimeMillis();
            playing = true;
            send(Event.Playing);
        }
    }

    public void pause() {
        if (playing) {
            timeAtStart = getTime();
            playing = false;
            send(Event.Paused);
        }
    }

    public void stop() {
        playing = false;
        timeAtStart = 0;
        send(Event.Stopped);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        long time = timeAtStart + (playing ? SystemClock.uptimeMillis() - startedAt : 0);
        return length > 0 ? Math.min(time, length) : time;
    }

    /**
     * Only resets the play clock, whereas LibVLC seeks the stream to that time.
     */
    public void setTime(long time) {
        timeAtStart = Math.max(0, length > 0 ? Math.min(time, length) : time);
        startedAt = SystemClock.uptimeMillis();
    }

    public long getLength() {
        return length;
    }

    /**
     * Ignored in this stub, whereas LibVLC changes the shown aspect ratio; setScale below likewise
     * drops the zoom.
     */
    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    public void release() {
        playing = false;
        listener = null;
    }

    private void send(int type) {
        if (listener != null) {
            listener.onEvent(new Event(type, 0));
        }
    }

    private static class VideoOutput implements IVLCVout {
        private SurfaceView view;
        private boolean attached = false;

        @Override
        public void setVideoView(SurfaceView videoView) {
            view = videoView;
        }

        @Override
        public void attachViews() {
            attached = view != null;
        }

        @Override
        public void detachViews() {
            attached = false;
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        /**
         * The callback is dropped, so onSurfacesCreated never fires, whereas LibVLC calls it once
         * the views' surfaces exist.
         */
        @Override
        public void addCallback(Callback callback) {
        }

        /**
         * Ignored here, whereas LibVLC uses the size to lay out the video.
         */
        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
