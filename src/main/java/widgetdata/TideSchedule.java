/*
 * Holds one bite-peak window as epoch seconds (start, peak and end) and where the queried moment
 * falls relative to it, all fixed at construction.
 */
package widgetdata;

/** The bite peak window (epoch seconds) and where a moment stands in it. */
public final class TideSchedule {
    /**
     * The model tests show that a moment exactly at a window's end already counts toward the next
     * window, and that OVER means the moment is past the last window's end.
     */
    public enum TidePhase { BEFORE, DURING, OVER }

    private final double startTime;
    private final double peakTime;
    private final double endTime;
    private final TidePhase phase;

    public TideSchedule(double startTime, double peakTime, double endTime, TidePhase phase) {
        this.startTime = startTime;
        this.peakTime = peakTime;
        this.endTime = endTime;
        this.phase = phase;
    }

    public double getStartTime() {
        return startTime;
    }

    public double getPeakTime() {
        return peakTime;
    }

    public double endTime() {
        return endTime;
    }

    public TidePhase getPhase() {
        return phase;
    }
}
