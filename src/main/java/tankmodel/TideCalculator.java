/*
 * Derives the bite-peak window from a tide table. schedule groups consecutive entries at level 70
 * or more into runs and places now before, within or after them. nextTideTime lists the entry
 * times still ahead.
 */
package tankmodel;

import widgetdata.TideSchedule;
import widgetdata.TideSchedule.TidePhase;

import java.util.ArrayList;
import java.util.List;

public final class TideCalculator {
    /** The level from which the fish bite best (the renderer draws it in lime). */
    public static final int PEAK_LEVEL = 70;
    public static final TideCalculator INSTANCE = new TideCalculator();

    /**
     * The bite peak window: the run of entries at PEAK_LEVEL or more that holds at now or comes
     * next, or the last run once all are over; null when the table has none. A run lasts until the
     * entry after it, or until its own last entry when the table ends there.
     */
    public final TideSchedule schedule(TideData data, double now) {
        List<TideData.TideEntry> entries = data == null ? List.of() : data.entries();
        TideSchedule last = null;
        int i = 0;
        while (i < entries.size()) {
            if (!isPeak(entries.get(i))) {
                i++;
                continue;
            }
            TideData.TideEntry first = entries.get(i);
            TideData.TideEntry peak = first;
            // Scans the run, keeping the first entry with the highest level as the peak; i ends on
            // the first non-peak entry or past the end of the table.
            for (; i < entries.size() && isPeak(entries.get(i)); i++) {
                if (entries.get(i).level() > peak.level()) {
                    peak = entries.get(i);
                }
            }
            // A run at the end of the table ends at its own last entry, so a final run of one
            // entry is never DURING. Example: levels 50, 80, 90, 40 at times 100, 200, 300, 400
            // with now at 250 give start 200, peak 300, end 400 and DURING.
            double end = entries.get(Math.min(i, entries.size() - 1)).time();
            TidePhase phase = now < first.time() ? TidePhase.BEFORE : now < end ? TidePhase.DURING : TidePhase.OVER;
            last = new TideSchedule(first.time(), peak.time(), end, phase);
            // An OVER run is kept only as a fallback while later runs are checked.
            if (phase != TidePhase.OVER) {
                return last;
            }
        }
        return last;
    }

    /** The entry times after now, ascending. */
    public final List<Double> nextTideTime(TideData data, double now) {
        List<Double> times = new ArrayList<>();
        for (TideData.TideEntry entry : data == null ? List.<TideData.TideEntry>of() : data.entries()) {
            if (entry.time() > now) {
                times.add(entry.time());
            }
        }
        return times;
    }

    private static boolean isPeak(TideData.TideEntry entry) {
        return entry.level() != null && entry.level() >= PEAK_LEVEL;
    }

    private TideCalculator() {
    }
}
