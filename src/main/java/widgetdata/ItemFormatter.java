/*
 * Pure helpers for the ace cabinet's cards: evenly spaced column centres and number-and-name
 * labels.
 */
package widgetdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Texts and places of the ace cabinet's cards. */
public final class ItemFormatter {
    public static final ItemFormatter INSTANCE = new ItemFormatter();

    /** Centre of each of count cards as a fraction of the width: equal columns. */
    public final List<Double> splitWeights(int count) {
        List<Double> weights = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Three cards give 1/6, 1/2 and 5/6; a count of zero gives an empty list.
            weights.add((i + 0.5) / count);
        }
        return weights;
    }

    /** The length shown before "cm": whole numbers without decimals, others with one. */
    public final String formatTag(double lengthCm) {
        // 12.0 gives 12, 12.34 gives 12.3, and 12.96 rounds to 13.0.
        return lengthCm == Math.rint(lengthCm) ? String.valueOf((long) lengthCm) : String.format(Locale.ROOT, "%.1f", lengthCm);
    }

    /** The record's name, with its weight when one was saved. */
    public final String formatLine(TankData.FishRecord record) {
        // A weight of 0, which TankData stores when none was saved, leaves the name alone; a
        // weight of 2.5 gives the name followed by · 2.5kg.
        return record.getWeight() > 0 ? record.getName() + " · " + formatTag(record.getWeight()) + "kg" : record.getName();
    }

    private ItemFormatter() {
    }
}
