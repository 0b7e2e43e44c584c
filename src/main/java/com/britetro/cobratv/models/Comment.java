/*
 * Immutable holder for one review, with every field a string set once in the constructor.
 */
package com.britetro.cobratv.models;

/**
 * A user review of a movie or a series.
 */
public class Comment {
    /**
     * rating is plain text, which CommentAdapter shows followed by a star.
     */
    private final String date, name, comment, rating;

    public Comment(String date, String name, String comment, String rating) {
        this.date = date;
        this.name = name;
        this.comment = comment;
        this.rating = rating;
    }

    public String getDate() { return date; }
    public String getName() { return name; }
    public String getComment() { return comment; }
    public String getRating() { return rating; }
}
