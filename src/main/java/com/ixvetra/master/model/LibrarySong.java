/*
 * Plain holder for one device audio file, filled through setters with no checks.
 */
package com.ixvetra.master.model;

/** An audio file on the device's storage: title, file path and list row type. */
public class LibrarySong {
    private String title;
    /**
     * Absolute file path, played as-is under the lib category.
     */
    private String path;
    private int viewType = 0;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
