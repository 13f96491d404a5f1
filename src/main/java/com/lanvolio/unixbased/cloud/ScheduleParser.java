package com.lanvolio.unixbased.cloud;

import java.util.ArrayList;
import java.util.List;

/**
 * Record and event schedule of one channel for one day, built hour by hour from the per-minute
 * marks of the search index (a non-zero char marks a minute). The spans are start/end pairs in
 * milliseconds of the day, the form TimelineView.setRecords/setEvents take.
 */
public class ScheduleParser {
    private final boolean[] recordMinutes = new boolean[24 * 60];
    private final boolean[] eventMinutes = new boolean[24 * 60];

    public ScheduleParser() {
    }

    /** Copies the marks of one hour; the buffers may be reused by the caller afterwards. */
    public void buildSchedule(int hour, char[] records, char[] events) {
        if (hour < 0 || hour > 23) return;
        for (int m = 0; m < 60; m++) {
            recordMinutes[hour * 60 + m] = records != null && m < records.length && records[m] != 0;
            eventMinutes[hour * 60 + m] = events != null && m < events.length && events[m] != 0;
        }
    }

    public long[] getRecords() {
        return toSpans(recordMinutes);
    }

    public long[] getEvents() {
        return toSpans(eventMinutes);
    }

    private static long[] toSpans(boolean[] minutes) {
        List<Long> spans = new ArrayList<>();
        int start = -1;
        for (int i = 0; i <= minutes.length; i++) {
            boolean on = i < minutes.length && minutes[i];
            if (on && start < 0) {
                start = i;
            } else if (!on && start >= 0) {
                spans.add(start * 60000L);
                spans.add(i * 60000L);
                start = -1;
            }
        }
        long[] result = new long[spans.size()];
        for (int i = 0; i < result.length; i++) result[i] = spans.get(i);
        return result;
    }
}
