/*
 * Exercises MainActivity after a started session: the clock, the latest movie and series rows, and
 * what home stores in AppPreferences (VOD list, years, genres, channel store). It also covers the
 * movie and show buttons, which group their list before opening MoviesActivity, the on-demand
 * request dialog, and the clock thread's lifetime. Every test builds a fresh home screen, and most
 * then wait for its asynchronous loads before asserting.
 */
package com.britetro.cobratv;

import static com.britetro.cobratv.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.britetro.cobratv.adapters.MovieAdapter;
import com.britetro.cobratv.models.Category;
import com.britetro.cobratv.models.Movie;
import com.britetro.cobratv.utils.AppPreferences;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Set up afresh by startHome before each test.
     */
    private MainActivity home;

    @Before
    public void startHome() throws Exception {
        TestSupport.startSession();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A RecyclerView creates no view holders until it is measured and laid out. A 1920 by 400
     * layout binds the leading items, so findViewHolderForAdapterPosition returns non-null for
     * them.
     */
    private RecyclerView row(int id) {
        RecyclerView row = home.findViewById(id);
        row.measure(0, 0);
        row.layout(0, 0, 1920, 400);
        return row;
    }

    private static String titleAt(RecyclerView row, int position) {
        return ((TextView) row.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void homeLoadsClockRowsListsAndChannels() throws Exception {
        // Waits for every load the screen starts: clock text, both rows, genres, and channel
        // categories beyond the first one.
        idleUntil(() -> ((TextView) home.findViewById(R.id.tvDay)).length() > 0
                && ((RecyclerView) home.findViewById(R.id.latest_movies)).getAdapter() != null
                && ((RecyclerView) home.findViewById(R.id.latest_series)).getAdapter() != null
                && !AppPreferences.genres.isEmpty()
                && AppPreferences.ChannelStore.getCategories().size() > 1);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // tvDay shows only a space followed by the current year.
        assertEquals(" " + year, ((TextView) home.findViewById(R.id.tvDay)).getText().toString());
        // The time is two digits, a colon, then two digits, e.g. 09:05.
        assertTrue(((TextView) home.findViewById(R.id.tvTime)).getText().toString().matches("\\d\\d:\\d\\d"));

        RecyclerView movies = row(R.id.latest_movies);
        assertEquals(10, movies.getAdapter().getItemCount());
        assertEquals("Cup Finals", titleAt(movies, 0));
        assertEquals("Night Patrol", titleAt(movies, 1));
        RecyclerView series = row(R.id.latest_series);
        assertEquals("Pixel Pals", titleAt(series, 0));
        assertNotNull(((android.widget.ImageView) home.findViewById(R.id.background_image)).getDrawable());

        // Years and genres start with an "All" entry, so real values begin at index 1. The channel
        // store's index 0 is a group of its own, which puts News at index 1.
        assertEquals(10, AppPreferences.allVods.size());
        assertEquals("All", AppPreferences.years.get(0).getName());
        assertEquals("2023", AppPreferences.years.get(1).getName());
        assertEquals("Action", AppPreferences.genres.get(1).getName());
        assertEquals("News", AppPreferences.ChannelStore.getCategories().get(1).getName());
        assertEquals(3, AppPreferences.ChannelStore.getChannelsByCategory("11").size());

        // Night Patrol at position 1 opens MovieDetails with movie_id "2".
        movies.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(MovieDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("2", details.getStringExtra("movie_id"));
        // Opening a series also keeps its id as the number 102 in selectedSeriesId, besides the
        // string extra.
        series.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent seriesDetails = shadowOf(home).getNextStartedActivity();
        assertEquals(SeriesDetailsActivity.class.getName(), seriesDetails.getComponent().getClassName());
        assertEquals("102", seriesDetails.getStringExtra("movie_id"));
        assertEquals(102, AppPreferences.selectedSeriesId);
    }

    @Test
    public void movieSectionGroupsTheListAndOpensFromWhatIsKept() throws Exception {
        // The button groups whatever list is kept, so the test waits until all ten VODs are
        // stored.
        idleUntil(() -> AppPreferences.allVods.size() == 10);
        home.findViewById(R.id.button_movie).performClick();
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(MoviesActivity.class.getName(), opened.getComponent().getClassName());
        // The movie section sets contentType to 1; the show section sets 5.
        assertEquals(1, AppPreferences.contentType);

        // Movies are grouped by genre into three categories. The FAVOURITE category comes last
        // with id "0", unlike the channel store, where it comes first.
        List<Category> categories = AppPreferences.movieCategories;
        assertEquals(3, categories.size());
        assertEquals("Action", categories.get(0).getName());
        assertEquals(2, categories.get(0).getMovies().size());
        assertEquals("Laugh Lines", categories.get(1).getMovies().get(0).getTitle());
        assertEquals("FAVOURITE", categories.get(2).getName());
        assertEquals("0", categories.get(2).getId());

        // A second press after idling must open MoviesActivity from the kept categories without
        // any new movies_cat request.
        int fetches = TestSupport.countRequests("movies_cat");
        TestSupport.idleFor(1000);
        home.findViewById(R.id.button_movie).performClick();
        TestSupport.idleFor(1000);
        assertEquals(MoviesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(fetches, TestSupport.countRequests("movies_cat"));
    }

    @Test
    public void showsSectionGroupsTheSeries() throws Exception {
        home.findViewById(R.id.button_show).performClick();
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(5, AppPreferences.contentType);
        List<Category> categories = AppPreferences.seriesCategories;
        assertEquals(3, categories.size());
        List<Movie> drama = categories.get(0).getMovies();
        assertEquals(1, drama.size());
        assertEquals("Coast Guard", drama.get(0).getTitle());
        // This series' genre is stored as "All".
        assertEquals("All", drama.get(0).getGenre());
        assertEquals("FAVOURITE", categories.get(2).getName());
    }

    @Test
    public void onDemandRequestIsRecordedAndAnswered() throws Exception {
        // The first send is empty. The baseline is taken after it and an idle, so only the named
        // request afterwards may add one.
        home.findViewById(R.id.button_ondemand).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.send_btn).performClick();
        TestSupport.idleFor(500);
        int demands = TestSupport.countRequests("demand");

        ((EditText) dialog.findViewById(R.id.comment_editText)).setText("Old Western");
        dialog.findViewById(R.id.send_btn).performClick();
        idleUntil(() -> "Your request for Old Western was recorded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(demands + 1, TestSupport.countRequests("demand"));
        // The title is sent form-encoded, with the space as a plus sign, and the dialog closes on
        // success.
        assertEquals("Old+Western", TestSupport.lastRequest("demand").getString("title"));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void theClockStopsWithTheScreen() throws Exception {
        // The threads tied to MainActivity are compared before and after building a second screen.
        // The difference is exactly the one clock thread it starts, and destroying the screen must
        // end that thread within three seconds.
        Set<Thread> before = TestSupport.threadsOf(MainActivity.class);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Set<Thread> clock = TestSupport.threadsOf(MainActivity.class);
        clock.removeAll(before);
        assertEquals(1, clock.size());
        screen.pause().stop().destroy();
        clock.iterator().next().join(3000);
        assertFalse(clock.iterator().next().isAlive());
    }
}
