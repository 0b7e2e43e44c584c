/*
 * Shows a two-panel browser: a category list on the left and a grid of movies for the selected
 * category on the right, narrowed by genre and year spinners and a search box through the grid
 * adapter's filter. The order of setup matters: onCreate binds views, bindViews picks the category
 * set from AppPreferences.contentType and selects the first category, and that first showCategory
 * call builds the adapter that setupFilters relies on. Tapping a movie opens a details screen, and
 * the favourite toggle writes to AppPreferences.ChannelStore, keyed by contentType.
 */
package com.britetro.cobratv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.britetro.cobratv.adapters.CategoryAdapter;
import com.britetro.cobratv.adapters.MovieAdapter2;
import com.britetro.cobratv.models.Category;
import com.britetro.cobratv.models.Genre;
import com.britetro.cobratv.models.Movie;
import com.britetro.cobratv.models.Year;
import com.britetro.cobratv.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class MoviesActivity extends Activity implements MovieAdapter2.OnMovieClickListener, MovieAdapter2.OnMovieFavouriteListener {
    MovieAdapter2 movieAdapter=null;
    private GridLayoutManager gridLayoutManager;
    private RecyclerView recyclerView;
    private CategoryAdapter categoryAdapter;
    private ListView movieCategoryList;
    /**
     * Holds 1 to 5 as copied from AppPreferences.contentType in bindViews; the same number keys
     * the favourites store and is passed to the adapter.
     */
    private int contentType;

    private List<Category> movieCategories = new ArrayList<>();
    Category selectedCategory;

    ArrayList<Movie> displayedMovies = new ArrayList<>();

    Spinner genreSpinner, yearSpinner;
    private SearchView moviesSearchView;
    private List<Genre> genres = new ArrayList<>();
    private List<Year> years = new ArrayList<>();
    /**
     * The current spinner choices by item name; they start at the "All" label, so no filter
     * applies until a spinner picks something else.
     */
    private String genreFilter = "All";
    private String yearFilter = "All";
    /**
     * The name the code compares spinner items against to mean no filter for that spinner; it is
     * also the filler for the unused half of a "first-second" filter string.
     */
    private String allLabel = "All";

    private List<Movie> cachedMovies = new ArrayList<>();
    private Movie selectedMovie;


    /**
     * Reads the favourites saved for the current content type, so contentType must be set before
     * this is called.
     */
    private List<Movie> loadMovies() {
        return AppPreferences.ChannelStore.getFavourites(contentType);
    }

    private void setupCategoryList() {
        categoryAdapter = new CategoryAdapter(this, movieCategories);
        movieCategoryList.setAdapter(categoryAdapter);
        movieCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedCategory = movieCategories.get(position);
                showCategory(selectedCategory);
            }
        });

        /**
         * select the first element by default
         */
        selectedCategory = movieCategories.get(0);
        showCategory(selectedCategory);

    }

    public void bindViews() {
        movieCategoryList = findViewById(R.id.movies_list_items);
        moviesSearchView = findViewById(R.id.moviesSearch);
        genreSpinner = findViewById(R.id.spinner_genres);
        yearSpinner = findViewById(R.id.spinner_years);

        // Looks up the SearchView's inner text field by its framework id name so the typed text
        // can be drawn in white.
        int id = moviesSearchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView textView = moviesSearchView.findViewById(id);
        textView.setTextColor(Color.WHITE);

        // Only the values 1 to 5 are handled; for any other value movieCategories and contentType
        // keep their initial values. Series (5) hide both spinners.
        switch (AppPreferences.contentType) {
            case 1:
                movieCategories = AppPreferences.movieCategories;
                contentType = 1;
                break;
            case 2:
                movieCategories = AppPreferences.theatreCategories;
                contentType = 2;
                break;
            case 3:
                movieCategories = AppPreferences.wrestlingCategories;
                contentType = 3;
                break;
            case 4:
                movieCategories = AppPreferences.movieSeriesCategories;
                contentType = 4;
                break;
            case 5:
                movieCategories = AppPreferences.seriesCategories;
                contentType = 5;
                genreSpinner.setVisibility(View.GONE);
                yearSpinner.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        /**
         * Adding movie category names to the left(category) panel
         */
        setupCategoryList();

    }

    @Override
    public void onMovieClick(View movieRowItemView, int movieIndex) {
        // Appends the saved favourites to cachedMovies on every click, so the list grows each time
        // a movie is opened.
        cachedMovies.addAll(loadMovies());

        // The index is a grid position, so the movie comes from the adapter, which may show a
        // filtered subset, and not from displayedMovies.
        selectedMovie = movieAdapter.getMovie(movieIndex);
        String movieId = selectedMovie.getId();

        Intent intent;

        // Series (content type 5) open SeriesDetailsActivity; every other type opens MovieDetails.
        // Both receive the id under "movie_id".
        if (AppPreferences.contentType != 5) {
            intent = new Intent(this, MovieDetails.class);
        } else {
            intent = new Intent(this, SeriesDetailsActivity.class);
        }

        intent.putExtra("movie_id", movieId);
        startActivity(intent);
    }

    public void showCategory(Category category) {

        /**
         * if the clicked category is any category other than the favourites one
         */
        if (!selectedCategory.getId().equals("0")) {
            displayedMovies.clear();
            displayedMovies.addAll(category.getMovies());

        } else {
            /**
             * it is Favourites category, clear all items before adding
             * new else the previously added movies adds up with the new ones
             */
            displayedMovies.clear();
            displayedMovies.addAll(loadMovies());
        }

        // The adapter and grid are built only on the first call, from setupCategoryList; later
        // calls refill displayedMovies in place and only notify the adapter.
        if (movieAdapter == null) {

            /**
             * this is the grid (right panel)
             */
            movieAdapter = new MovieAdapter2(this, displayedMovies, contentType);

            // The column count comes from an integer resource, so it can differ by screen
            // configuration without code changes.
            int columnCount = getResources().getInteger(R.integer.vod_item_counts);

            gridLayoutManager = new GridLayoutManager(this, columnCount);

            /**
             * grid is inside recycler view.
             * this is the recycler view which holds the movies grid
             * Movies grid is Recycler GridView
             */
            recyclerView = findViewById(R.id.movies_list_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(gridLayoutManager);

            movieAdapter.setOnMovieClickListener(this);
            movieAdapter.setOnMovieFavouriteListener(this);
            recyclerView.setAdapter(movieAdapter);
        }
        else {
            movieAdapter.notifyDataSetChanged();
        }
    }

    public void setupFilters() {
        moviesSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the search text restores the spinner filter. The rules match the
                // spinner listeners, with the year going first when only the year is set: genre
                // "Drama" and year "All" give "Drama-All", genre "All" and year "2019" give
                // "2019-All", both set give "Drama-2019", and both "All" give the empty filter.
                if (newText.isEmpty()) {
                    movieAdapter.getFilter().filter(yearFilter.equals(allLabel) ?
                            (genreFilter.equals(allLabel) ? "" : genreFilter + "-" + allLabel) :
                            genreFilter.equals(allLabel) ? yearFilter+ "-" + allLabel : (genreFilter + "-" + yearFilter));
                } else {
                    // Non-empty search text ignores both spinners. For example, typing "war"
                    // filters on "war-All".
                    movieAdapter.getFilter().filter(newText + "-" + allLabel);
                }

                // Returning false lets the SearchView carry on with its default handling.
                return false;
            }
        });

        genres = AppPreferences.genres;

        final ArrayAdapter<Genre> adapter = new ArrayAdapter<Genre>
                (getApplicationContext(), R.layout.simple_spinner_dropdown_item, genres);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        genreSpinner.setAdapter(adapter);


        years = AppPreferences.years;
        final ArrayAdapter<Year> yearAdapter =
                new ArrayAdapter<Year>(getApplicationContext(), R.layout.simple_spinner_dropdown_item, years);
        yearAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearAdapter);

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the chosen name first, so that the genre listener and the search listener
                // later build their filters from the current year.
                yearFilter = yearAdapter.getItem(position).getName();
                String filter;

                // The four branches build the "first-second" filter string. Both "All" gives the
                // empty string. Only the year set gives "year-All". Only the genre set gives
                // "genre-All". Both set give "genre-year".
                if (yearFilter.equals(allLabel) && genreFilter.equals(allLabel)) {
                    filter = "";
                } else if (!yearFilter.equals(allLabel) && genreFilter.equals(allLabel)) {
                    filter = yearFilter + "-" + allLabel;
                } else if (yearFilter.equals(allLabel) && !genreFilter.equals(allLabel)) {
                    filter = genreFilter + "-" + allLabel;
                } else {
                    filter = genreFilter + "-" + yearFilter;
                }

                movieAdapter.getFilter().filter(filter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        /**
         * set a listener for Genres
         */
        genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Mirrors the year listener. Only the genre set gives "genre-All", and both set
                // give "genre-year", the same string the year listener builds for that pair.
                genreFilter = adapter.getItem(position).getName();
                String filter;

                if (genreFilter.equals(allLabel) && yearFilter.equals(allLabel)) {
                    filter = "";
                } else if (!genreFilter.equals(allLabel) && yearFilter.equals(allLabel)) {
                    filter = genreFilter + "-" + allLabel;
                } else if (genreFilter.equals(allLabel) && !yearFilter.equals(allLabel)) {
                    filter = yearFilter + "-" + allLabel;
                } else {
                    filter = genreFilter + "-" + yearFilter;
                }

                movieAdapter.getFilter().filter(filter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void toggleFavourite(View movieRowItemView, int position) {
        // The position is one of the grid's, which shows displayedMovies through the filter.
        Movie movie = movieAdapter.getMovie(position);

        // Flips the stored favourite state for this content type.
        if (AppPreferences.ChannelStore.isFavourite(movie, contentType)) {
            AppPreferences.ChannelStore.removeFavourite(movie, contentType);

            // This check matches the category by the name "FAVOURITE", while showCategory tests
            // the id "0". When it matches, the list is reloaded so the removed movie drops out of
            // the grid.
            if (selectedCategory.getName().equals("FAVOURITE")) {
                displayedMovies.clear();
                displayedMovies.addAll(AppPreferences.ChannelStore.getFavourites(contentType));
            }
        } else {
            AppPreferences.ChannelStore.addFavourite(movie, contentType);
        }

        // The grid is redrawn in both branches so each tile's favourite state shows the change.
        movieAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies);
        // bindViews must run first: it binds the spinners and search view, and through
        // setupCategoryList it creates movieAdapter, which the filter listeners call.
        bindViews();
        setupFilters();
    }


}
