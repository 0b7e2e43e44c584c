/*
 * Plain data holder for one live channel, filled by ChannelSync.refresh from the kept channel
 * JSON.
 */
package com.britetro.cobratv.models;

/**
 * A live channel; catId is the id of its group.
 */
public class Channel {
    /**
     * catId must equal a group's id for ChannelStore.getChannelsByCategory to find the channel.
     * refresh fills every field with optString, so none of them is null there.
     */
    private String id, name, url, logo, catId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getLogo() { return logo; }
    public void setLogo(String logo) { this.logo = logo; }
    public String getCatId() { return catId; }
    public void setCatId(String catId) { this.catId = catId; }
}
