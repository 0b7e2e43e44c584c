/*
 * Shows movies as a row of posters through PosterAdapter and passes each tap, with its adapter
 * position, to the listener given to setClickListener.
 */
package com.britetro.cobratv.adapters;

import android.content.Context;
import android.view.View;

import com.britetro.cobratv.models.Movie;

import java.util.List;

/**
 * The home screen's latest-movies row.
 */
public class MovieAdapter extends PosterAdapter {
    private MovieClickListener clickListener;

    public interface MovieClickListener {
        void onMovieSelected(View view, int position);
    }

    public MovieAdapter(Context context, List<Movie> movies) {
        super(context, movies);
    }

    public void setClickListener(MovieClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Taps made before a listener is set are ignored. The position indexes the movies list passed
     * to the constructor.
     */
    @Override
    protected void onItemClick(View view, int position) {
        if (clickListener != null) {
            clickListener.onMovieSelected(view, position);
        }
    }
}
