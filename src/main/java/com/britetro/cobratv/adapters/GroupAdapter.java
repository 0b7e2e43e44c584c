/*
 * Lists live channel groups as text rows and can drop hidden groups on demand. categories holds
 * the full list and the inherited items field holds what is shown. shownCategories derives the
 * shown list from categories and the leaveHiddenOut flag, which only the filter sets. getView dims
 * hidden rows whenever they are shown.
 */
package com.britetro.cobratv.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.britetro.cobratv.models.Category;
import com.britetro.cobratv.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The live channel groups. Hidden groups are dimmed; filter("filter") leaves them out.
 */
public class GroupAdapter extends TextListAdapter<Category> implements Filterable {
    private List<Category> categories;
    /**
     * When false, items is the very same list object as categories.
     */
    private boolean leaveHiddenOut = false;

    public GroupAdapter(Context context, List<Category> categories) {
        super(context, categories);
        this.categories = categories;
    }

    /**
     * Replaces the full list and recomputes the shown one but does not notify, so the caller must
     * call notifyDataSetChanged.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
        items = shownCategories();
    }

    private List<Category> shownCategories() {
        if (!leaveHiddenOut) {
            return categories;
        }
        List<Category> shown = new ArrayList<>();
        for (Category category : categories) {
            if (!AppPreferences.ChannelStore.isHiddenCategory(category)) {
                shown.add(category);
            }
        }
        return shown;
    }

    @Override
    protected String textOf(Category category) {
        return category.getName();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Hidden state is read from prefs per row, so hiding a group shows after the next redraw.
        // While hidden groups are left out, no row is dimmed.
        view.setAlpha(AppPreferences.ChannelStore.isHiddenCategory(getItem(position)) ? 0.4f : 1f);
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // No work is done off the main thread, because publishResults decides everything
                // from the constraint alone.
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only the exact text "filter" leaves hidden groups out; any other text shows all
                // groups again.
                leaveHiddenOut = "filter".contentEquals(constraint);
                items = shownCategories();
                notifyDataSetChanged();
            }
        };
    }
}
