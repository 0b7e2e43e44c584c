/*
 * Shared setup and polling helpers for the Robolectric tests. startServer launches the Python IPTV
 * server once per JVM, serving a copied catalog. startSession builds on that by clearing the
 * static lists in AppPreferences and granting LoginActivity's permission. The request helpers read
 * back what the server recorded through its /requests path. idleUntil and idleFor advance the main
 * looper's clock, which is how tests let posted work and network replies reach the screens.
 */
package com.britetro.cobratv;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.britetro.cobratv.utils.AppPreferences;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Starts the IPTV server stand-in (stubs/iptv_server.py) once for the test JVM, on the port the
 * app's server_url names, with a copy of the catalog that tests may change.
 */
final class TestSupport {
    /**
     * The port the server listens on; the test URLs for images and streams use this same 8765.
     */
    static final int PORT = 8765;
    /**
     * Tests change this copy through writeCatalog, so stubs/catalog.json stays as it is.
     */
    static final Path CATALOG = Paths.get("target", "test-catalog.json");
    /**
     * The running server process, or null before the first startServer call; every test in the JVM
     * shares it.
     */
    private static Process server;

    /**
     * Being synchronized, together with the null check, means the process starts at most once.
     */
    static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }
        // REPLACE_EXISTING overwrites a copy left by an earlier run; within one JVM the copy is
        // made only once, so a test that changes it must put it back.
        Files.copy(Paths.get("stubs", "catalog.json"), CATALOG, StandardCopyOption.REPLACE_EXISTING);
        server = new ProcessBuilder("python3", "stubs/iptv_server.py", "--port", String.valueOf(PORT),
                "--catalog", CATALOG.toString()).redirectErrorStream(true)
                .redirectOutput(new File("target/iptv_server.log")).start();
        // The hook destroys the process when the JVM exits, since no test stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Tries to connect up to 100 times, 100 ms apart, about ten seconds in all, and returns as
        // soon as a socket opens.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the server stand-in did not start");
    }

    /** Runs the main looper, advancing its clock, until the condition holds (10 s at most). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Each round advances the looper 50 ms and sleeps 20 ms of real time, so background
            // threads such as HTTP calls can post their results; 500 rounds give 25 s of looper
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    static void idleFor(long millis) {
        // Advances the looper clock by the given time and runs what falls due, with no real sleep;
        // 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The request bodies the server stand-in received, oldest first. */
    static JSONArray receivedRequests() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/requests").openConnection();
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next() return the whole body as one token.
            return new JSONArray(scanner.useDelimiter("\\A").next());
        }
    }

    /** The last request the server received with this mode. */
    static JSONObject lastRequest(String mode) throws Exception {
        JSONArray requests = receivedRequests();
        // Walks from the end so the newest match wins; returns null when no request has that mode.
        for (int i = requests.length() - 1; i >= 0; i--) {
            if (mode.equals(requests.getJSONObject(i).optString("mode"))) {
                return requests.getJSONObject(i);
            }
        }
        return null;
    }

    static int countRequests(String mode) throws Exception {
        JSONArray requests = receivedRequests();
        int count = 0;
        for (int i = 0; i < requests.length(); i++) {
            // A request without a mode gives an empty string from optString, so it never matches a
            // non-empty mode.
            count += mode.equals(requests.getJSONObject(i).optString("mode")) ? 1 : 0;
        }
        return count;
    }

    static void writeCatalog(String json) throws Exception {
        Files.write(CATALOG, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens LoginActivity and answers its permission request with a grant, so initSession runs
     * as on a device. The lists the app keeps in statics start empty, as in a new process.
     */
    static LoginActivity startSession() throws Exception {
        startServer();
        AppPreferences.allVods.clear();
        AppPreferences.allSeries.clear();
        AppPreferences.movieCategories.clear();
        AppPreferences.theatreCategories.clear();
        AppPreferences.wrestlingCategories.clear();
        AppPreferences.movieSeriesCategories.clear();
        AppPreferences.seriesCategories.clear();
        AppPreferences.years.clear();
        AppPreferences.genres.clear();
        // Channels are reset to an empty list and map as well, so favourites from earlier tests do
        // not carry over.
        AppPreferences.ChannelStore.setChannels(new java.util.ArrayList<>(), new java.util.HashMap<>());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Robolectric records the permission request as a started intent; taking it here means
        // later getNextStartedActivity calls see only the activity's own starts.
        shadowOf(login).getNextStartedActivity(); // the permission request
        login.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.INTERNET},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return login;
    }

    /** A private field of an activity, for state the screen does not show. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses, and throws
        // when the name is absent.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked, so a wrong T fails only where the caller uses the value.
        return (T) field.get(owner);
    }

    /** The live threads of a screen's own classes, such as its clock. */
    static java.util.Set<Thread> threadsOf(Class<?> screen) {
        java.util.Set<Thread> found = new java.util.HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches threads whose class is nested in the screen class, named with the screen
            // name and a dollar sign, which covers inner and anonymous Thread subclasses.
            if (thread.isAlive() && thread.getClass().getName().startsWith(screen.getName() + "$")) {
                found.add(thread);
            }
        }
        return found;
    }

    private TestSupport() {
    }
}
