/*
 * Shows each Category as one text row holding its name, using TextListAdapter for row inflation
 * and recycling, so only the row text is decided here.
 */
package com.britetro.cobratv.adapters;

import android.content.Context;

import com.britetro.cobratv.models.Category;

import java.util.List;

/**
 * MoviesActivity's category panel.
 */
public class CategoryAdapter extends TextListAdapter<Category> {
    public CategoryAdapter(Context context, List<Category> items) {
        super(context, items);
    }

    @Override
    protected String textOf(Category item) {
        return item.getName();
    }
}
