/*
 * Picks the tide table for the tank being drawn by comparing the saved table's tankId with the
 * tank's own.
 */
package app.quavovel;

import android.content.Context;

import tankmodel.TideData;
import widgetdata.TankData;

/** The tide table for the tank being drawn. */
public final class TideDataSource {
    public static final TideDataSource INSTANCE = new TideDataSource();

    /** The saved table when it belongs to this tank (same tankId), else an empty one. */
    public final TideData load(Context context, TankData tankData, double nowSeconds) {
        TideData saved = TankAssets.INSTANCE.fallbackTideData(context);
        // A null tank id never matches, not even a table saved without an id; the fallback is an
        // empty table whose tankId is null.
        return tankData.getTankId() != null && tankData.getTankId().equals(saved.tankId()) ? saved : TideData.from(null);
    }

    private TideDataSource() {
    }
}
