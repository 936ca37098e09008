/*
 * Plain holder for one bundled song, filled and read through setters and getters with no checks;
 * MusicActivity plays the source under mp3/ and loads the lyric file as an asset path.
 */
package com.ixvetra.master.model;

/** A song bundled in the assets: title, mp3 file name, lyric asset path and list row type. */
public class AssetSong {
    private String title;
    private String source;
    private String lyricFile;
    /**
     * Row type starts at 0 unless setViewType changes it.
     */
    private int viewType = 0;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getLyricFile() {
        return lyricFile;
    }

    public void setLyricFile(String lyricFile) {
        this.lyricFile = lyricFile;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
