/*
 * Parses tide.json into a tank id and a list of entries kept sorted by time, and answers which
 * entry holds at a given moment.
 */
package tankmodel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** A tank's tide table (tide.json): entries by time, each holding until the next one. */
public record TideData(String tankId, List<TideEntry> entries) {
    public TideData {
        // The list is copied before sorting, so any input list works; the stable sort keeps equal
        // times in input order, and entryAt then picks the later of them.
        entries = new ArrayList<>(entries);
        entries.sort(Comparator.comparingDouble(TideEntry::time));
    }

    /** time in epoch seconds; level 0–100, null when the entry has none. */
    public record TideEntry(double time, String label, Integer level) {
    }

    /** The saved table, or an empty one when json is null. */
    public static TideData from(JSONObject json) {
        List<TideEntry> entries = new ArrayList<>();
        JSONArray array = json == null ? null : json.optJSONArray("entries");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject e = array.optJSONObject(i);
            // A missing time becomes NaN, which sorts last and never holds; a level that is
            // present but not a number reads as 0.
            entries.add(new TideEntry(e.optDouble("time"), e.optString("label"), e.has("level") ? e.optInt("level") : null));
        }
        return new TideData(json == null ? null : json.optString("tankId", null), entries);
    }

    /** The entry that holds at seconds: the last one at or before it, null before the first. */
    public TideEntry entryAt(double seconds) {
        TideEntry at = null;
        for (TideEntry entry : entries) {
            if (entry.time() <= seconds) {
                at = entry;
            }
        }
        return at;
    }
}
