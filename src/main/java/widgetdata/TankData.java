/*
 * Parses tank.json and the feed snapshot into the view that the widget code reads. Every field is
 * read once in the constructor with org.json's opt getters, so missing keys turn into defaults.
 * Those defaults are LOGGED_OUT status, false VIP, null strings, an empty fish list and NaN feed
 * values. A null tank file therefore yields a logged-out tank with no fish.
 */
package widgetdata;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What the app saved for the widgets (tank.json), with the last feed snapshot. */
public final class TankData {
    public enum TankStatus { OK, EMPTY, LOGGED_OUT }

    private final TankStatus status;
    private final boolean vip;
    private final String tankId;
    private final String weatherCode;
    private final String backgroundName;
    private final Map<String, TankImageSet> layouts;
    private final List<FishInfo> fishInfos = new ArrayList<>();
    private final List<FishRecord> fishRecords;
    private final double feedSeconds;
    private final double feedValue;

    /**
     * tank: the saved tank.json, or null when there is none (logged out). snapshot: the last feed
     * {time, value}, or null.
     */
    public TankData(JSONObject tank, JSONObject snapshot) {
        JSONObject json = tank == null ? new JSONObject() : tank;
        // Only the exact upper-case OK and EMPTY are recognised; lower case, unknown or missing
        // status all mean LOGGED_OUT.
        status = switch (json.optString("status")) {
            case "OK" -> TankStatus.OK;
            case "EMPTY" -> TankStatus.EMPTY;
            default -> TankStatus.LOGGED_OUT;
        };
        vip = json.optBoolean("vip");
        // Null, not an empty string, when the key is missing; TideDataSource treats a null id as
        // matching no table.
        tankId = json.optString("tankId", null);
        weatherCode = json.optString("weather", null);
        backgroundName = json.optString("background", null);
        JSONObject sets = json.optJSONObject("layouts");
        // Absent layouts stay null, which differs from a present but empty object, since that
        // gives an empty map.
        if (sets == null) {
            layouts = null;
        } else {
            layouts = new LinkedHashMap<>();
            // Only these three sizes are read, in this order, which the LinkedHashMap keeps; other
            // keys in layouts are ignored. They match SceneType's keys for MEDIUM, LARGE and CUBE.
            for (String key : new String[]{"medium", "large", "cube"}) {
                JSONObject set = sets.optJSONObject(key);
                if (set != null) {
                    layouts.put(key, new TankImageSet(set.optString("main", null), set.optString("secondary", null)));
                }
            }
        }
        JSONArray fish = json.optJSONArray("fish");
        // An absent fish array leaves the list empty, never null.
        for (int i = 0; fish != null && i < fish.length(); i++) {
            JSONObject f = fish.optJSONObject(i);
            fishInfos.add(new FishInfo(f.optString("id"), f.optString("name"), f.optString("image")));
        }
        JSONArray records = json.optJSONArray("records");
        // Unlike fish, absent records give null rather than an empty list.
        if (records == null) {
            fishRecords = null;
        } else {
            fishRecords = new ArrayList<>();
            for (int i = 0; i < records.length(); i++) {
                JSONObject r = records.optJSONObject(i);
                // A missing length or weight defaults to 0; formatLine then leaves out the weight.
                fishRecords.add(new FishRecord(r.optString("image"), r.optDouble("length", 0), r.optDouble("weight", 0),
                        r.optString("name"), r.optString("date")));
            }
        }
        // NaN both when there is no snapshot and when the snapshot lacks the key; TankCalculator's
        // feed window then never shows bubbles.
        feedSeconds = snapshot == null ? Double.NaN : snapshot.optDouble("time");
        feedValue = snapshot == null ? Double.NaN : snapshot.optDouble("value");
    }

    public TankStatus getStatus() {
        return status;
    }

    public boolean isVip() {
        return vip;
    }

    public String getTankId() {
        return tankId;
    }

    public String getWeatherCode() {
        return weatherCode;
    }

    public String backgroundName() {
        return backgroundName;
    }

    /** Image sets by tank size key (medium, large, cube), or null when the app saved none. */
    public Map<String, TankImageSet> layouts() {
        return layouts;
    }

    /**
     * Returns the backing list itself.
     */
    public List<FishInfo> getFishInfos() {
        return fishInfos;
    }

    public List<FishRecord> getFishRecords() {
        return fishRecords;
    }

    /** Time of the last feed in epoch seconds, NaN when none was saved. */
    public double getFeedSeconds() {
        return feedSeconds;
    }

    public double getFeedValue() {
        return feedValue;
    }

    /**
     * The main and secondary image names for one tank size; either may be null.
     */
    public static final class TankImageSet {
        private final String main;
        private final String secondary;

        public TankImageSet(String main, String secondary) {
            this.main = main;
            this.secondary = secondary;
        }

        public String mainName() {
            return main;
        }

        public String secondaryName() {
            return secondary;
        }
    }

    /**
     * One fish from the fish array; missing fields read as empty strings.
     */
    public static final class FishInfo {
        private final String id;
        private final String name;
        private final String image;

        public FishInfo(String id, String name, String image) {
            this.id = id;
            this.name = name;
            this.image = image;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }
    }

    /** A VIP catch record: length in cm and weight in kg. */
    public static final class FishRecord {
        private final String image;
        private final double length;
        private final double weight;
        private final String name;
        private final String date;

        public FishRecord(String image, double length, double weight, String name, String date) {
            this.image = image;
            this.length = length;
            this.weight = weight;
            this.name = name;
            this.date = date;
        }

        public String getImage() {
            return image;
        }

        public double getLength() {
            return length;
        }

        public double getWeight() {
            return weight;
        }

        public String getName() {
            return name;
        }

        public String getDate() {
            return date;
        }
    }
}
