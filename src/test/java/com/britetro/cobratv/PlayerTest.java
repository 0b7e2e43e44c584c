/*
 * Plays a movie in VodActivity and checks that the popup controls drive the libvlc MediaPlayer
 * held in the activity's private fields, which are read through TestSupport.field. The test waits
 * for the stream length to reach the seek bar, then pauses, steps forward and back, seeks and
 * resumes. Finally it lets the controls time out, wakes them with a key press, and pauses and
 * resumes the activity to check that playback and the video views carry on.
 */
package com.britetro.cobratv;

import static com.britetro.cobratv.TestSupport.field;
import static com.britetro.cobratv.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void controlsDriveThePlayerAndHideAfterEightSeconds() throws Exception {
        TestSupport.startSession();
        // The extras give the title, image and stream on the local server's port; the hd value
        // appears as given in the resolution label.
        Intent intent = new Intent().putExtra("name", "Harbour Run").putExtra("image", "http://127.0.0.1:8765/img/movie/1.png")
                .putExtra("link", "http://127.0.0.1:8765/stream/movie/1/1080p").putExtra("hd", "P1080");
        ActivityController<VodActivity> screen = Robolectric.buildActivity(VodActivity.class, intent).setup();
        VodActivity vod = screen.get();
        MediaPlayer player = field(vod, "mediaPlayer");
        PopupWindow controls = field(vod, "controlsPopup");
        View bar = controls.getContentView();
        SeekBar seekBar = bar.findViewById(R.id.seekBar);
        TextView current = bar.findViewById(R.id.timer_start);
        // The seek bar's max is the length in milliseconds: 6120000 ms is 6120 s, or 102 minutes,
        // which the total timer shows as 01.42.00.
        idleUntil(() -> controls.isShowing() && seekBar.getMax() == 6120000);
        assertEquals("Harbour Run", ((TextView) bar.findViewById(R.id.md_movie_name)).getText().toString());
        assertEquals("P1080", ((TextView) bar.findViewById(R.id.resolution)).getText().toString());
        assertEquals("01.42.00", ((TextView) bar.findViewById(R.id.timer_total)).getText().toString());
        assertTrue(player.isPlaying());
        assertEquals("http://127.0.0.1:8765/stream/movie/1/1080p", player.getMedia().getUri().toString());

        bar.findViewById(R.id.pause_button).performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.GONE, bar.findViewById(R.id.pause_button).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.play_button).getVisibility());
        long paused = player.getTime();
        bar.findViewById(R.id.forward_button).performClick();
        // Forward and rewind each move 20000 ms; both are checked while paused, so the playback
        // clock does not move between the reads.
        assertEquals(paused + 20000, player.getTime());
        bar.findViewById(R.id.rewind_button).performClick();
        assertEquals(paused, player.getTime());

        // Calls the listener as a user drag would, seeking to 65000 ms, which the current timer
        // shows as 00.01.05 once the looper runs.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        bar.findViewById(R.id.play_button).performClick();
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.pause_button).getVisibility());
        // Runs only tasks that are already due, so the timer label updates without moving the
        // clock.
        TestSupport.idleFor(0);
        assertEquals("00.01.05", current.getText().toString());

        // Nine seconds passes the eight-second hide delay, so the controls are gone; a DPAD_CENTER
        // press brings them back.
        TestSupport.idleFor(9000);
        assertFalse(controls.isShowing());
        vod.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(controls.isShowing());

        // A pause followed by a resume must leave playback running and the video views attached
        // again.
        screen.pause().resume();
        assertTrue(player.isPlaying());
        assertTrue(player.getVLCVout().areViewsAttached());
    }
}
