/*
 * Plain data holder for a VOD category or a live channel group: id, name and icon strings plus a
 * list of movies.
 */
package com.britetro.cobratv.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A VOD category with its movies, or a live channel group (movies left empty).
 */
public class Category {
    private String id, name, icon;
    /**
     * Starts as an empty list, so getMovies returns a list until setMovies is given null. Groups
     * built by ChannelStore leave it empty.
     */
    private List<Movie> movies = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public List<Movie> getMovies() { return movies; }
    public void setMovies(List<Movie> movies) { this.movies = movies; }
}
