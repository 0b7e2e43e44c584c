/*
 * Drives MainActivity's section buttons into MoviesActivity and checks the grid of titles it
 * builds from the catalog served by the local server. Each test starts a fresh session in
 * startHome and waits until the AppPreferences statics hold the full list. It then captures the
 * intent the home screen starts and builds MoviesActivity from it by hand. The helpers lay out the
 * RecyclerView at a fixed size so every view holder exists, read titles from those holders, and
 * pick categories through the ListView. The last test calls MovieAdapter2's filter directly with
 * the strings MoviesActivity builds.
 */
package com.britetro.cobratv;

import static com.britetro.cobratv.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.britetro.cobratv.adapters.MovieAdapter2;
import com.britetro.cobratv.models.Movie;
import com.britetro.cobratv.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    /**
     * Home screen built fresh for each test, after startSession has cleared the static lists.
     */
    private MainActivity home;

    @Before
    public void startHome() throws Exception {
        TestSupport.startSession();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens a section as the home screen does and returns its MoviesActivity. */
    private MoviesActivity openSection(int button) throws Exception {
        // Ten VOD entries and a non-empty genre list mark that loading has finished; a click
        // before that opens a section from lists that are not yet full, as the second test shows.
        idleUntil(() -> AppPreferences.allVods.size() == 10 && !AppPreferences.genres.isEmpty());
        home.findViewById(button).performClick();
        // The start may be recorded only after queued work runs, so the looper is advanced until
        // Robolectric holds a started activity.
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Robolectric records the intent but does not launch the activity, so the section is built
        // from that same intent to receive its extras.
        MoviesActivity section = Robolectric.buildActivity(MoviesActivity.class, intent).setup().get();
        // Gives the new section half a second of looper time to fill its lists before the caller
        // reads them.
        TestSupport.idleFor(500);
        return section;
    }

    private static RecyclerView grid(MoviesActivity section) {
        RecyclerView grid = section.findViewById(R.id.movies_list_recycler);
        // Measuring and laying out at 1280 by 2000 makes the RecyclerView bind holders for the
        // items that fit; without a layout, findViewHolderForAdapterPosition returns null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1280, 2000);
        return grid;
    }

    private static List<String> titles(MoviesActivity section) {
        RecyclerView grid = grid(section);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Expects a bound holder at every position, which holds only while all items fit in
            // the 2000 pixel layout.
            titles.add(((TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static void selectCategory(MoviesActivity section, int position) {
        ListView list = section.findViewById(R.id.movies_list_items);
        // Calls the list's item click listener with no view, the same path as the user choosing
        // the row at this position.
        list.performItemClick(null, position, position);
    }

    @Test
    public void gridShowsTheCategoryAndOpensDetails() throws Exception {
        MoviesActivity section = openSection(R.id.button_movie);
        ListView categories = section.findViewById(R.id.movies_list_items);
        // Three category rows. The section opens on the first row, which holds two titles; the
        // second row holds one.
        assertEquals(3, categories.getAdapter().getCount());
        assertEquals("[Harbour Run, Night Patrol]", titles(section).toString());
        selectCategory(section, 1);
        assertEquals("[Laugh Lines]", titles(section).toString());

        // Position 0 in the second category is Laugh Lines; its click starts MovieDetails with
        // that movie's id, 3, in the movie_id extra.
        grid(section).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = shadowOf(section).getNextStartedActivity();
        assertEquals(MovieDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("3", details.getStringExtra("movie_id"));
    }

    @Test
    public void aSectionOpenedBeforeTheFullListGetsItsMoviesOnTheNextClick() throws Exception {
        // Clicks before the full list has loaded and discards the started intent, so the section
        // from that click is never built.
        home.findViewById(R.id.button_movie).performClick();
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        shadowOf(home).getNextStartedActivity();
        assertTrue(AppPreferences.allVods.isEmpty());
        // openSection waits for the lists and clicks again, and the section it opens shows both
        // titles, so the early click does not keep later sections empty.
        assertEquals("[Harbour Run, Night Patrol]", titles(openSection(R.id.button_movie)).toString());
    }

    @Test
    public void showsSectionOpensSeriesDetails() throws Exception {
        MoviesActivity section = openSection(R.id.button_show);
        // The shows section hides the genre spinner, and its items open SeriesDetailsActivity
        // instead of MovieDetails.
        assertEquals(View.GONE, section.findViewById(R.id.spinner_genres).getVisibility());
        assertEquals("[Coast Guard]", titles(section).toString());
        grid(section).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = shadowOf(section).getNextStartedActivity();
        assertEquals(SeriesDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("101", details.getStringExtra("movie_id"));
    }

    @Test
    public void favouriteToggleKeepsTheFilteredItemPerSectionAfterRestart() throws Exception {
        MoviesActivity section = openSection(R.id.button_movie);
        Spinner genres = section.findViewById(R.id.spinner_genres);
        // The spinner position is looked up as the index of Drama in AppPreferences.genres, so the
        // test does not depend on the catalog's genre order.
        int drama = AppPreferences.genres.indexOf(AppPreferences.genres.stream().filter(g -> g.getName().equals("Drama")).findFirst().get());
        genres.getOnItemSelectedListener().onItemSelected(genres, null, drama, drama);
        idleUntil(() -> titles(section).size() == 1);
        assertEquals("[Night Patrol]", titles(section).toString());

        // A long click marks the item as a favourite, shown as a star before the title; the second
        // category then lists it, still under the Drama filter.
        grid(section).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertEquals("[★ Night Patrol]", titles(section).toString());
        selectCategory(section, 2);
        assertEquals("[★ Night Patrol]", titles(section).toString());
        // Movie favourites are kept apart from ChannelStore's channel favourites, which stay
        // empty.
        assertTrue(AppPreferences.ChannelStore.getFavourites(2).isEmpty());

        // Built without the section's intent, this new activity still finds the favourite in the
        // second category, so the favourite outlives the activity.
        MoviesActivity restarted = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        selectCategory(restarted, 2);
        assertEquals("[★ Night Patrol]", titles(restarted).toString());
        // A second long click removes the favourite, which leaves that category empty.
        grid(restarted).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertEquals("[]", titles(restarted).toString());
        assertTrue(AppPreferences.ChannelStore.getFavourites(1).isEmpty());
    }

    @Test
    public void searchAndSpinnersFilterTheGrid() throws Exception {
        MoviesActivity section = openSection(R.id.button_movie);
        SearchView search = section.findViewById(R.id.moviesSearch);
        // The lowercase query harb matches Harbour Run, so matching ignores case; results come
        // through looper work, hence the wait.
        search.setQuery("harb", false);
        idleUntil(() -> titles(section).size() == 1);
        assertEquals("[Harbour Run]", titles(section).toString());
        search.setQuery("", false);
        // Clearing the query brings back both titles of the first category.
        idleUntil(() -> titles(section).size() == 2);

        Spinner years = section.findViewById(R.id.spinner_years);
        // Position 3 of the years list is checked to be 2021 before it is used, so a change in
        // that list fails here rather than in the title check.
        int year2021 = 3;
        assertEquals("2021", AppPreferences.years.get(year2021).getName());
        years.getOnItemSelectedListener().onItemSelected(years, null, year2021, year2021);
        idleUntil(() -> titles(section).size() == 1);
        assertEquals("[Night Patrol]", titles(section).toString());
    }

    /** MovieAdapter2's filter strings, as MoviesActivity builds them. */
    @Test
    public void filterStringsSelectByGenreYearAndTitle() throws Exception {
        List<Movie> movies = new ArrayList<>();
        // Four movies that cross two genres and two years, with titles that contain a genre word
        // or night, so each part of a filter string can be told apart.
        String[][] rows = {{"1", "Night Patrol", "Drama", "2021"}, {"2", "Laugh Lines", "Comedy", "2021"},
                {"3", "Hamlet Tonight", "Drama", "2018"}, {"4", "Drama-Free Night", "Comedy", "2018"}};
        for (String[] row : rows) {
            Movie movie = new Movie();
            movie.setId(row[0]);
            movie.setTitle(row[1]);
            movie.setGenre(row[2]);
            movie.setYear(row[3]);
            movies.add(movie);
        }
        MovieAdapter2 adapter = new MovieAdapter2(RuntimeEnvironment.getApplication(), movies, 1);
        // Each case pairs a filter string, a genre, year or title word, then a dash and a year or
        // All, with the ids expected to remain. Drama-All keeps 1 and 3 by genre and 4 by its
        // title. night-All keeps 1, 3 and 4 because Hamlet Tonight also contains night. The empty
        // string keeps all four, and Comedy-2019 keeps none.
        String[][] cases = {{"", "1234"}, {"Drama-All", "134"}, {"2021-All", "12"}, {"night-All", "134"},
                {"Drama-2018", "3"}, {"drama-free-All", "4"}, {"Comedy-2019", ""}};
        for (String[] filterCase : cases) {
            adapter.getFilter().filter(filterCase[0]);
            // A Filter publishes its results on the main looper, so the looper is advanced before
            // the adapter is read.
            TestSupport.idleFor(200);
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                ids.append(adapter.getMovie(i).getId());
            }
            // The filter string is the assertion message, so a failure names the case.
            assertEquals(filterCase[0], filterCase[1], ids.toString());
        }
    }
}
