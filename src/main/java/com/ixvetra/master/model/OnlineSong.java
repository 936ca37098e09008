/*
 * Plain holder for one online track, filled field by field through setters and read back through
 * getters; nothing is checked or derived.
 */
package com.ixvetra.master.model;

/** A track from the online music API, with its stream URL and list row type. */
public class OnlineSong {
    private String title;
    private String artist;
    private String imageUrl;
    /**
     * Held as a long but set through an int parameter, so any value stored by setDuration fits the
     * int range; the class fixes no unit.
     */
    private long duration;
    private String permalinkUrl;
    private String streamUrl;
    private int viewType = 0;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getPermalinkUrl() {
        return permalinkUrl;
    }

    public void setPermalinkUrl(String permalinkUrl) {
        this.permalinkUrl = permalinkUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
