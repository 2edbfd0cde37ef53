/*
 * Checks MainActivity's startup and the platform channels it offers to Dart. Each test builds the
 * activity with Robolectric, takes its engine's DartExecutor and calls methods as Dart would,
 * recording the answers in a Reply. The main looper is idled after each call so answers posted to
 * it arrive. The static settings on IdentifierService are reset after every test, so one test's
 * device answers cannot leak into the next.
 */
package com.callenia.diaoyulao.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.cmic.gen.sdk.e.c_2;

import deviceid.AppInitializer;
import idservice.IdentifierService;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import lifecycle.LifecycleBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A channel the app calls into Dart on a back press rather than one it registers; tests
     * install a Dart-side handler on it.
     */
    private static final String BACK_HANDLER = "com.callenia.diaoyulao.app/back_handler";
    private static final String PLATFORM_INFO = "com.callenia.diaoyulao.app/platform_info";
    private static final String OAID = "com.callenia.diaoyulao.app/oaid";
    private static final String BACK_PRESS = "com.callenia.diaoyulao.app/back_press";
    private static final String DEEP_LINK = "com.callenia.diaoyulao.app/deep_link";

    private MainActivity activity;
    private DartExecutor dart;

    @After
    public void resetDevice() {
        IdentifierService.setOaid(null);
        IdentifierService.setAnswerDelayMs(0);
    }

    private MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // would.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        return activity;
    }

    private MainActivity launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Idling after the call delivers answers posted to the main thread; an answer still held back
     * by a delay stays out, which the OAID timeout check relies on.
     */
    private Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        dart.callFromDart(channel, method, arguments, reply);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void startRegistersChannelsDeviceIdAndShortcuts() {
        // Clearing the private prepared flag forces the launch to run the initializer again, so
        // the isPrepared check shows that startup did it.
        ReflectionHelpers.setField(AppInitializer.INSTANCE, "prepared", false);
        launch();
        List<String> channels = new ArrayList<>();
        dart.platformChannels().forEach(channels::add);
        // The exact list and order of registered channels; the back-handler channel is absent
        // because the app only calls it.
        assertEquals(List.of("com.example.fish/tank_widget", BACK_PRESS, DEEP_LINK, PLATFORM_INFO, OAID), channels);
        assertTrue(AppInitializer.INSTANCE.isPrepared());

        Map<String, ShortcutInfo> shortcuts = new HashMap<>();
        for (ShortcutInfo info : activity.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            shortcuts.put(info.getId(), info);
        }
        assertEquals(3, shortcuts.size());
        // The id, short label, icon resource name and deep link of each shortcut; every shortcut
        // opens MainActivity.
        String[][] expected = {
                {"catch", "拍鱼", "shortcut_catch", "diaoyulao://fish-catch/ceremony?from=shortcut&kind=catch"},
                {"tank", "鱼缸", "shortcut_tank", "diaoyulao://atlas/aquarium?from=shortcut&kind=tank"},
                {"dex", "图鉴", "shortcut_dex", "diaoyulao://catch-collect?from=shortcut&kind=dex"}};
        for (String[] e : expected) {
            ShortcutInfo info = shortcuts.get(e[0]);
            assertEquals(e[1], info.getShortLabel().toString());
            assertEquals(e[2], activity.getResources().getResourceEntryName(info.getIcon().getResId()));
            assertEquals(Uri.parse(e[3]), info.getIntent().getData());
            assertEquals(MainActivity.class.getName(), info.getIntent().getComponent().getClassName());
        }
    }

    @Test
    public void backKeyKeepsTheActivityOnlyWhenDartAnswersTrue() {
        // Only a Boolean true answer keeps the activity. False, the string "true", an error and no
        // handler at all must each let it finish.
        MethodChannel.MethodCallHandler[] dartSides = {
                (call, result) -> result.success(true),
                (call, result) -> result.success(false),
                (call, result) -> result.success("true"),
                (call, result) -> result.error("busy", null, null),
                null};
        for (int i = 0; i < dartSides.length; i++) {
            // A fresh launch for each case, so every case starts from an activity that is not
            // finishing.
            launch();
            dart.setDartHandler(BACK_HANDLER, dartSides[i]);
            activity.onBackPressed();
            assertEquals("Dart side " + i, i != 0, activity.isFinishing());
        }
    }

    @Test
    public void platformInfoAnswersManufacturerAndInstaller() {
        launch();
        assertEquals(Build.MANUFACTURER, call(PLATFORM_INFO, "getManufacturer", null).value);
        // No installer is recorded by default, so the answer is null until the shadow package
        // manager is given an install source.
        assertNull(call(PLATFORM_INFO, "getInstallerPackageName", null).value);
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", call(PLATFORM_INFO, "getInstallerPackageName", null).value);
        assertTrue(call(PLATFORM_INFO, "getModel", null).notImplemented);
    }

    @Test
    public void getOaidAnswersOnceWithIdsAndStatus() {
        launch();
        // getOaid takes a certificate argument; a call without one answers with status no_cert.
        Map<String, Object> cert = Map.of("certPem", "-----BEGIN CERTIFICATE-----");
        IdentifierService.setOaid("A1B2");
        Map<?, ?> ok = (Map<?, ?>) call(OAID, "getOaid", cert).value;
        assertEquals("A1B2", ok.get("oaid"));
        assertEquals("ok", ok.get("oaidStatus"));
        assertEquals("", ok.get("imei"));
        assertTrue(ok.get("androidId") instanceof String);

        assertEquals("no_cert", ((Map<?, ?>) call(OAID, "getOaid", null).value).get("oaidStatus"));
        IdentifierService.setOaid(null);
        // With no identifier set, the answer has an empty oaid and status unsupported.
        Map<?, ?> unsupported = (Map<?, ?>) call(OAID, "getOaid", cert).value;
        assertEquals("", unsupported.get("oaid"));
        assertEquals("unsupported", unsupported.get("oaidStatus"));

        IdentifierService.setOaid("A1B2");
        // An 8000 ms service delay against the app's own timeout. Nothing is answered at once, and
        // the timeout status arrives within the first 5 s. When the service replies at 8 s no
        // second answer is sent, so answers stays at 1.
        IdentifierService.setAnswerDelayMs(8000);
        Reply late = call(OAID, "getOaid", cert);
        assertEquals(0, late.answers);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("timeout", ((Map<?, ?>) late.value).get("oaidStatus"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, late.answers);
        assertTrue(call(OAID, "getDeviceId", null).notImplemented);
    }

    @Test
    public void lifecycleEventsReachDartUntilDestroy() {
        // Only created, so the handler is in place before start and resume send their events.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        List<Object> events = new ArrayList<>();
        controller.get().getFlutterEngine().getDartExecutor()
                .setDartHandler(LifecycleBridge.CHANNEL, (call, result) -> events.add(call.arguments));
        controller.start().resume().pause().stop().destroy();
        // Destroy sends no event of its own and ends the forwarding.
        assertEquals(List.of("started", "resumed", "paused", "stopped"), events);
        // Invoking the application's resumed dispatch by reflection after destroy must add
        // nothing, which shows the callback was removed.
        ReflectionHelpers.callInstanceMethod(controller.get().getApplication(), "dispatchActivityResumed",
                ClassParameter.from(Activity.class, controller.get()));
        assertEquals(4, events.size());
        // Detaching an activity that was never attached must not throw.
        LifecycleBridge.INSTANCE.detach(Robolectric.buildActivity(Activity.class).get());
    }

    @Test
    public void dartSendsTheTaskToTheBackground() {
        launch();
        // moveTaskToBack answers true and really moves the task; finish is not offered on this
        // channel.
        assertEquals(true, call(BACK_PRESS, "moveTaskToBack", null).value);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(call(BACK_PRESS, "finish", null).notImplemented);
    }

    @Test
    public void initialLinkIsTheShortcutLinkOrNull() {
        String link = "diaoyulao://atlas/aquarium?from=shortcut&kind=tank";
        // A view intent carrying the shortcut link makes getInitialLink return that link; a plain
        // launcher start returns null.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(link, call(DEEP_LINK, "getInitialLink", null).value);
        launch();
        assertNull(call(DEEP_LINK, "getInitialLink", null).value);
    }

    @Test
    public void sdkLogWritesOnlyAfterItIsSwitchedOn() {
        // The test expects nothing logged under the Auth tag before the switching calls, and
        // afterwards exactly one entry whose message is the text null.
        c_2.a("Auth", "hidden");
        assertTrue(ShadowLog.getLogsForTag("CMCC-SDK:Auth").isEmpty());
        c_2.a(true);
        c_2.a("Auth", null);
        c_2.a(false);
        assertEquals("null", ShadowLog.getLogsForTag("CMCC-SDK:Auth").get(0).msg);
        assertEquals(1, ShadowLog.getLogsForTag("CMCC-SDK:Auth").size());
    }
}
