/*
 * Fetches the live channel list, keeps it as a JSON string in prefs, and rebuilds ChannelStore
 * from that kept copy. update blocks its thread until the server answers or 60 seconds pass, and
 * leaves a successful reply in fetchedChannels. cache, or prepareData, writes that reply to prefs.
 * refresh, or loadConfig, parses the kept copy into channels and group names. The intended order
 * is update, then cache, then refresh; refresh alone rebuilds the store from whatever list was
 * kept earlier.
 */
package com.britetro.cobratv.network;

import android.util.Log;

import com.android.volley.VolleyError;
import com.britetro.cobratv.models.Channel;
import com.britetro.cobratv.utils.AppPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the live channel list: fetched from the server, kept in prefs, and loaded into
 * AppPreferences.ChannelStore. Each step runs inside an AsyncTask's doInBackground and may block.
 */
public class ChannelSync {
    private static final String TAG = ChannelSync.class.getSimpleName();
    private static final String KEPT_CHANNELS = "channels";
    /**
     * Volatile because the reply callback writes it on the main thread while the waiting
     * background thread reads it. It stays null until a fetch succeeds.
     */
    private static volatile String fetchedChannels;

    /** Fetches the list on the first run only; later runs start from the kept copy. */
    public static void initialize() {
        // An empty kept list, as on the first run, starts a fetch. initialize itself never caches,
        // so the list stays empty until cache runs after a successful fetch.
        if (AppPreferences.prefs.getString(KEPT_CHANNELS, "").isEmpty()) {
            update();
        }
    }

    public static void prepareData() {
        // Skips the write when no fetch has succeeded, so the previously kept list stays.
        if (fetchedChannels != null) {
            cache();
        }
    }

    public static void loadConfig() {
        refresh();
    }

    /** Fetches the channel list from the server and waits for the reply. */
    public static void update() {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "channels");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Must run off the main thread: replies are delivered there, so waiting on the main thread
        // would hold the reply back until the timeout.
        final CountDownLatch replied = new CountDownLatch(1);
        ApiClient.getInstance().request(params, new ApiClient.ArrayCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                fetchedChannels = jsonArray.toString();
                replied.countDown();
            }

            @Override
            public void onError(VolleyError error) {
                // Appending "" logs a null message as the text "null".
                Log.i(TAG + " update: ", error.getMessage() + "");
                replied.countDown();
            }
        });
        try {
            // The result of await is ignored, so on a timeout fetchedChannels simply keeps its
            // earlier value.
            replied.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Keeps the last fetched list in prefs. */
    public static void cache() {
        if (fetchedChannels != null) {
            AppPreferences.editor.putString(KEPT_CHANNELS, fetchedChannels);
            // commit writes synchronously before returning, on the calling background thread.
            AppPreferences.editor.commit();
        }
    }

    /** Rebuilds the channel store from the kept list. */
    public static void refresh() {
        List<Channel> channels = new ArrayList<>();
        Map<String, String> groupNames = new LinkedHashMap<>();
        try {
            // A missing kept list parses as an empty array, which gives a store holding only the
            // FAVOURITE group.
            JSONArray kept = new JSONArray(AppPreferences.prefs.getString(KEPT_CHANNELS, "[]"));
            for (int i = 0; i < kept.length(); i++) {
                JSONObject item = kept.getJSONObject(i);
                Channel channel = new Channel();
                channel.setId(item.optString("id"));
                channel.setName(item.optString("name"));
                channel.setUrl(item.optString("url"));
                channel.setLogo(item.optString("logo"));
                channel.setCatId(item.optString("cat_id"));
                channels.add(channel);
                // The LinkedHashMap keeps groups in the order their first channel appears. A later
                // channel of the same group overwrites the name with its own cat_name but keeps
                // the group's position.
                groupNames.put(channel.getCatId(), item.optString("cat_name"));
            }
        } catch (JSONException e) {
            // A malformed entry stops the loop, and the channels read before it are still
            // installed.
            Log.e(TAG, "refresh", e);
        }
        AppPreferences.ChannelStore.setChannels(channels, groupNames);
    }
}
