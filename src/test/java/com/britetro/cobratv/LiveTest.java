/*
 * Tests LiveActivity, reached the way a user reaches it: the live button on a home screen whose
 * channel store already holds four groups. They cover group and channel lists in the popup,
 * zapping by keys, search, favourites and hidden groups, channel updates, and recording to a file.
 * They also cover network loss, an empty store, and reloading the store from kept data. Private
 * fields of the activity are read by name through TestSupport.field. The screen's controller is
 * kept so lifecycle calls can be made on it later.
 */
package com.britetro.cobratv;

import static com.britetro.cobratv.TestSupport.field;
import static com.britetro.cobratv.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.britetro.cobratv.models.Category;
import com.britetro.cobratv.models.Channel;
import com.britetro.cobratv.utils.AppPreferences;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * Built before each test; its live button supplies the intent that openLive uses.
     */
    private MainActivity home;
    /**
     * Set by openLive and used for lifecycle calls, e.g. pause and resume in the network test.
     */
    private ActivityController<LiveActivity> screen;

    /**
     * Four categories means the FAVOURITE group plus the three channel groups from the catalog.
     */
    @Before
    public void runHomeStartChain() throws Exception {
        TestSupport.startSession();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> AppPreferences.ChannelStore.getCategories().size() == 4);
    }

    /**
     * The short idle lets the click start its activity. The longer one after setup lets the screen
     * settle, e.g. the popup appear and playback begin.
     */
    private LiveActivity openLive() throws Exception {
        home.findViewById(R.id.button_live).performClick();
        TestSupport.idleFor(100);
        Intent intent = shadowOf(home).getNextStartedActivity();
        screen = Robolectric.buildActivity(LiveActivity.class, intent).setup();
        TestSupport.idleFor(1600);
        return screen.get();
    }

    private static PopupWindow popup(LiveActivity live) throws Exception {
        return field(live, "mainPopup");
    }

    private static ListView list(LiveActivity live, int id) throws Exception {
        return popup(live).getContentView().findViewById(id);
    }

    /**
     * Joins the media URI's last path segment with its third one (index 2). For example, "ts:5"
     * means the last segment is ts and the third is 5.
     */
    private static String playing(LiveActivity live) throws Exception {
        MediaPlayer player = field(live, "mediaPlayer");
        return player.getMedia().getUri().getLastPathSegment() + ":" + player.getMedia().getUri().getPathSegments().get(2);
    }

    private static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.chnl_name)).getText().toString();
    }

    /**
     * Calls onKeyDown directly, which skips view focus and key dispatch.
     */
    private static void key(LiveActivity live, int code) {
        live.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void opensOnTheFirstGroupAndZapsThroughChannels() throws Exception {
        LiveActivity live = openLive();
        // The first group shown is News, not the empty FAVOURITE row, so the first News channel
        // plays at once.
        assertEquals("ts:1", playing(live));
        assertTrue(popup(live).isShowing());
        ListView groups = list(live, R.id.pac_content);
        ListView channels = list(live, R.id.chn_list);
        assertEquals(4, groups.getAdapter().getCount());
        assertEquals("Sports", row(groups, 2));
        assertEquals(3, channels.getAdapter().getCount());

        // Choosing Sports fills the channel list. Choosing a channel plays it, labels the screen
        // with its name and group, and hides the popup.
        groups.performItemClick(null, 2, 2);
        assertEquals("Sport Max", row(channels, 0));
        channels.performItemClick(null, 1, 1);
        assertEquals("ts:5", playing(live));
        assertEquals("Sport Extra", ((TextView) live.findViewById(R.id.channelName)).getText().toString());
        assertEquals("Sports", ((TextView) live.findViewById(R.id.channelGroup)).getText().toString());
        assertFalse(popup(live).isShowing());

        // UP and DOWN move through the playing channel's group. 0 returns to the channel played
        // before, here ts:4.
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("ts:4", playing(live));
        key(live, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("ts:5", playing(live));
        key(live, KeyEvent.KEYCODE_0);
        assertEquals("ts:4", playing(live));

        popup(live).getContentView().findViewById(R.id.btn_search).performClick();
        PopupWindow searchPopup = field(live, "searchPopup");
        ((SearchView) searchPopup.getContentView().findViewById(R.id.channelsSearch)).setQuery("NEWS", false);
        ListView results = searchPopup.getContentView().findViewById(R.id.channels_list);
        assertEquals(2, results.getAdapter().getCount());
        results.performItemClick(null, 1, 1);
        assertEquals("ts:2", playing(live));

        // The third News row is Business Live (ts:3). Clicking it twice, then browsing to Kids and
        // closing the popup, must not change what UP (to ts:2) and then 0 lead back to.
        groups.performItemClick(null, 1, 1);
        channels.performItemClick(null, 2, 2);
        channels.performItemClick(null, 2, 2);
        groups.performItemClick(null, 3, 3);
        popup(live).dismiss();
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        key(live, KeyEvent.KEYCODE_0);
        assertEquals("ts:3", playing(live));
    }

    @Test
    public void favouritesAndHiddenGroupsOutliveARestart() throws Exception {
        LiveActivity live = openLive();
        ListView groups = list(live, R.id.pac_content);
        ListView channels = list(live, R.id.chn_list);
        // A long click marks a channel as favourite, shown with a star prefix, and the FAVOURITE
        // row then lists it.
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 2, 2);
        assertEquals("★ Business Live", row(channels, 2));
        groups.performItemClick(null, 0, 0);
        assertEquals(1, channels.getAdapter().getCount());
        assertEquals("★ Business Live", row(channels, 0));

        // A long click on a group hides it, which is drawn at 40 % opacity while still listed.
        groups.getOnItemLongClickListener().onItemLongClick(groups, null, 2, 2);
        assertEquals(0.4f, groups.getAdapter().getView(2, null, groups).getAlpha(), 0.01f);
        AppPreferences.editor.putBoolean("showHiddenGroups", true).commit();

        LiveActivity restarted = openLive();
        ListView shownGroups = list(restarted, R.id.pac_content);
        // With showHiddenGroups committed as true, the restarted list has three groups, because
        // the hidden Sports group is left out. Kids moves up to row 2, and the favourite is still
        // there.
        idleUntil(() -> shownGroups.getAdapter().getCount() == 3);
        assertEquals("Kids", row(shownGroups, 2));
        shownGroups.performItemClick(null, 2, 2);
        assertEquals("Kids Fun", row(list(restarted, R.id.chn_list), 0));
        shownGroups.performItemClick(null, 0, 0);
        assertEquals("★ Business Live", row(list(restarted, R.id.chn_list), 0));
    }

    @Test
    public void updateShowsTheServersNewList() throws Exception {
        String catalog = new String(Files.readAllBytes(TestSupport.CATALOG), StandardCharsets.UTF_8);
        try {
            // The inserted channel comes first in the channels array and brings a fifth group,
            // which lands right after FAVOURITE.
            TestSupport.writeCatalog(catalog.replace("\"channels\": [",
                    "\"channels\": [\n    {\"id\": \"8\", \"name\": \"Film Four\", \"cat_id\": \"14\", \"cat_name\": \"Movies\"},"));
            LiveActivity live = openLive();
            popup(live).getContentView().findViewById(R.id.btn_update_channels).performClick();
            ListView groups = list(live, R.id.pac_content);
            idleUntil(() -> groups.getAdapter().getCount() == 5);
            assertEquals("Movies", row(groups, 1));
            groups.performItemClick(null, 1, 1);
            assertEquals("Film Four", row(list(live, R.id.chn_list), 0));
        } finally {
            // Restores the catalog even if an assertion failed, so later tests see the original
            // data.
            TestSupport.writeCatalog(catalog);
        }
    }

    @Test
    public void recordingCopiesTheStreamAndListsTheFile() throws Exception {
        LiveActivity live = openLive();
        View bar = popup(live).getContentView();
        bar.findViewById(R.id.btn_record).performClick();
        // Recordings land in IPTV_Rec under the public Movies folder. The wait needs exactly one
        // file, grown to 256 KiB, and the timer text present.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "IPTV_Rec");
        TextView timer = live.findViewById(R.id.recordingTimer);
        idleUntil(() -> folder.exists() && folder.listFiles().length == 1 && folder.listFiles()[0].length() == 256 * 1024
                && timer.length() > 0);
        // The timer names the channel and counts up from zero.
        assertTrue(timer.getText().toString(), timer.getText().toString().startsWith("REC: News One  00:00:0"));
        assertEquals(View.VISIBLE, live.findViewById(R.id.recordingTimerLayout).getVisibility());
        // A second press on the same button stops recording and hides the timer.
        bar.findViewById(R.id.btn_record).performClick();
        assertEquals(View.GONE, live.findViewById(R.id.recordingTimerLayout).getVisibility());

        bar.findViewById(R.id.btn_recorded_files).performClick();
        Dialog files = ShadowDialog.getLatestDialog();
        ListView names = files.findViewById(R.id.series_list);
        String name = folder.listFiles()[0].getName();
        assertTrue(name.startsWith("News One") && name.endsWith(".mp4"));
        names.performItemClick(null, 0, 0);
        Intent player = shadowOf(live).getNextStartedActivity();
        assertEquals("file://" + folder.getAbsolutePath() + "/" + name, player.getStringExtra("link"));
        names.getOnItemLongClickListener().onItemLongClick(names, null, 0, 0);
        assertEquals(0, names.getAdapter().getCount());
        assertEquals(0, folder.listFiles().length);
        bar.findViewById(R.id.btn_recorded_files).performClick();
        assertEquals("No recorded files", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostNetworkPausesAndItsReturnResumes() throws Exception {
        LiveActivity live = openLive();
        MediaPlayer player = field(live, "mediaPlayer");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // With no active network, the broadcast must pause the player. Restoring the saved info
        // and broadcasting again must resume it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        live.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idleFor(100);
        assertFalse(player.isPlaying());
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        live.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idleFor(100);
        assertTrue(player.isPlaying());

        // A pause followed by a resume must keep playback and leave the video views attached.
        screen.pause().resume();
        assertTrue(player.isPlaying());
        assertTrue(player.getVLCVout().areViewsAttached());
    }

    @Test
    public void withNoChannelsYetLiveOpensAndClosesWithItsClock() throws Exception {
        // Emptying the store before building the screen, and giving it no intent, checks that
        // keys, network changes and record all work with no channel.
        AppPreferences.ChannelStore.setChannels(new java.util.ArrayList<Channel>(), new java.util.HashMap<String, String>());
        java.util.Set<Thread> before = TestSupport.threadsOf(LiveActivity.class);
        ActivityController<LiveActivity> empty = Robolectric.buildActivity(LiveActivity.class).setup();
        java.util.Set<Thread> clock = TestSupport.threadsOf(LiveActivity.class);
        clock.removeAll(before);
        empty.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idleFor(100);
        key(empty.get(), KeyEvent.KEYCODE_DPAD_UP);
        key(empty.get(), KeyEvent.KEYCODE_0);
        popup(empty.get()).getContentView().findViewById(R.id.btn_record).performClick();
        // With no channel to record, the timer never appears.
        assertEquals(View.GONE, empty.get().findViewById(R.id.recordingTimerLayout).getVisibility());
        // Runs a full lifecycle with a restart in it. The screen must have started exactly one
        // clock thread, and it must end within three seconds of destroy.
        empty.pause().stop().restart().resume().pause().stop().destroy();
        assertEquals(1, clock.size());
        clock.iterator().next().join(3000);
        assertFalse(clock.iterator().next().isAlive());
    }

    /** A live channel: it sends a packet every 100 ms until it is closed. */
    private static ServerSocket liveStream() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getLocalPort.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            // Only one client is served. Each write is one 188-byte MPEG-TS packet after a plain
            // HTTP/1.0 header. Once the socket is closed, a failing write or accept ends the
            // thread through the empty catch.
            try (Socket client = server.accept(); OutputStream out = client.getOutputStream()) {
                out.write("HTTP/1.0 200 OK\r\nContent-Type: video/mp2t\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                while (!server.isClosed()) {
                    out.write(new byte[188]);
                    Thread.sleep(100);
                }
            } catch (Exception closed) {
            }
        }).start();
        return server;
    }

    @Test
    public void aFailedRecordingStopsItsTimerAndARunningOneLetsUpdateRun() throws Exception {
        LiveActivity live = openLive();
        View bar = popup(live).getContentView();
        View timer = live.findViewById(R.id.recordingTimerLayout);
        Channel channel = field(live, "currentChannel");
        // This path on the test server gives no stream, so the recording fails; the timer shows at
        // first and must then hide by itself.
        channel.setUrl("http://127.0.0.1:" + TestSupport.PORT + "/stream/gone");
        bar.findViewById(R.id.btn_record).performClick();
        assertEquals(View.VISIBLE, timer.getVisibility());
        idleUntil(() -> timer.getVisibility() == View.GONE);

        ServerSocket stream = liveStream();
        try {
            channel.setUrl("http://127.0.0.1:" + stream.getLocalPort() + "/ts");
            bar.findViewById(R.id.btn_record).performClick();
            // Emptying the store and pressing update while a recording runs must refill all four
            // groups and leave the timer showing.
            AppPreferences.ChannelStore.setChannels(new java.util.ArrayList<Channel>(), new java.util.HashMap<String, String>());
            bar.findViewById(R.id.btn_update_channels).performClick();
            idleUntil(() -> AppPreferences.ChannelStore.getCategories().size() == 4);
            assertEquals(View.VISIBLE, timer.getVisibility());
            // Stopping must let the background task finish. Closing the socket in finally also
            // ends the streaming thread.
            bar.findViewById(R.id.btn_record).performClick();
            AsyncTask<?, ?, ?> recording = field(live, "recordingTask");
            idleUntil(() -> recording.getStatus() == AsyncTask.Status.FINISHED);
        } finally {
            stream.close();
        }
    }

    @Test
    public void laterStartsFillTheStoreFromTheKeptCopy() throws Exception {
        // The home screen has already fetched the channels once. A new home screen over an empty
        // store must refill all seven channels without another channels request.
        int fetches = TestSupport.countRequests("channels");
        AppPreferences.ChannelStore.setChannels(new java.util.ArrayList<Channel>(), new java.util.HashMap<String, String>());
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> AppPreferences.ChannelStore.getCategories().size() == 4);
        assertEquals(fetches, TestSupport.countRequests("channels"));
        assertEquals(7, AppPreferences.ChannelStore.searchChannels("").size());
    }

    /** The store's rules: grouping with FAVOURITE first, search, favourites and hidden groups kept in prefs. */
    @Test
    public void channelStoreRules() throws Exception {
        // Index 0 is always the FAVOURITE group with id "0"; real groups follow, News first.
        Category news = AppPreferences.ChannelStore.getCategories().get(1);
        assertEquals("0", AppPreferences.ChannelStore.getCategories().get(0).getId());
        assertEquals("11", news.getId());
        // Search ignores case and matches two Sport channels; a name found nowhere gives an empty
        // list.
        assertEquals(2, AppPreferences.ChannelStore.searchChannels("sPoRt").size());
        assertTrue(AppPreferences.ChannelStore.searchChannels("weather").isEmpty());

        Channel worldNews = AppPreferences.ChannelStore.getChannelsByCategory("11").get(1);
        Channel kidsFun = AppPreferences.ChannelStore.getChannelsByCategory("13").get(0);
        AppPreferences.ChannelStore.addFavourite(kidsFun);
        AppPreferences.ChannelStore.addFavourite(worldNews);
        // World News is listed first although Kids Fun was added before it.
        assertEquals("World News", AppPreferences.ChannelStore.getFavourites().get(0).getName());
        AppPreferences.ChannelStore.removeFavourite(kidsFun);
        assertEquals(1, AppPreferences.ChannelStore.getFavourites().size());
        // Unhiding restores the group. Both lists are kept under user_info, so after these calls
        // only World News's id remains in favourite_channels and hidden_groups is empty.
        AppPreferences.ChannelStore.hideCategory(news);
        AppPreferences.ChannelStore.unhideCategory(news);
        assertFalse(AppPreferences.ChannelStore.isHiddenCategory(news));

        android.content.SharedPreferences kept = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0);
        assertEquals("[2]", kept.getStringSet("favourite_channels", null).toString());
        assertTrue(kept.getStringSet("hidden_groups", null).isEmpty());
    }
}
