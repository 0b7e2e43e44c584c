/*
 * Global static state for the session: the shared preferences and their editor, the account values
 * sent with every request, the VOD lists and filter values, and ChannelStore for live channels and
 * favourites. Only the empty lists are initialized here, so prefs and editor must be set before
 * any ChannelStore or ChannelSync call that reads or writes prefs. Every field is public and
 * mutable, so any screen may replace a list.
 */
package com.britetro.cobratv.utils;

import android.content.SharedPreferences;

import com.britetro.cobratv.models.Category;
import com.britetro.cobratv.models.Channel;
import com.britetro.cobratv.models.Genre;
import com.britetro.cobratv.models.Movie;
import com.britetro.cobratv.models.Year;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session's shared state: the prefs LoginActivity opens, the account, the VOD lists the home
 * screen loads, and the live channel store.
 */
public class AppPreferences {
    /**
     * Null until assigned; ChannelStore and ChannelSync read it without checking.
     */
    public static SharedPreferences prefs;
    /**
     * Shared by every writer, and each writer commits right after its put.
     */
    public static SharedPreferences.Editor editor;
    /**
     * ApiClient sends this as code, and macAddress as mac, with every request; both are empty
     * until set.
     */
    public static String activeCode = "";
    public static String macAddress = "";
    public static String appName;
    public static String appKey;
    public static DeviceHelper deviceHelper;
    /** 1 movies, 2 theatre, 3 wrestling, 4 movie series, 5 series. */
    public static int contentType;
    public static int selectedSeriesId;
    public static List<Movie> allVods = new ArrayList<>();
    public static List<Movie> allSeries = new ArrayList<>();
    public static List<Category> movieCategories = new ArrayList<>();
    public static List<Category> theatreCategories = new ArrayList<>();
    public static List<Category> wrestlingCategories = new ArrayList<>();
    public static List<Category> movieSeriesCategories = new ArrayList<>();
    public static List<Category> seriesCategories = new ArrayList<>();
    public static List<Year> years = new ArrayList<>();
    public static List<Genre> genres = new ArrayList<>();

    /**
     * Live channels grouped by category, with FAVOURITE (id "0") first. Favourite channels,
     * hidden groups and each VOD section's favourites are kept in prefs.
     */
    public static class ChannelStore {
        private static final String FAVOURITE_CHANNELS = "favourite_channels";
        private static final String HIDDEN_GROUPS = "hidden_groups";
        /**
         * A prefix to which the section number is appended, e.g. favourite_movies_2 for content
         * type 2.
         */
        private static final String FAVOURITE_MOVIES = "favourite_movies_";
        /**
         * Replaced whole by setChannels, and readers take the class lock before reading.
         */
        private static List<Category> categories = new ArrayList<>();
        private static List<Channel> channels = new ArrayList<>();

        /**
         * Stores the caller's channel list by reference and builds the groups with FAVOURITE, id
         * "0", first, then one group per map entry in the map's iteration order. For example, a
         * map of "5" to News and "7" to Sports gives FAVOURITE, News, Sports.
         */
        public static synchronized void setChannels(List<Channel> allChannels, Map<String, String> groupNames) {
            List<Category> groups = new ArrayList<>();
            groups.add(group("0", "FAVOURITE"));
            for (Map.Entry<String, String> entry : groupNames.entrySet()) {
                groups.add(group(entry.getKey(), entry.getValue()));
            }
            channels = allChannels;
            categories = groups;
        }

        private static Category group(String id, String name) {
            Category category = new Category();
            category.setId(id);
            category.setName(name);
            return category;
        }

        /**
         * Returns a copy, so callers may reorder or filter it without touching the store.
         */
        public static synchronized List<Category> getCategories() {
            return new ArrayList<>(categories);
        }

        public static synchronized List<Channel> getChannelsByCategory(String id) {
            List<Channel> found = new ArrayList<>();
            for (Channel channel : channels) {
                // The FAVOURITE group yields only channels whose catId is "0"; favourite channels
                // come from getFavourites.
                if (channel.getCatId().equals(id)) {
                    found.add(channel);
                }
            }
            return found;
        }

        public static synchronized List<Channel> searchChannels(String text) {
            List<Channel> found = new ArrayList<>();
            for (Channel channel : channels) {
                // Case-insensitive substring match: "news" finds "World News", and an empty text
                // matches every channel.
                if (channel.getName().toLowerCase().contains(text.toLowerCase())) {
                    found.add(channel);
                }
            }
            return found;
        }

        /**
         * Keeps the store's channel order, not the order favourites were added, and skips kept ids
         * with no channel in the current list.
         */
        public static synchronized List<Channel> getFavourites() {
            Set<String> ids = keptIds(FAVOURITE_CHANNELS);
            List<Channel> found = new ArrayList<>();
            for (Channel channel : channels) {
                if (ids.contains(channel.getId())) {
                    found.add(channel);
                }
            }
            return found;
        }

        /**
         * Not synchronized, because it reads only prefs.
         */
        public static boolean isFavourite(Channel channel) {
            return keptIds(FAVOURITE_CHANNELS).contains(channel.getId());
        }

        public static void addFavourite(Channel channel) {
            keepId(FAVOURITE_CHANNELS, channel.getId(), true);
        }

        public static void removeFavourite(Channel channel) {
            keepId(FAVOURITE_CHANNELS, channel.getId(), false);
        }

        public static boolean isHiddenCategory(Category category) {
            return keptIds(HIDDEN_GROUPS).contains(category.getId());
        }

        public static void hideCategory(Category category) {
            keepId(HIDDEN_GROUPS, category.getId(), true);
        }

        public static void unhideCategory(Category category) {
            keepId(HIDDEN_GROUPS, category.getId(), false);
        }

        /**
         * Copies the stored set, because the set getStringSet returns must not be modified;
         * callers change the copy.
         */
        private static Set<String> keptIds(String key) {
            return new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
        }

        /**
         * Reads, changes and writes back a new set, so adding an id twice or removing a missing id
         * leaves the kept set unchanged.
         */
        private static void keepId(String key, String id, boolean add) {
            Set<String> ids = keptIds(key);
            if (add) {
                ids.add(id);
            } else {
                ids.remove(id);
            }
            editor.putStringSet(key, ids);
            editor.commit();
        }

        /** The favourites of one VOD section (AppPreferences.contentType), in the order added. */
        public static List<Movie> getFavourites(int contentType) {
            List<Movie> movies = new ArrayList<>();
            try {
                // The key is the prefix plus the section number, and a missing key gives an empty
                // list.
                JSONArray kept = new JSONArray(prefs.getString(FAVOURITE_MOVIES + contentType, "[]"));
                for (int i = 0; i < kept.length(); i++) {
                    JSONObject item = kept.getJSONObject(i);
                    Movie movie = new Movie();
                    // getString throws on a missing id, which ends the loop, and the favourites
                    // read so far are returned.
                    movie.setId(item.getString("id"));
                    movie.setTitle(item.optString("title"));
                    movie.setIcon(item.optString("icon"));
                    movie.setCatId(item.optString("catid"));
                    movie.setYear(item.optString("year"));
                    movie.setGenre(item.optString("genre"));
                    movies.add(movie);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return movies;
        }

        /**
         * Parses the whole kept list on every call, and MovieAdapter2 calls it once per bound
         * cell.
         */
        public static boolean isFavourite(Movie movie, int contentType) {
            for (Movie favourite : getFavourites(contentType)) {
                if (favourite.getId().equals(movie.getId())) {
                    return true;
                }
            }
            return false;
        }

        public static void addFavourite(Movie movie, int contentType) {
            List<Movie> movies = getFavourites(contentType);
            // Nothing checks for duplicates, so adding the same movie twice stores it twice;
            // removeFavourite drops every copy.
            movies.add(movie);
            keepMovies(movies, contentType);
        }

        public static void removeFavourite(Movie movie, int contentType) {
            List<Movie> movies = getFavourites(contentType);
            // Walks backwards so that removing an entry does not shift the entries still to be
            // checked.
            for (int i = movies.size() - 1; i >= 0; i--) {
                if (movies.get(i).getId().equals(movie.getId())) {
                    movies.remove(i);
                }
            }
            keepMovies(movies, contentType);
        }

        /**
         * Rewrites the section's whole list under the keys getFavourites reads, with catid in
         * lower case. JSONObject.put leaves out a null field, and optString later reads it back as
         * an empty string.
         */
        private static void keepMovies(List<Movie> movies, int contentType) {
            JSONArray kept = new JSONArray();
            try {
                for (Movie movie : movies) {
                    kept.put(new JSONObject().put("id", movie.getId()).put("title", movie.getTitle())
                            .put("icon", movie.getIcon()).put("catid", movie.getCatId())
                            .put("year", movie.getYear()).put("genre", movie.getGenre()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.putString(FAVOURITE_MOVIES + contentType, kept.toString());
            editor.commit();
        }
    }
}
