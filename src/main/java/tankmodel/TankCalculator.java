/*
 * Turns parsed tank data into the one drawable TankState: fish at fixed spots set by their index,
 * the weather from the code, a day phase from sunrise and sunset, the tide reading and the feed
 * bubbles. Every helper gets the same now, in epoch seconds.
 */
package tankmodel;

import app.quavovel.TankRenderer;

import widgetdata.DayPhase;
import widgetdata.FishSprite;
import widgetdata.TankData;
import widgetdata.TankState;
import widgetdata.TideReading;
import widgetdata.Weather;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class TankCalculator {
    /** Bubbles show for this long after a feed. */
    public static final double FEED_SECONDS = 600;
    /** Dawn and dusk last this long on either side of sunrise and sunset. */
    public static final double TWILIGHT_SECONDS = 1800;
    public static final TankCalculator INSTANCE = new TankCalculator();

    /** No state unless the tank is OK; else one state at now. */
    public final List<TankState> compute(TankData data, TideData tide, SunTimes sun, TankSize size, double now, TimeZone tz) {
        if (data.getStatus() != TankData.TankStatus.OK) {
            return Collections.emptyList();
        }
        List<FishSprite> sprites = new ArrayList<>();
        List<TankData.FishInfo> fish = data.getFishInfos();
        for (int i = 0; i < fish.size(); i++) {
            // Golden-ratio steps spread the fish over the lower part of the tank; a fish's place
            // depends only on its index, so redraws keep it still.
            double x = 0.12 + 0.76 * ((0.3 + i * 0.618034) % 1);
            // Fish 0 sits at x 0.348, y 0.64 and fish 1 at about x 0.818, y 0.823; x always stays
            // between 0.12 and 0.88, and y between 0.4 and 0.88.
            double y = 0.4 + 0.48 * ((0.5 + i * 0.381966) % 1);
            // Odd-indexed fish are flipped, and every third fish (index 2, 5, and so on) is a
            // front sprite.
            sprites.add(new FishSprite(fish.get(i).getId(), fish.get(i).getImage(), x, y, size.spriteScale(), i % 2 == 1, i % 3 == 2));
        }
        // Upper-casing with Locale.ROOT lets a saved storm or windy code match in any letter case;
        // a null code becomes empty.
        String code = data.getWeatherCode() == null ? "" : data.getWeatherCode().toUpperCase(Locale.ROOT);
        Weather weather = Weather.fromCode(code);
        DayPhase phase = dayPhase(sun, now);
        boolean storm = code.equals("STORM");
        double sinceFeed = now - data.getFeedSeconds();
        // A NaN feed time (no snapshot) or a future one fails both tests and gives null; fed at
        // 1000 with now at 1300 gives 300 seconds, so the bubbles take the feed value.
        Double bubbles = sinceFeed >= 0 && sinceFeed < FEED_SECONDS ? data.getFeedValue() : null;
        return Collections.singletonList(new TankState(data.getTankId(), sprites, reading(tide, now, tz), weather, phase,
                storm || code.equals("WINDY"), weather == Weather.CLEAR && phase == DayPhase.DAY, storm, bubbles));
    }

    /** The entry that holds at now, with the next entry's label and local time as subtitle. */
    private static TideReading reading(TideData tide, double now, TimeZone tz) {
        TideData.TideEntry at = tide == null ? null : tide.entryAt(now);
        if (at == null) {
            return null;
        }
        String subtitle = "";
        for (TideData.TideEntry entry : tide.entries()) {
            // The entries come sorted, so the first later one is the next change; with none later
            // the subtitle stays empty.
            if (entry.time() > now) {
                subtitle = entry.label() + " " + TankRenderer.INSTANCE.formatClock(entry.time(), tz);
                break;
            }
        }
        return new TideReading(at.level(), at.label(), subtitle);
    }

    private static DayPhase dayPhase(SunTimes sun, double now) {
        if (sun == null) {
            return DayPhase.DAY;
        }
        // Dawn is tested first, so a moment inside both windows counts as dawn; with sunrise at
        // 21600 and now at 20000 the gap is 1600, within 1800.
        if (Math.abs(now - sun.sunriseSeconds()) <= TWILIGHT_SECONDS) {
            return DayPhase.DAWN;
        }
        if (Math.abs(now - sun.sunsetSeconds()) <= TWILIGHT_SECONDS) {
            return DayPhase.DUSK;
        }
        // A NaN sunrise or sunset from a missing key fails these comparisons, which gives NIGHT.
        return now > sun.sunriseSeconds() && now < sun.sunsetSeconds() ? DayPhase.DAY : DayPhase.NIGHT;
    }

    private TankCalculator() {
    }
}
