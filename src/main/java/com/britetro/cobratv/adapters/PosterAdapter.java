/*
 * Base for the poster rows and grid: it binds each Movie to a cell with a poster and a title and
 * hands taps to subclasses. Every read goes through shownMovies, which a subclass may override to
 * show a subset, and through titleOf, which a subclass may override to decorate the title.
 * PosterHolder registers itself as its cell's click and long-click listener and calls onItemClick
 * or onItemLongClick with the adapter position.
 */
package com.britetro.cobratv.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetro.cobratv.R;
import com.britetro.cobratv.models.Movie;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/**
 * A row or grid of posters with titles; the subclasses say what a click does.
 */
abstract class PosterAdapter extends RecyclerView.Adapter<PosterAdapter.PosterHolder> {
    protected final Context context;
    protected final List<Movie> movies;

    PosterAdapter(Context context, List<Movie> movies) {
        this.context = context;
        this.movies = movies;
    }

    /**
     * The list that counts, binds and getItem all use; by default it is the whole movies list.
     */
    protected List<Movie> shownMovies() {
        return movies;
    }

    protected String titleOf(Movie movie) {
        return movie.getTitle();
    }

    protected abstract void onItemClick(View view, int position);

    /**
     * By default returns false, so the long press is not consumed.
     */
    protected boolean onItemLongClick(View view, int position) {
        return false;
    }

    public Movie getItem(int position) {
        return shownMovies().get(position);
    }

    @Override
    public int getItemCount() {
        return shownMovies().size();
    }

    @Override
    public PosterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PosterHolder(LayoutInflater.from(context).inflate(R.layout.movie_item, parent, false));
    }

    @Override
    public void onBindViewHolder(PosterHolder holder, int position) {
        Movie movie = shownMovies().get(position);
        holder.title.setText(titleOf(movie));
        // The same drawable is used while loading and on failure, so a failed load leaves the
        // loading image in place.
        RequestOptions options = new RequestOptions()
                .fitCenter()
                .placeholder(R.drawable.channel_laoding)
                .error(R.drawable.channel_laoding);
        Glide.with(context).load(movie.getIcon()).apply(options).into(holder.poster);
    }

    class PosterHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final ImageView poster;
        final TextView title;

        PosterHolder(View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.poster);
            title = itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while the data is changing, and handlers
            // receive it unchanged.
            onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            return onItemLongClick(view, getAdapterPosition());
        }
    }
}
