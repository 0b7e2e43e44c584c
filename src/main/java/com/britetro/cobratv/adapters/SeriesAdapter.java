/*
 * Shows series as a row of posters through PosterAdapter and passes each tap, with its adapter
 * position, to the listener given to setClickListener.
 */
package com.britetro.cobratv.adapters;

import android.content.Context;
import android.view.View;

import com.britetro.cobratv.models.Movie;

import java.util.List;

/**
 * The home screen's latest-series row.
 */
public class SeriesAdapter extends PosterAdapter {
    private SeriesClickListener clickListener;

    public interface SeriesClickListener {
        void onSeriesSelected(View view, int position);
    }

    public SeriesAdapter(Context context, List<Movie> series) {
        super(context, series);
    }

    public void setClickListener(SeriesClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Taps made before a listener is set are ignored. The position indexes the list passed to the
     * constructor.
     */
    @Override
    protected void onItemClick(View view, int position) {
        if (clickListener != null) {
            clickListener.onSeriesSelected(view, position);
        }
    }
}
