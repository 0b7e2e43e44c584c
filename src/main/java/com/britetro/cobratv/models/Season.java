/*
 * Plain data holder for a season: id, title and its episodes.
 */
package com.britetro.cobratv.models;

import java.util.List;

public class Season {
    private String id, title;
    /**
     * Null until setEpisodes is called.
     */
    private List<Episode> episodes;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public List<Episode> getEpisodes() { return episodes; }
    public void setEpisodes(List<Episode> episodes) { this.episodes = episodes; }
}
