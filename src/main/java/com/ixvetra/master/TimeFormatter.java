/*
 * Converts millisecond durations to clock text, and converts between playback positions and whole
 * percentages.
 */
package com.ixvetra.master;

public class TimeFormatter {

    public String formatDuration(long duration) {
        int hours = (int) (duration / (60 * 60 * 1000));
        int minutes = (int) (duration % (60 * 60 * 1000) / (60 * 1000));
        int seconds = (int) (duration % (60 * 1000) / 1000);
        String formatted = "";
        // Hours appear only when nonzero and are not padded, while minutes and seconds are padded
        // to two digits: 65000 ms gives "01:05" and 3661000 ms gives "1:01:01".
        if (hours > 0) formatted += hours + ":";
        if (minutes < 10) formatted += "0" + minutes;
        else formatted += minutes;
        formatted += ":";
        if (seconds < 10) formatted += "0" + seconds;
        else formatted += seconds;
        return formatted;
    }

    public int progressPercent(long current, long duration) {
        int currentPosition = (int) (current / 1000);
        int totalDuration = (int) (duration / 1000);
        // Both values are cut to whole seconds first: 30500 of 120000 ms gives 30/120, so the
        // result is 25.
        return (int) ((double) currentPosition / totalDuration * 100);
    }

    public int percentOfDuration(int percent, int duration) {
        duration = duration / 1000;
        // Works in whole seconds: 25 percent of 200500 ms uses 200 s and gives 50000.
        return (int) (percent / 100.0 * duration) * 1000;
    }

}
