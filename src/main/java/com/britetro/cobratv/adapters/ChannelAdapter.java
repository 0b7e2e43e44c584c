/*
 * Lists live channels as text rows through TextListAdapter, prefixing a name with a star when the
 * channel's id is among the favourite ids kept in prefs.
 */
package com.britetro.cobratv.adapters;

import android.content.Context;

import com.britetro.cobratv.models.Channel;
import com.britetro.cobratv.utils.AppPreferences;

import java.util.List;

/**
 * A group's channels, favourites marked with a star.
 */
public class ChannelAdapter extends TextListAdapter<Channel> {
    public ChannelAdapter(Context context, List<Channel> channels) {
        super(context, channels);
    }

    /**
     * Favourite state is read from prefs on every bind, so a toggled favourite shows only after
     * the list is redrawn.
     */
    @Override
    protected String textOf(Channel channel) {
        return (AppPreferences.ChannelStore.isFavourite(channel) ? "★ " : "") + channel.getName();
    }
}
