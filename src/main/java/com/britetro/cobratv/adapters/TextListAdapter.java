/*
 * Base for the text lists: a BaseAdapter over a list of items that writes each item into the
 * chnl_name view of an episode_item row. The text comes from the subclass's textOf. Subclasses may
 * replace items, as GroupAdapter does when filtering, and count, getItem and getView all read the
 * current list.
 */
package com.britetro.cobratv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britetro.cobratv.R;

import java.util.List;

/**
 * A ListView adapter showing one line of text an item.
 */
abstract class TextListAdapter<T> extends BaseAdapter {
    protected final Context context;
    /**
     * Not final, so a subclass can swap in another list to show; it must never be null.
     */
    protected List<T> items;

    TextListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    protected abstract String textOf(T item);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given. The text is set on every call, so a reused row
        // never keeps its old text.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.episode_item, parent, false);
        ((TextView) view.findViewById(R.id.chnl_name)).setText(textOf(getItem(position)));
        return view;
    }
}
