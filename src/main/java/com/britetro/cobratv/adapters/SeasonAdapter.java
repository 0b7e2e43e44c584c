/*
 * Shows a series' seasons as text rows through TextListAdapter, one title per row.
 */
package com.britetro.cobratv.adapters;

import android.content.Context;

import com.britetro.cobratv.models.Season;

import java.util.List;

/**
 * A series' seasons.
 */
public class SeasonAdapter extends TextListAdapter<Season> {
    public SeasonAdapter(Context context, List<Season> items) {
        super(context, items);
    }

    @Override
    protected String textOf(Season item) {
        return item.getTitle();
    }
}
