/*
 * Shows a section's movies as a poster grid that a filter string can narrow. The full list lives
 * in the inherited movies field and the narrowed one in shown. shownMovies hands shown to
 * PosterAdapter, so counts, binds and getMovie all use it. The filter only stores its string and
 * calls notifyDataSetChanged. The data observer registered in the constructor then recomputes
 * shown, so any full notify, whether from the filter or from the list's owner, reapplies the
 * current filter.
 */
package com.britetro.cobratv.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;

import com.britetro.cobratv.models.Movie;
import com.britetro.cobratv.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The section grid. Favourites of the section are marked with a star; a long press toggles one.
 * The filter takes MoviesActivity's strings: "" shows all, "X-All" the items whose genre or year
 * is X or whose title contains X, "G-Y" those of genre G and year Y.
 */
public class MovieAdapter2 extends PosterAdapter implements Filterable {
    private static final String ALL = "All";
    private final int contentType;
    /**
     * Empty means no filtering. The string is kept so that refills of the list keep the last
     * filter.
     */
    private String filter = "";
    /**
     * Either the movies list itself or a new list of matches. Positions from clicks index this
     * list.
     */
    private List<Movie> shown;
    private OnMovieClickListener clickListener;
    private OnMovieFavouriteListener favouriteListener;

    public interface OnMovieClickListener {
        void onMovieClick(View view, int position);
    }

    public interface OnMovieFavouriteListener {
        void toggleFavourite(View view, int position);
    }

    public MovieAdapter2(Context context, List<Movie> movies, int contentType) {
        super(context, movies);
        this.contentType = contentType;
        // Starts unfiltered, sharing the caller's list, until the first notify.
        shown = movies;
        // The shared list is refilled in place by the caller, so the filter is applied again on
        // every change.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Only notifyDataSetChanged reaches this method; the item-range notify calls do
                // not recompute shown.
                shown = matching(filter);
            }
        });
    }

    public void setOnMovieClickListener(OnMovieClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnMovieFavouriteListener(OnMovieFavouriteListener favouriteListener) {
        this.favouriteListener = favouriteListener;
    }

    /**
     * Same as getItem: it reads the filtered list, so a position from a click listener maps to the
     * movie on screen.
     */
    public Movie getMovie(int position) {
        return shown.get(position);
    }

    @Override
    protected List<Movie> shownMovies() {
        return shown;
    }

    @Override
    protected String titleOf(Movie movie) {
        // Reads the section's favourites from prefs on each bind, so a toggle shows after the next
        // notify.
        return (AppPreferences.ChannelStore.isFavourite(movie, contentType) ? "★ " : "") + movie.getTitle();
    }

    @Override
    protected void onItemClick(View view, int position) {
        if (clickListener != null) {
            clickListener.onMovieClick(view, position);
        }
    }

    @Override
    protected boolean onItemLongClick(View view, int position) {
        if (favouriteListener != null) {
            favouriteListener.toggleFavourite(view, position);
        }
        // Always consumes the long press, even with no listener set, so releasing it does not also
        // fire a click.
        return true;
    }

    private List<Movie> matching(String filter) {
        // An empty filter returns the full list itself, not a copy.
        if (filter.isEmpty()) {
            return movies;
        }
        // Splits on the last dash, so "Sci-Fi-All" gives "Sci-Fi" and "All". A non-empty filter
        // must contain a dash.
        int dash = filter.lastIndexOf('-');
        String first = filter.substring(0, dash);
        String second = filter.substring(dash + 1);
        List<Movie> found = new ArrayList<>();
        for (Movie movie : movies) {
            // With second equal to "All", a movie matches on genre ignoring case, on exact year,
            // or on a title containing first ignoring case; "action-All" matches genre "Action"
            // and also the title "Last Action". Otherwise genre and year must both match, as in
            // "Drama-1999".
            boolean match = second.equals(ALL)
                    ? first.equalsIgnoreCase(movie.getGenre()) || first.equals(movie.getYear())
                            || movie.getTitle().toLowerCase().contains(first.toLowerCase())
                    : first.equalsIgnoreCase(movie.getGenre()) && second.equals(movie.getYear());
            if (match) {
                found.add(movie);
            }
        }
        return found;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Passes the constraint through unchanged, except that null becomes the empty
                // filter.
                results.values = constraint == null ? "" : constraint.toString();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // notifyDataSetChanged runs the constructor's observer within this call, so shown
                // is rebuilt before the next layout rebinds the grid.
                filter = (String) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
