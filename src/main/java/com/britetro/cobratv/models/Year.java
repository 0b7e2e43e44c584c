/*
 * Immutable wrapper for one year used as a filter value.
 */
package com.britetro.cobratv.models;

/**
 * A year filter value; the spinner shows toString.
 */
public class Year {
    private final String name;

    public Year(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
