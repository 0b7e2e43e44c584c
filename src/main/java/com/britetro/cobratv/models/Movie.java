/*
 * Plain data holder for a movie or series as the lists and favourites use it.
 */
package com.britetro.cobratv.models;

/**
 * A movie or a series as the VOD lists show it.
 */
public class Movie {
    /**
     * The grid filter compares year exactly and genre ignoring case, and ChannelStore identifies a
     * favourite by id alone.
     */
    private String id, title, icon, catId, year, genre;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getCatId() { return catId; }
    public void setCatId(String catId) { this.catId = catId; }
    public String getYear() { return year; }
    public void setYear(String year) { this.year = year; }
    public String getGenre() { return genre; }
    public void setGenre(String genre) { this.genre = genre; }
}
