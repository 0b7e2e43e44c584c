/*
 * Immutable wrapper for one genre name used as a filter value.
 */
package com.britetro.cobratv.models;

/**
 * A genre filter value; the spinner shows toString.
 */
public class Genre {
    private final String name;

    public Genre(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
