/*
 * Pins TimeFormatter's millisecond conversions: clock text for a duration, a playback percent from
 * position and duration, and the seek position for a percent.
 */
package com.ixvetra.master;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    private final TimeFormatter time = new TimeFormatter();

    @Test
    public void formatDurationShowsHoursOnlyWhenThereAndPadsBelowTen() {
        assertEquals("1:02:05", time.formatDuration(3725000));
        assertEquals("12:34", time.formatDuration(754000));
    }

    @Test
    public void progressPercentCountsWholeSecondsAndZeroDuration() {
        // 30500 of 61000 counts 30 whole seconds of 61, which is 49.2%, so 49 and not 50.
        assertEquals(49, time.progressPercent(30500, 61000));
        assertEquals(0, time.progressPercent(0, 0));
        assertEquals(Integer.MAX_VALUE, time.progressPercent(5000, 0));
    }

    @Test
    public void percentOfDurationRoundsDownToWholeSeconds() {
        // Half of 61 s is 30.5 s, cut down to 30000 ms.
        assertEquals(30000, time.percentOfDuration(50, 61000));
        assertEquals(0, time.percentOfDuration(50, 0));
    }
}
