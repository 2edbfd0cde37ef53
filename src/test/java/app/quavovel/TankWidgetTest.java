/*
 * Drives the home-screen tank widgets end to end under Robolectric. Each test writes the JSON
 * files the app reads from its files directory and places widgets through the shadow
 * AppWidgetManager. It then waits for background drawing with settle() and checks the drawn
 * bitmap's pixels, view visibility, the links opened by clicks, scheduled alarms or method-channel
 * answers. The solid red fish image saved before every test lets a pixel scan tell whether fish
 * were drawn. Within a test, the files directory, the ids handed out from nextId and the pending
 * tick alarm carry over from step to step.
 */
package app.quavovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.callenia.diaoyulao.app.MainActivity;
import com.callenia.diaoyulao.app.R;
import com.callenia.diaoyulao.app.Reply;

import io.flutter.embedding.engine.dart.DartExecutor;

import widgetdata.TankData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TankWidgetTest {
    /**
     * An exact ARGB value, so shows() can detect the fish image with a single pixel match.
     */
    private static final int FISH_RED = Color.RED;
    /**
     * The colour the feed test expects at a pixel covered by the bubbles.
     */
    private static final int BUBBLE_LIME = Color.rgb(198, 255, 61);

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    /**
     * The updater's clock at the start of the test, in seconds; every tide, sun and snapshot time
     * is written relative to it.
     */
    private double now;
    /**
     * Each placed widget takes a fresh id, so two widgets placed in one test never share an id.
     */
    private int nextId = 1000;

    @Before
    public void saveImages() throws Exception {
        now = TankUpdater.INSTANCE.nowSeconds();
        // A 200 by 100 solid red image; the downsampling test relies on its 200-pixel width.
        Bitmap fish = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        fish.eraseColor(FISH_RED);
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "carp.png"))) {
            fish.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void write(String name, String json) throws Exception {
        Files.writeString(new File(app.getFilesDir(), name).toPath(), json);
    }

    /**
     * Writes tank.json for tank t1 with clear weather, one carp and one record. The status and vip
     * arguments decide whether widgets show fish, are locked or show the empty state.
     */
    private void tank(String status, boolean vip) throws Exception {
        write("tank.json", "{\"status\":\"" + status + "\",\"vip\":" + vip + ",\"tankId\":\"t1\",\"weather\":\"CLEAR\","
                + "\"fish\":[{\"id\":\"carp\",\"name\":\"鲤鱼\",\"image\":\"carp.png\"}],"
                + "\"records\":[{\"image\":\"carp.png\",\"length\":52.5,\"weight\":1.2,\"name\":\"鲤鱼\",\"date\":\"06-01\"}]}");
    }

    /** A tide table whose bite peak runs from start to end seconds from now. */
    private void tide(double start, double end) throws Exception {
        // Writes three entries: level 40 two hours ago, 85 at start and 20 at end. With the
        // threshold of 70 shown in the model tests, the bite window runs from start to end, so
        // tide(-600, 1200) puts now inside a window that closes in 1200 seconds.
        write("tide.json", "{\"tankId\":\"t1\",\"entries\":[{\"time\":" + (now - 7200) + ",\"label\":\"平潮\",\"level\":40},"
                + "{\"time\":" + (now + start) + ",\"label\":\"涨潮\",\"level\":85},"
                + "{\"time\":" + (now + end) + ",\"label\":\"退潮\",\"level\":20}]}");
    }

    /** Places a widget as a launcher does: binds an id, then the update broadcast reaches the provider. */
    private int place(SceneType kind) throws Exception {
        int id = nextId++;
        shadowOf(manager).bindAppWidgetId(id, kind.provider(app));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(kind.provider(app))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // The broadcast only sets drawing going, so the views are read only after settling.
        settle();
        return id;
    }

    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting on an empty task lets drawing submitted earlier finish first, provided the
        // executor runs tasks in order. The second idle then delivers whatever that drawing posts
        // back to the main thread.
        TankUpdater.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id, int viewId) {
        return shadowOf(manager).getViewFor(id).findViewById(viewId);
    }

    /**
     * The bitmap the provider put on tank_image; the casts throw if a drawable other than a
     * BitmapDrawable is set there.
     */
    private Bitmap drawn(int id) {
        return ((BitmapDrawable) ((ImageView) view(id, R.id.tank_image)).getDrawable()).getBitmap();
    }

    /**
     * Scans every pixel for an exact ARGB match, returns true at the first hit and false when the
     * colour never appears.
     */
    private static boolean shows(Bitmap bitmap, int color) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            if (pixel == color) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clicks the widget root and returns the data URI of the activity it started. Each call takes
     * that intent off Robolectric's queue, so a tap never reads an earlier tap's link.
     */
    private String tap(int id) {
        view(id, android.R.id.background).performClick();
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    /**
     * Peeks at the earliest scheduled alarm without removing it; the tests expect the updater to
     * keep a single tick alarm.
     */
    private ScheduledAlarm tick() {
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    @Test
    public void everyKindIsDrawnFromTheSavedData() throws Exception {
        // A VIP tank with a bite window that opened 600 s ago and closes 1200 s from now, so the
        // countdown kind has something to count down.
        tank("OK", true);
        tide(-600, 1200);
        int countdownId = 0;
        for (SceneType kind : SceneType.all()) {
            int id = place(kind);
            // Remembers the countdown widget's id for the checks that follow the loop.
            countdownId = kind == SceneType.COUNTDOWN ? id : countdownId;
            Bitmap bitmap = drawn(id);
            assertEquals(kind.key(), (int) kind.width(), bitmap.getWidth());
            assertEquals(kind.key(), (int) kind.height(), bitmap.getHeight());
            assertTrue(kind.key(), shows(bitmap, FISH_RED));
            // Only the two larger kinds offer the feed button; every other kind must hide it.
            boolean feed = kind == SceneType.MEDIUM || kind == SceneType.LARGE;
            assertEquals(kind.key(), feed ? View.VISIBLE : View.GONE, view(id, R.id.feed_button).getVisibility());
            Chronometer countdown = (Chronometer) view(id, R.id.countdown);
            assertEquals(kind.key(), kind == SceneType.COUNTDOWN ? View.VISIBLE : View.GONE, countdown.getVisibility());
            // A VIP tap opens the vip link, tagged with the kind's linkKey.
            assertEquals("diaoyulao://vip?from=widget&kind=" + kind.linkKey(), tap(id));
        }
        Chronometer countdown = (Chronometer) view(countdownId, R.id.countdown);
        assertTrue(countdown.isCountDown());
        // The chronometer base is in elapsedRealtime milliseconds, and the window end is 1200 s
        // away, within 2 s of drift.
        assertEquals(1200, (countdown.getBase() - SystemClock.elapsedRealtime()) / 1000.0, 2);

        // With the window moved to 1200–2400 s ahead, now falls before it, so the countdown must
        // hide after a redraw.
        tide(1200, 2400);
        TankUpdater.INSTANCE.redrawAsync(app);
        settle();
        assertEquals(View.GONE, view(countdownId, R.id.countdown).getVisibility());

        // The options give a minimum width of 250 and a maximum height of 300. The redrawn bitmap
        // must take exactly those as its size in place of the kind's default.
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300);
        manager.updateAppWidgetOptions(countdownId, size);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(SceneType.COUNTDOWN.provider(app))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, countdownId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size));
        settle();
        assertEquals(250, drawn(countdownId).getWidth());
        assertEquals(300, drawn(countdownId).getHeight());
    }

    @Test
    public void lockedEmptyAndLoggedOutWidgetsHideTheTankAndLinkOn() throws Exception {
        // For a non-VIP tank, medium still shows its fish while the ace and countdown kinds must
        // not, and taps go to the aquarium link carrying the widget's kind.
        tank("OK", false);
        int medium = place(SceneType.MEDIUM);
        int ace = place(SceneType.ACE);
        int countdown = place(SceneType.COUNTDOWN);
        assertTrue(shows(drawn(medium), FISH_RED));
        assertFalse(shows(drawn(ace), FISH_RED));
        assertFalse(shows(drawn(countdown), FISH_RED));
        assertEquals("diaoyulao://atlas/aquarium?from=widget&kind=medium", tap(medium));
        assertEquals("diaoyulao://atlas/aquarium?from=widget&kind=ace", tap(ace));

        // With EMPTY status there are no fish and no feed button, and the tap link becomes the
        // catch ceremony with kind=empty rather than the widget's own kind.
        tank("EMPTY", false);
        TankUpdater.INSTANCE.redrawAsync(app);
        settle();
        assertFalse(shows(drawn(medium), FISH_RED));
        assertEquals(View.GONE, view(medium, R.id.feed_button).getVisibility());
        assertEquals("diaoyulao://fish-catch/ceremony?from=widget&kind=empty", tap(medium));

        // Once tank.json is gone, the feed button stays hidden and the tap returns to the aquarium
        // link with the widget's own kind.
        assertTrue(new File(app.getFilesDir(), "tank.json").delete());
        TankUpdater.INSTANCE.redrawAsync(app);
        settle();
        assertEquals(View.GONE, view(medium, R.id.feed_button).getVisibility());
        assertEquals("diaoyulao://atlas/aquarium?from=widget&kind=medium", tap(medium));
    }

    @Test
    public void feedSavesASnapshotAndRedrawsTheTanksWithBubbles() throws Exception {
        tank("OK", true);
        int medium = place(SceneType.MEDIUM);
        int ace = place(SceneType.ACE);
        // Both bitmaps are captured before feeding, so the ace's identity and the medium's pixels
        // can be compared afterwards.
        Bitmap aceBefore = drawn(ace);
        Bitmap hungry = drawn(medium);

        view(medium, R.id.feed_button).performClick();
        settle();
        // Feeding writes snapshot.json with the feed time in seconds, within 5 s of now, and a
        // bubble offset in [0.25, 0.75).
        JSONObject snapshot = new JSONObject(Files.readString(new File(app.getFilesDir(), "snapshot.json").toPath()));
        assertEquals(now, snapshot.getDouble("time"), 5);
        double value = snapshot.getDouble("value");
        assertTrue(value >= 0.25 && value < 0.75);
        // The probe point is 12 px left of the offset and a fifth of the way down; with value 0.5
        // on a 400 px wide bitmap that is x = 188. The pixel must not be lime before feeding and
        // must be exactly lime after.
        int x = (int) (value * hungry.getWidth()) - 12;
        int y = (int) (0.2 * hungry.getHeight());
        assertTrue(hungry.getPixel(x, y) != BUBBLE_LIME);
        assertEquals(BUBBLE_LIME, drawn(medium).getPixel(x, y));
        // The same instance means feeding never redrew the ace widget.
        assertSame(aceBefore, drawn(ace));
    }

    @Test
    public void tickIsSetForTheNextHalfHourSunsetOrTideTime() throws Exception {
        tank("OK", true);
        place(SceneType.MEDIUM);
        // The first tick goes to the next half-hour boundary: a whole multiple of 1,800,000 ms,
        // later than now and at most 1805 s away, set as a wall-clock RTC alarm.
        double halfHour = tick().triggerAtTime / 1000.0;
        assertEquals(0, tick().triggerAtTime % 1_800_000);
        assertTrue(halfHour > now && halfHour <= now + 1805);
        assertEquals(AlarmManager.RTC, tick().type);

        // The saved sunset sits 90 s before the midpoint between now and the half hour, and the
        // next tick is expected at that midpoint, that is, 90 s after the saved sunset. With 1200
        // s to the half hour, sunset is saved at now+510 and the tick lands at now+600.
        double sunset = now + (halfHour - now) / 2;
        write("sun.json", "{\"sunrise\":" + (now - 36000) + ",\"sunset\":" + (sunset - 90) + "}");
        // Firing the alarm makes the app redraw and schedule the next tick, which now takes the
        // earlier sunset time over the half hour.
        shadowOf(alarms).fireAlarm(tick());
        settle();
        assertEquals((long) (sunset * 1000), tick().triggerAtTime, 1);

        // Tide entries a quarter of the way to the half hour and at the half hour itself. With
        // 1200 s left, the first is now+300, earlier than the sunset tick, so once a countdown
        // widget is placed the tick moves there and only one alarm remains.
        tide((halfHour - now) / 4, halfHour - now);
        place(SceneType.COUNTDOWN);
        assertEquals((long) ((now + (halfHour - now) / 4) * 1000), tick().triggerAtTime, 1);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void tickIsCancelledWithoutATankWidget() throws Exception {
        tank("OK", true);
        // The tick alarm is set by hand with the updater's own tick broadcast. Placing only the
        // two ace kinds must then cancel it instead of leaving it pending.
        alarms.set(AlarmManager.RTC, (long) (now * 1000) + 60_000, TankUpdater.INSTANCE.createBroadcast(app, TankUpdater.ACTION_TICK));
        place(SceneType.ACE);
        place(SceneType.ACE_SMALL);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void savedDataIsReadForItsTankAndImagesDownsampled() throws Exception {
        // Truncated JSON must read as a logged-out tank instead of throwing.
        write("tank.json", "{\"status\":\"OK\"");
        assertEquals(TankData.TankStatus.LOGGED_OUT, TankAssets.INSTANCE.loadTankData(app).getStatus());
        tank("OK", true);
        tide(-600, 1200);
        TankData data = TankAssets.INSTANCE.loadTankData(app);
        // Tide data counts only when its tankId matches the tank: three entries for t1, and none
        // once tide.json names t2.
        assertEquals(3, TideDataSource.INSTANCE.load(app, data, now).entries().size());
        write("tide.json", "{\"tankId\":\"t2\",\"entries\":[{\"time\":" + now + ",\"label\":\"涨潮\",\"level\":85}]}");
        assertTrue(TideDataSource.INSTANCE.load(app, data, now).entries().isEmpty());
        // The fallback read still yields one entry, matching the single entry now in tide.json.
        assertEquals(1, TankAssets.INSTANCE.fallbackTideData(app).entries().size());

        // Loading the 200-pixel image for a 120-pixel target must shrink it to between 60 and 120,
        // for example by halving to 100. A 200 target keeps the full width, and a file that does
        // not exist gives null.
        Bitmap carp = TankAssets.INSTANCE.loadBitmap(app, "carp.png", 120);
        assertTrue(carp.getWidth() <= 120 && carp.getWidth() >= 60);
        assertEquals(200, TankAssets.INSTANCE.loadBitmap(app, "carp.png", 200).getWidth());
        assertNull(TankAssets.INSTANCE.loadBitmap(app, "pike.png", 200));
    }

    @Test
    public void tankWidgetChannelAnswersDart() throws Exception {
        tank("OK", true);
        // Building MainActivity supplies the engine whose Dart executor carries the channel calls
        // below.
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        String channel = QuavoVelBridge.CHANNEL;
        int cube = place(SceneType.CUBE);

        place(SceneType.MEDIUM);
        Reply installed = new Reply();
        // installedKinds lists medium before cube even though cube was placed first, so the answer
        // follows a fixed kind order rather than placement order.
        dart.callFromDart(channel, "installedKinds", null, installed);
        assertEquals(List.of("medium", "cube"), installed.value);

        Reply canPin = new Reply();
        dart.callFromDart(channel, "canPin", null, canPin);
        // Pinning is reported as unsupported until the shadow manager allows it.
        assertEquals(false, canPin.value);
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        // Pairs of argument and expected answer: a known kind pins, while an unknown kind or null
        // arguments answer false.
        Object[][] pins = {{Map.of("kind", "cube"), true}, {Map.of("kind", "tide"), false}, {null, false}};
        for (Object[] pin : pins) {
            Reply reply = new Reply();
            dart.callFromDart(channel, "requestPin", pin[0], reply);
            assertEquals(String.valueOf(pin[0]), pin[1], reply.value);
        }
        Reply badKind = new Reply();
        // A kind that is not a string is answered with error code tank_widget rather than false.
        dart.callFromDart(channel, "requestPin", Map.of("kind", 3), badKind);
        assertEquals("tank_widget", badKind.errorCode);

        Bitmap before = drawn(cube);
        Reply reload = new Reply();
        dart.callFromDart(channel, "reload", null, reload);
        settle();
        assertEquals(true, reload.value);
        // reload answers true and redraws, so the cube's bitmap becomes a new instance.
        assertNotSame(before, drawn(cube));

        Reply path = new Reply();
        dart.callFromDart(channel, "containerPath", null, path);
        // containerPath is the files directory, where all the JSON and images used in these tests
        // are kept.
        assertEquals(app.getFilesDir().getAbsolutePath(), path.value);
        Reply unknown = new Reply();
        // An unknown method name is answered with notImplemented.
        dart.callFromDart(channel, "pin", null, unknown);
        assertTrue(unknown.notImplemented);
    }
}
