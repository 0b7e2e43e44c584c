/*
 * Binds a list of Comment objects to a RecyclerView, one text row per review. onCreateViewHolder
 * inflates the same row layout the text lists use, CommentHolder keeps that row's single TextView,
 * and onBindViewHolder fills it from the comment at the bound position.
 */
package com.britetro.cobratv.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britetro.cobratv.R;
import com.britetro.cobratv.models.Comment;

import java.util.List;

/**
 * The reviews under a movie or series.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentHolder> {
    private final Context context;
    /**
     * Held by reference, not copied, so changes made by the owner show only after a notify call.
     */
    private final List<Comment> comments;

    public CommentAdapter(Context context, List<Comment> comments) {
        this.context = context;
        this.comments = comments;
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommentHolder(LayoutInflater.from(context).inflate(R.layout.episode_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CommentHolder holder, int position) {
        Comment comment = comments.get(position);
        // Builds two lines: name "N", date "D", rating "4" and comment "C" give "N (D) 4★" with
        // "C" on the line below.
        holder.text.setText(comment.getName() + " (" + comment.getDate() + ") " + comment.getRating()
                + "★\n" + comment.getComment());
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    static class CommentHolder extends RecyclerView.ViewHolder {
        final TextView text;

        CommentHolder(View itemView) {
            super(itemView);
            // The row layout's text view has the id chnl_name, the same one TextListAdapter fills.
            text = itemView.findViewById(R.id.chnl_name);
        }
    }
}
