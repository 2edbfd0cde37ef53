/*
 * Tests the tank model with fixed inputs. It covers TankCalculator turning TankData, tide and sun
 * times into TankState, TideCalculator finding bite-peak windows and upcoming tide times, and
 * ItemFormatter's layout and text helpers. All times are offsets from the fixed NOW, and the zone
 * is fixed to Shanghai, so formatted clock times do not depend on the machine. The helpers give
 * tank and tide the same tank id, t1, so the tide data always applies to the tank.
 */
package tankmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import widgetdata.DayPhase;
import widgetdata.FishSprite;
import widgetdata.ItemFormatter;
import widgetdata.TankData;
import widgetdata.TankState;
import widgetdata.TideReading;
import widgetdata.TideSchedule;
import widgetdata.TideSchedule.TidePhase;
import widgetdata.Weather;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TankModelTest {
    private static final double NOW = 1_750_000_000; // 2025-06-15 15:06:40 UTC
    private static final TimeZone SHANGHAI = TimeZone.getTimeZone("Asia/Shanghai");
    /**
     * Three fish in a fixed order; the sprites must come back in this order.
     */
    private static final String FISH = "\"fish\":[{\"id\":\"carp\",\"name\":\"鲤鱼\",\"image\":\"carp.png\"},"
            + "{\"id\":\"bass\",\"name\":\"鲈鱼\",\"image\":\"bass.png\"},{\"id\":\"eel\",\"name\":\"鳗鱼\",\"image\":\"eel.png\"}]";

    /**
     * The status is always OK and the tankId t1, the same id the tide helper uses; a null snapshot
     * means the tank was never fed.
     */
    private static TankData tank(String fields, String snapshot) throws Exception {
        return new TankData(new JSONObject("{\"status\":\"OK\",\"tankId\":\"t1\"," + fields + "}"),
                snapshot == null ? null : new JSONObject(snapshot));
    }

    /**
     * MEDIUM size in the Shanghai zone; the helper fails unless exactly one state comes back.
     */
    private static TankState state(TankData data, TideData tide, SunTimes sun, double now) {
        List<TankState> states = TankCalculator.INSTANCE.compute(data, tide, sun, TankSize.MEDIUM, now, SHANGHAI);
        assertEquals(1, states.size());
        return states.get(0);
    }

    private static TideData tide(String entries) throws Exception {
        return TideData.from(new JSONObject("{\"tankId\":\"t1\",\"entries\":[" + entries + "]}"));
    }

    /**
     * Times are cut to whole seconds before they are written.
     */
    private static String entry(double time, String label, int level) {
        return "{\"time\":" + (long) time + ",\"label\":\"" + label + "\",\"level\":" + level + "}";
    }

    @Test
    public void onlyAnOkTankHasAStateWithASpriteInsideTheTankPerFish() throws Exception {
        // EMPTY and LOGGED_OUT give no states at all, even with fish listed, and missing JSON
        // reads as LOGGED_OUT.
        for (String status : new String[]{"EMPTY", "LOGGED_OUT"}) {
            TankData data = new TankData(new JSONObject("{\"status\":\"" + status + "\"," + FISH + "}"), null);
            assertTrue(TankCalculator.INSTANCE.compute(data, null, null, TankSize.LARGE, NOW, SHANGHAI).isEmpty());
        }
        assertEquals(TankData.TankStatus.LOGGED_OUT, new TankData(null, null).getStatus());

        List<FishSprite> sprites = state(tank(FISH, null), null, null, NOW).getSprites();
        assertEquals(3, sprites.size());
        Set<String> places = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            FishSprite s = sprites.get(i);
            assertEquals(List.of("carp", "bass", "eel").get(i), s.getKind());
            assertEquals(s.getKind() + ".png", s.getImageKey());
            // Each sprite's horizontal span, its centre x plus or minus half its scale, must lie
            // strictly inside 0 to 1, as must y. Three distinct places mean no two fish sit on the
            // same spot.
            assertTrue(s.getX() - s.getScale() / 2 > 0 && s.getX() + s.getScale() / 2 < 1);
            assertTrue(s.getY() > 0 && s.getY() < 1);
            places.add(s.getX() + "," + s.getY());
        }
        assertEquals(3, places.size());
    }

    @Test
    public void tideReadingHoldsTheCurrentEntryAndNamesTheNextInTheZone() throws Exception {
        // Entries 600 s before and 3000 s after NOW. At NOW the earlier entry is current, and the
        // subtitle names the next entry with its Shanghai clock time: 50 minutes after 23:06,
        // which gives 23:56.
        TideData table = tide(entry(NOW - 600, "涨潮", 82) + "," + entry(NOW + 3000, "退潮", 30));
        TideReading reading = state(tank(FISH, null), table, null, NOW).getTide();
        assertEquals(Integer.valueOf(82), reading.getLevel());
        assertEquals("涨潮", reading.getTitle());
        assertEquals("退潮 23:56", reading.getSubtitle());
        // At exactly NOW+3000 the later entry is already current, and with nothing after it the
        // subtitle is empty; one second before the first entry there is no reading at all.
        assertEquals("", state(tank(FISH, null), table, null, NOW + 3000).getTide().getSubtitle());
        assertNull(state(tank(FISH, null), table, null, NOW - 601).getTide());
    }

    @Test
    public void weatherCodesGiveWeatherWavesSunAndDimming() throws Exception {
        // Columns are code, expected weather, waves, sun and dimmed. Lower-case windy still maps
        // and adds waves, STORM adds waves and dimming, and only the clear codes show the sun. An
        // unknown code gives null weather and no effects.
        Object[][] cases = {
                {"CLEAR", Weather.CLEAR, false, true, false},
                {"windy", Weather.CLEAR, true, true, false},
                {"CLOUDY", Weather.CLOUDY, false, false, false},
                {"LIGHT_RAIN", Weather.RAIN, false, false, false},
                {"STORM", Weather.RAIN, true, false, true},
                {"FOG", Weather.FOG, false, false, false},
                {"SNOW", Weather.SNOW, false, false, false},
                {"HAIL", null, false, false, false}};
        for (Object[] c : cases) {
            TankState s = state(tank(FISH + ",\"weather\":\"" + c[0] + "\"", null), null, null, NOW);
            assertEquals(c[0] + " weather", c[1], s.getWeather());
            assertEquals(c[0] + " waves", c[2], s.hasWaves());
            assertEquals(c[0] + " sun", c[3], s.hasSun());
            assertEquals(c[0] + " dimmed", c[4], s.isDimmed());
        }
    }

    @Test
    public void dayPhaseFollowsSunriseAndSunset() throws Exception {
        // Sunrise is at NOW and sunset 14 h later. 20 min before sunrise is DAWN, 20 min after
        // sunset is DUSK, and 2 h after sunset or 3 h before sunrise is NIGHT. Without sun times
        // every moment is DAY.
        SunTimes sun = new SunTimes(NOW, NOW + 14 * 3600);
        TankData data = tank(FISH, null);
        assertEquals(DayPhase.DAWN, state(data, null, sun, NOW - 1200).getDayPhase());
        assertEquals(DayPhase.DAY, state(data, null, sun, NOW + 3 * 3600).getDayPhase());
        assertEquals(DayPhase.DUSK, state(data, null, sun, NOW + 14 * 3600 + 1200).getDayPhase());
        assertEquals(DayPhase.NIGHT, state(data, null, sun, NOW + 16 * 3600).getDayPhase());
        assertEquals(DayPhase.NIGHT, state(data, null, sun, NOW - 3 * 3600).getDayPhase());
        assertEquals(DayPhase.DAY, state(data, null, null, NOW - 3 * 3600).getDayPhase());
    }

    @Test
    public void bubblesShowOnlyWhileTheFeedIsRecent() throws Exception {
        // Fed 120 s before NOW at offset 0.4. The bubbles show 120 s after the feed, are gone 720
        // s after it and before the feed time, and never appear without a snapshot.
        String fed = "{\"time\":" + (long) (NOW - 120) + ",\"value\":0.4}";
        assertEquals(Double.valueOf(0.4), state(tank(FISH, fed), null, null, NOW).getBubbleOffset());
        assertNull(state(tank(FISH, fed), null, null, NOW - 121).getBubbleOffset());
        assertNull(state(tank(FISH, fed), null, null, NOW + 600).getBubbleOffset());
        assertNull(state(tank(FISH, null), null, null, NOW).getBubbleOffset());
    }

    @Test
    public void bitePeakIsTheCurrentOrNextRunAtSeventyOrMore() throws Exception {
        // Levels 40, 75, 90, 50, 71 and 20, an hour apart. The first run at 70 or above is 75 then
        // 90, so it starts at +1 h, peaks at the higher +2 h and ends at the next lower entry, +3
        // h. At exactly +3 h that run is over and the single 71 at +4 h becomes the window. At +6
        // h every run is past, the last one having ended at +5 h. A table whose highest level is
        // 69, or no table, gives null.
        double h = 3600;
        TideData table = tide(entry(NOW, "a", 40) + "," + entry(NOW + h, "b", 75) + "," + entry(NOW + 2 * h, "c", 90)
                + "," + entry(NOW + 3 * h, "d", 50) + "," + entry(NOW + 4 * h, "e", 71) + "," + entry(NOW + 5 * h, "f", 20));
        TideSchedule before = TideCalculator.INSTANCE.schedule(table, NOW + 10);
        assertEquals(TidePhase.BEFORE, before.getPhase());
        assertEquals(NOW + h, before.getStartTime(), 0);
        assertEquals(NOW + 2 * h, before.getPeakTime(), 0);
        assertEquals(NOW + 3 * h, before.endTime(), 0);
        assertEquals(TidePhase.DURING, TideCalculator.INSTANCE.schedule(table, NOW + 2.5 * h).getPhase());
        TideSchedule second = TideCalculator.INSTANCE.schedule(table, NOW + 3 * h);
        assertEquals(TidePhase.BEFORE, second.getPhase());
        assertEquals(NOW + 4 * h, second.getPeakTime(), 0);
        TideSchedule over = TideCalculator.INSTANCE.schedule(table, NOW + 6 * h);
        assertEquals(TidePhase.OVER, over.getPhase());
        assertEquals(NOW + 5 * h, over.endTime(), 0);
        assertNull(TideCalculator.INSTANCE.schedule(tide(entry(NOW, "a", 69)), NOW));
        assertNull(TideCalculator.INSTANCE.schedule(TideData.from(null), NOW));
    }

    @Test
    public void nextTideTimesAreTheLaterEntriesAscending() throws Exception {
        // Entries out of order; only those after NOW come back, sorted: +300, then +900.
        TideData table = tide(entry(NOW + 900, "b", 10) + "," + entry(NOW - 900, "a", 10) + "," + entry(NOW + 300, "c", 10));
        assertEquals(List.of(NOW + 300, NOW + 900), TideCalculator.INSTANCE.nextTideTime(table, NOW));
    }

    @Test
    public void itemFormatterPlacesCardsAndWritesRecords() {
        // Card centres are (2i+1)/(2n); for n = 3 that gives 1/6, 1/2 and 5/6.
        assertEquals(List.of(0.5), ItemFormatter.INSTANCE.splitWeights(1));
        assertEquals(List.of(0.25, 0.75), ItemFormatter.INSTANCE.splitWeights(2));
        assertEquals(List.of(1 / 6.0, 0.5, 5 / 6.0), ItemFormatter.INSTANCE.splitWeights(3));
        // Whole lengths drop the .0, and a record with weight 0 gets its name alone, without the
        // kg part.
        assertEquals("52", ItemFormatter.INSTANCE.formatTag(52.0));
        assertEquals("52.5", ItemFormatter.INSTANCE.formatTag(52.5));
        assertEquals("翘嘴 · 1.2kg", ItemFormatter.INSTANCE.formatLine(new TankData.FishRecord("q.png", 52, 1.2, "翘嘴", "06-01")));
        assertEquals("翘嘴", ItemFormatter.INSTANCE.formatLine(new TankData.FishRecord("q.png", 52, 0, "翘嘴", "06-01")));
    }
}
