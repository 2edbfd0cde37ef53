/*
 * Parses sun.json into two epoch-second times; a missing key becomes NaN through optDouble.
 */
package tankmodel;

import org.json.JSONObject;

/** Today's sunrise and sunset in epoch seconds (sun.json). */
public record SunTimes(double sunriseSeconds, double sunsetSeconds) {
    /** Null when the app saved none. */
    public static SunTimes from(JSONObject json) {
        return json == null ? null : new SunTimes(json.optDouble("sunrise"), json.optDouble("sunset"));
    }
}
