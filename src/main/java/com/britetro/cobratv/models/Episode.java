/*
 * Plain data holder for an episode's id, its title and one stream URL per quality.
 */
package com.britetro.cobratv.models;

/**
 * One episode; an empty url means that quality is not offered.
 */
public class Episode {
    /**
     * Nothing here checks the URLs, so a caller choosing a quality must test for an empty one
     * itself.
     */
    private String id, title, url480, url720, url1080, url4k;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getUrl480() { return url480; }
    public void setUrl480(String url480) { this.url480 = url480; }
    public String getUrl720() { return url720; }
    public void setUrl720(String url720) { this.url720 = url720; }
    public String getUrl1080() { return url1080; }
    public void setUrl1080(String url1080) { this.url1080 = url1080; }
    public String getUrl4k() { return url4k; }
    public void setUrl4k(String url4k) { this.url4k = url4k; }
}
