/*
 * Reads the JSON files and images the app wrote into its files directory, and writes the feed
 * snapshot back there. Every JSON read goes through readJson, which turns a missing or malformed
 * file into null. Each parser has its own null case: a logged-out TankData, an empty TideData, or
 * no SunTimes. The snapshot written by saveSnapshot is read again by loadTankData on the next
 * draw.
 */
package app.quavovel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

import tankmodel.SunTimes;
import tankmodel.TideData;
import widgetdata.TankData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reads what the app saved in its container (the files dir) and saves the feed snapshot. */
public final class TankAssets {
    public static final String TANK_FILE = "tank.json";
    public static final String TIDE_FILE = "tide.json";
    public static final String SUN_FILE = "sun.json";
    public static final String SNAPSHOT_FILE = "snapshot.json";
    public static final TankAssets INSTANCE = new TankAssets();

    /** A logged-out tank when the app saved none. */
    public final TankData loadTankData(Context context) {
        // tank.json decides the status; the snapshot supplies the last feed time and value, both
        // NaN when there is no snapshot.
        return new TankData(readJson(context, TANK_FILE), readJson(context, SNAPSHOT_FILE));
    }

    /** The saved tide table, or an empty one. */
    public final TideData fallbackTideData(Context context) {
        return TideData.from(readJson(context, TIDE_FILE));
    }

    public final SunTimes sunTimes(Context context) {
        return SunTimes.from(readJson(context, SUN_FILE));
    }

    /** The feed: its time in epoch seconds and the bubbles' place. */
    public final void saveSnapshot(Context context, double seconds, double value) throws IOException, JSONException {
        String json = new JSONObject().put("time", seconds).put("value", value).toString();
        // Replaces any previous snapshot; org.json rejects a NaN or infinite number with
        // JSONException before the file is touched.
        Files.write(new File(context.getFilesDir(), SNAPSHOT_FILE).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** The saved image, downsampled so that its longer side is at most maxSide; null when absent. */
    public final Bitmap loadBitmap(Context context, String name, int maxSide) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        String path = new File(context.getFilesDir(), name).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the dimensions; a missing or undecodable file leaves them
        // non-positive, and the method then returns null.
        BitmapFactory.decodeFile(path, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        if (longer <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while the integer-divided longer side still exceeds maxSide: a
        // longer side of 2000 with maxSide 500 goes 1, 2, 4 and decodes at 500.
        while (longer / options.inSampleSize > maxSide) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    private static JSONObject readJson(Context context, String name) {
        try {
            byte[] bytes = Files.readAllBytes(new File(context.getFilesDir(), name).toPath());
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private TankAssets() {
    }
}
