/*
 * Holds the tide entry in force at a moment, fixed at construction; the model tests expect an
 * empty subtitle when no later entry follows.
 */
package widgetdata;

/** The tide at a moment: the bite level (0–100), the entry's label and what comes next. */
public final class TideReading {
    /**
     * Boxed, so a reading may carry no level.
     */
    private final Integer level;
    private final String title;
    private final String subtitle;

    public TideReading(Integer level, String title, String subtitle) {
        this.level = level;
        this.title = title;
        this.subtitle = subtitle;
    }

    public Integer getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
