/*
 * Drives MovieDetails and SeriesDetailsActivity against the test server's session. Each test opens
 * a screen with a movie_id extra and waits for its content, then checks the loaded fields. It also
 * plays or downloads through the quality dialog, posts reviews through the rating dialog, and
 * checks the failed-load path. The helpers read results from Robolectric shadows: the latest
 * dialog, the next started activity, the toast and the download manager. Each test therefore looks
 * at what its own clicks produced.
 */
package com.britetro.cobratv;

import static com.britetro.cobratv.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    @Before
    public void startSession() throws Exception {
        TestSupport.startSession();
    }

    /**
     * Series screens also take their id as movie_id. main_content turns visible only after a
     * successful load; on failure it stays GONE, so this wait also proves the details arrived.
     */
    private static <T extends Activity> T open(Class<T> screen, String id) throws Exception {
        T activity = Robolectric.buildActivity(screen, new Intent().putExtra("movie_id", id)).setup().get();
        idleUntil(() -> activity.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Before the comments reply arrives the list has no adapter; counting that as 0 keeps
     * idleUntil waiting instead of throwing.
     */
    private static int commentCount(Activity activity) {
        RecyclerView comments = activity.findViewById(R.id.rvComments);
        return comments.getAdapter() == null ? 0 : comments.getAdapter().getItemCount();
    }

    /**
     * getNextStartedActivity consumes the intent, so successive calls check successive launches in
     * order. The link is matched by its ending because its start holds the server's address, and
     * the failure message shows the whole link.
     */
    private static void assertPlayerOpened(Activity from, String name, String linkEnd, String quality) {
        Intent player = shadowOf(from).getNextStartedActivity();
        assertEquals(VodActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(name, player.getStringExtra("name"));
        assertTrue(player.getStringExtra("link"), player.getStringExtra("link").endsWith(linkEnd));
        assertEquals(quality, player.getStringExtra("hd"));
    }

    /**
     * The shadow of the system DownloadManager records each enqueued request, so a test can count
     * them and read their titles.
     */
    private static ShadowDownloadManager downloads() {
        return org.robolectric.shadow.api.Shadow.extract((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * The dialog that rate_btn just opened is the latest one. Every review here is sent with 4
     * stars, and only the name and comment vary.
     */
    private static void review(Activity screen, String name, String comment) throws Exception {
        screen.findViewById(R.id.rate_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_editText)).setText(name);
        ((EditText) dialog.findViewById(R.id.comment_editText)).setText(comment);
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        dialog.findViewById(R.id.send_btn).performClick();
    }

    @Test
    public void movieDetailsShowAndPlayTheChosenQuality() throws Exception {
        // Movie 1 offers all four qualities, so Play shows the dialog with every button visible.
        MovieDetails details = open(MovieDetails.class, "1");
        assertEquals("Harbour Run", text(details, R.id.movieTitle));
        assertEquals("PG-13", text(details, R.id.mpaa));
        assertEquals("A courier races the tide.", text(details, R.id.movieDetails));
        assertEquals("01:42:00", text(details, R.id.duration));
        assertEquals(4.2f, ((RatingBar) details.findViewById(R.id.movie_rating)).getRating(), 0.05f);
        // rating_value follows the reviews rather than the film's own rating: after a single
        // 4-star review on movie 5 it reads 4.
        assertEquals(3.8f, ((RatingBar) details.findViewById(R.id.rating_value)).getRating(), 0.05f);
        idleUntil(() -> commentCount(details) == 2);

        details.findViewById(R.id.btnPlay).performClick();
        Dialog sources = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.p480, R.id.p720, R.id.p1080, R.id.p4k}) {
            assertEquals(View.VISIBLE, sources.findViewById(id).getVisibility());
        }
        // Picking 720 must pass the title, a link ending in /stream/movie/1/720p, and "P720" as
        // the hd extra.
        sources.findViewById(R.id.p720).performClick();
        assertPlayerOpened(details, "Harbour Run", "/stream/movie/1/720p", "P720");

        details.findViewById(R.id.trailer_btn).performClick();
        Intent trailer = shadowOf(details).getNextStartedActivity();
        // The trailer opens as a view intent on a YouTube watch link built from the movie's
        // trailer value.
        assertEquals("http://www.youtube.com/watch?v=hr2019", trailer.getDataString());
    }

    @Test
    public void oneStreamPlaysAtOnceAndMissingQualitiesAreHidden() throws Exception {
        // Movie 2 has a single stream, so Play opens the player at once without a dialog.
        MovieDetails single = open(MovieDetails.class, "2");
        single.findViewById(R.id.btnPlay).performClick();
        assertPlayerOpened(single, "Night Patrol", "/stream/movie/2/720p", "P720");

        MovieDetails two = open(MovieDetails.class, "3");
        // Download shows the same quality dialog, with missing qualities hidden rather than
        // disabled.
        two.findViewById(R.id.download_btn).performClick();
        Dialog sources = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, sources.findViewById(R.id.p720).getVisibility());
        assertEquals(View.GONE, sources.findViewById(R.id.p4k).getVisibility());
        sources.findViewById(R.id.p1080).performClick();
        // Exactly one request is enqueued, titled "Download " plus the movie title, and the dialog
        // closes once the download starts.
        assertEquals(1, downloads().getRequestCount());
        assertEquals("Download Laugh Lines", ((ShadowDownloadManager.ShadowRequest) org.robolectric.shadow.api.Shadow.extract(downloads().getRequest(0))).getTitle().toString());
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        assertFalse(sources.isShowing());
    }

    @Test
    public void movieReviewIsStoredAndListedOnReopen() throws Exception {
        MovieDetails details = open(MovieDetails.class, "5");
        // A review with an empty name must send nothing. The count taken before and after a 500 ms
        // idle has to stay the same.
        int reviews = TestSupport.countRequests("review_add");
        review(details, "", "Lovely");
        TestSupport.idleFor(500);
        assertEquals(reviews, TestSupport.countRequests("review_add"));

        review(details, "Jo Ann", "Loved the second act");
        idleUntil(() -> "Thank you, Jo Ann, your review was added".equals(ShadowToast.getTextOfLatestToast()));
        // The comment reaches the server form-encoded, with spaces as plus signs.
        assertEquals("Loved+the+second+act", TestSupport.lastRequest("review_add").getString("comment"));
        // A fresh screen must list the stored review and show its 4 stars as the review rating.
        MovieDetails reopened = open(MovieDetails.class, "5");
        idleUntil(() -> commentCount(reopened) == 1);
        assertEquals(4f, ((RatingBar) reopened.findViewById(R.id.rating_value)).getRating(), 0.05f);
    }

    @Test
    public void seriesDetailsListSeasonsAndPlayEpisodes() throws Exception {
        // Series 101 has two seasons, and the first season's two episodes are listed on open.
        SeriesDetailsActivity series = open(SeriesDetailsActivity.class, "101");
        assertEquals("Coast Guard", text(series, R.id.movieTitle));
        assertEquals(3.9f, ((RatingBar) series.findViewById(R.id.movie_rating)).getRating(), 0.05f);
        ListView seasons = series.findViewById(R.id.seasons_list);
        ListView episodes = series.findViewById(R.id.movies_list);
        assertEquals(2, seasons.getAdapter().getCount());
        assertEquals(2, episodes.getAdapter().getCount());
        idleUntil(() -> commentCount(series) == 1);

        // Episode 1 has a single quality and plays at once. The name joins series, season and
        // episode with " |".
        episodes.performItemClick(null, 0, 0);
        assertPlayerOpened(series, "Coast Guard |Season 1 |Episode 1", "/stream/episode/10111/720p", "P720");
        // Episode 2 lacks 720, so it shows the dialog with that button gone and plays 1080 as
        // "P1080".
        episodes.performItemClick(null, 1, 1);
        Dialog qualities = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, qualities.findViewById(R.id.p720).getVisibility());
        qualities.findViewById(R.id.p1080).performClick();
        assertPlayerOpened(series, "Coast Guard |Season 1 |Episode 2", "/stream/episode/10112/1080p", "P1080");

        // Choosing the second season replaces the episode list with its one episode. A long click
        // on an episode downloads through the quality dialog, so index 0 is this test's only
        // download.
        seasons.performItemClick(null, 1, 1);
        assertEquals(1, episodes.getAdapter().getCount());
        episodes.getOnItemLongClickListener().onItemLongClick(episodes, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.p480).performClick();
        assertEquals("Download Coast Guard |Season 2 |Episode 1", ((ShadowDownloadManager.ShadowRequest) org.robolectric.shadow.api.Shadow.extract(downloads().getRequest(0))).getTitle().toString());
    }

    @Test
    public void seriesReviewIsStored() throws Exception {
        SeriesDetailsActivity series = open(SeriesDetailsActivity.class, "102");
        // Series 102 has no trailer, so its button is hidden.
        assertEquals(View.GONE, series.findViewById(R.id.trailer_btn).getVisibility());
        review(series, "Kim", "Funny");
        idleUntil(() -> "Thank you, Kim, your review was added".equals(ShadowToast.getTextOfLatestToast()));
        // A series review names its target as series_id instead of the movie id.
        assertEquals("102", TestSupport.lastRequest("review_add").getString("series_id"));
        SeriesDetailsActivity reopened = open(SeriesDetailsActivity.class, "102");
        idleUntil(() -> commentCount(reopened) == 1);
    }

    @Test
    public void aFailedDetailsRequestEndsTheSpinnerWithAMessage() throws Exception {
        // The catalog is saved here so the finally block can restore it for later tests even if an
        // assertion fails.
        String catalog = new String(Files.readAllBytes(TestSupport.CATALOG), StandardCharsets.UTF_8);
        // An unclosed brace is not valid JSON, so every details reply the server builds from the
        // catalog fails.
        TestSupport.writeCatalog("{");
        try {
            for (Class<? extends Activity> screen : java.util.Arrays.asList(MovieDetails.class, SeriesDetailsActivity.class)) {
                // Clearing toasts makes the message checked come from this screen and not from the
                // previous loop pass.
                ShadowToast.reset();
                Activity details = Robolectric.buildActivity(screen, new Intent().putExtra("movie_id", "1")).setup().get();
                idleUntil(() -> details.findViewById(R.id.progressBar).getVisibility() == View.GONE);
                assertEquals("Could not load the details", ShadowToast.getTextOfLatestToast());
                assertEquals(View.GONE, details.findViewById(R.id.main_content).getVisibility());
            }
        } finally {
            TestSupport.writeCatalog(catalog);
        }
    }
}
