/*
 * Shows a season's episodes as text rows through TextListAdapter, one title per row.
 */
package com.britetro.cobratv.adapters;

import android.content.Context;

import com.britetro.cobratv.models.Episode;

import java.util.List;

/**
 * A season's episodes.
 */
public class EpisodeAdapter extends TextListAdapter<Episode> {
    public EpisodeAdapter(Context context, List<Episode> items) {
        super(context, items);
    }

    @Override
    protected String textOf(Episode item) {
        return item.getTitle();
    }
}
