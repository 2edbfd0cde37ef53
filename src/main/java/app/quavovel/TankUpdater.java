/*
 * Rebuilds every placed home-screen widget on one background thread. Broadcast and Flutter entry
 * points hand work to the single-thread executor, so updates never overlap. Each update runs
 * updateWidgets, which finds the kinds that have placed widgets and loads tank and tide data once.
 * It builds one QuavoVelState per kind with buildState and buildImages, renders a RemoteViews for
 * each widget id with buildViews, and finally calls scheduleTick to arm or cancel the next wake-up
 * alarm. Entry points that take a BroadcastReceiver keep the broadcast alive with goAsync and
 * finish it when the work ends.
 */
package app.quavovel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.callenia.diaoyulao.app.MainActivity;
import com.callenia.diaoyulao.app.R;
import com.callenia.diaoyulao.app.quavovel.TankMediumProvider;

import tankmodel.SunTimes;
import tankmodel.TankCalculator;
import tankmodel.TankSize;
import tankmodel.TideCalculator;
import tankmodel.TideData;
import widgetdata.FishSprite;
import widgetdata.TankData;
import widgetdata.TankState;
import widgetdata.TideSchedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

/** 小组件刷新总控。 */
public final class TankUpdater {
    public static final String ACTION_FEED = "com.callenia.diaoyulao.app.quavovel.FEED";
    public static final String ACTION_TICK = "com.callenia.diaoyulao.app.quavovel.TICK";
    public static final float MAX_BITMAP_DIM = 1000.0F;
    public static final TankUpdater INSTANCE = new TankUpdater();
    /**
     * A single worker thread runs every refresh and redraw in submission order, so two updates
     * never render or write the snapshot at the same time.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Process-wide cache of the scaled logo, filled on the first successful loadIcon.
     */
    public static Bitmap icon;
    public static final String TAG = "QuavoVel";

    public final void refreshAsync(BroadcastReceiver receiver, Context context) {
        // goAsync keeps the broadcast alive after onReceive returns. The PendingResult must be
        // finished, which refresh does in its finally block.
        BroadcastReceiver.PendingResult result = receiver.goAsync();
        Context ctx = context.getApplicationContext();
        executor.execute(() -> refresh(ctx, result));
    }

    public static final void refresh(Context ctx, BroadcastReceiver.PendingResult result) {
        try {
            // Saves a snapshot with the current time and a random fraction drawn from [0.25, 0.75)
            // before any widget is redrawn.
            TankAssets.INSTANCE.saveSnapshot(ctx, INSTANCE.nowSeconds(), ThreadLocalRandom.current().nextDouble(0.25d, 0.75d));
            List<SceneType> kinds = new ArrayList<>();
            // Only non-ACE kinds are redrawn on this path. ACE widgets keep their last image.
            for (SceneType kind : SceneType.all()) {
                if (!kind.isAce()) {
                    kinds.add(kind);
                }
            }
            INSTANCE.updateWidgets(ctx, kinds);
        } catch (Throwable th) {
            Log.w(TAG, "喂鱼失败", th);
        } finally {
            // Runs on success and on failure, so the pending broadcast is always completed.
            result.finish();
        }
    }

    public final void redrawAsync(Context context) {
        Context ctx = context.getApplicationContext();
        executor.execute(() -> redraw(ctx));
    }

    public static final void redraw(Context ctx) {
        try {
            // Redraws every kind. Kinds without placed widgets are dropped inside updateWidgets.
            INSTANCE.updateWidgets(ctx, SceneType.all());
        } catch (Throwable th) {
            Log.w(TAG, "重画失败", th);
        }
    }

    public final void redrawKindsAsync(BroadcastReceiver receiver, Context context, List<? extends SceneType> kinds) {
        BroadcastReceiver.PendingResult result = receiver.goAsync();
        Context ctx = context.getApplicationContext();
        executor.execute(() -> redrawKinds(ctx, kinds, result));
    }

    public static final void redrawKinds(Context ctx, List<? extends SceneType> kinds, BroadcastReceiver.PendingResult result) {
        try {
            INSTANCE.updateWidgets(ctx, kinds);
        } catch (Throwable th) {
            Log.w(TAG, "重画失败", th);
        } finally {
            result.finish();
        }
    }

    public final RemoteViews buildViews(Context context, AppWidgetManager manager, int widgetId, QuavoVelState st, double nowSeconds) {
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        Bundle opts = manager.getAppWidgetOptions(widgetId);
        // The width comes from the minimum width option and the height from the maximum height
        // option. When either is missing or zero, both fall back to the kind's declared size.
        float wDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        float hDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        if (!(wDp > 0.0f) || !(hDp > 0.0f)) {
            wDp = st.getSceneType().width();
            hDp = st.getSceneType().height();
        }
        // Caps the bitmap's longer side at MAX_BITMAP_DIM pixels. For example, with density 3 and
        // a 400x200 dp widget, 1000/400 = 2.5 is below 3, so the bitmap is 1000x500 px rather than
        // 1200x600.
        float renderScale = Math.min(density, MAX_BITMAP_DIM / Math.max(wDp, hDp));
        float corner = 16.0f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later the system widget corner radius is used, converted from
            // pixels to dp. Older versions keep 16 dp.
            corner = res.getDimension(android.R.dimen.system_app_widget_background_radius) / density;
        }
        Bitmap bmp = TankRenderer.INSTANCE.renderTankBitmap(st, wDp, hDp, renderScale, corner);
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.tank_widget);
        v.setImageViewBitmap(R.id.tank_image, bmp);
        // Tapping the widget background opens the app at the deep link chosen by buildDeepLink.
        v.setOnClickPendingIntent(android.R.id.background, createActivityIntent(context, buildDeepLink(st)));
        v.setViewVisibility(R.id.feed_button, st.showFeed() ? View.VISIBLE : View.GONE);
        if (st.showFeed()) {
            v.setOnClickPendingIntent(R.id.feed_button, createBroadcast(context, ACTION_FEED));
        }
        TideSchedule tideSchedule = st.getSchedule();
        if (st.showCountdown() && tideSchedule != null) {
            v.setTextViewTextSize(R.id.countdown, TypedValue.COMPLEX_UNIT_DIP, TankRenderer.BIG_SIZE);
            // Milliseconds until the tide schedule ends. Adding this to elapsedRealtime gives the
            // chronometer a base in the future, which it counts down to.
            long mUntil = (long) ((tideSchedule.endTime() - nowSeconds) * 1000.0d);
            v.setChronometer(R.id.countdown, SystemClock.elapsedRealtime() + mUntil, null, true);
            v.setChronometerCountDown(R.id.countdown, true);
            v.setViewVisibility(R.id.countdown, View.VISIBLE);
        } else {
            // Resets and stops the chronometer before hiding it, so a view reused from an earlier
            // countdown update does not keep ticking.
            v.setChronometer(R.id.countdown, SystemClock.elapsedRealtime(), null, false);
            v.setViewVisibility(R.id.countdown, View.GONE);
        }
        return v;
    }

    public final QuavoVelState buildState(Context context, SceneType k, TankData tankData, TideData tideData, SunTimes sunTimes, double nowSeconds, TimeZone tz) {
        // ACE kinds skip the tank and tide computation. They render fish images at 360 px rather
        // than 320 and carry no tank state, tide label, schedule or time zone.
        if (k.isAce()) {
            Map<String, Bitmap> bitmaps = new LinkedHashMap<>();
            // The LinkedHashSet removes repeated image names while keeping their first order, so
            // each bitmap is decoded once. Names whose bitmap fails to load are left out of the
            // map.
            for (String name : new LinkedHashSet<>(TankRenderer.INSTANCE.fishImageNames(tankData, k == SceneType.ACE_SMALL))) {
                Bitmap bitmap = TankAssets.INSTANCE.loadBitmap(context, name, 360);
                if (bitmap != null) {
                    bitmaps.put(name, bitmap);
                }
            }
            return new QuavoVelState(k, tankData, null, null, buildImages(context, tankData, k.tank(), bitmaps), null, null);
        }
        List<TankState> states = TankCalculator.INSTANCE.compute(tankData, tideData, sunTimes, k.tank(), nowSeconds, tz);
        // Only the first computed tank state is used. An empty result leaves tank null and the
        // sprite list empty.
        TankState tank = states.isEmpty() ? null : states.get(0);
        List<FishSprite> fishes = tank == null ? null : tank.getSprites();
        if (fishes == null) {
            fishes = Collections.emptyList();
        }
        List<String> imageNames = new ArrayList<>(fishes.size());
        for (FishSprite fish : fishes) {
            imageNames.add(fish.getImageKey());
        }
        Map<String, Bitmap> bitmaps = new LinkedHashMap<>();
        for (String name : new LinkedHashSet<>(imageNames)) {
            Bitmap bitmap = TankAssets.INSTANCE.loadBitmap(context, name, 320);
            if (bitmap != null) {
                bitmaps.put(name, bitmap);
            }
        }
        String tideLabel;
        TideData.TideEntry entryAt;
        // A tide label is only set when the tank has an id, tide data exists and an entry covers
        // the current time. Otherwise it stays null.
        if ((tank != null ? tank.tankId() : null) != null && tideData != null && (entryAt = tideData.entryAt(nowSeconds)) != null) {
            tideLabel = entryAt.label();
        } else {
            tideLabel = null;
        }
        // Only the COUNTDOWN kind gets a tide schedule, and buildViews needs that schedule to show
        // the countdown.
        TideSchedule schedule = k == SceneType.COUNTDOWN ? TideCalculator.INSTANCE.schedule(tideData, nowSeconds) : null;
        return new QuavoVelState(k, tankData, tank, tideLabel, buildImages(context, tankData, k.tank(), bitmaps), schedule, tz);
    }

    public final TankImages buildImages(Context context, TankData tankData, TankSize size, Map<String, Bitmap> map) {
        // COUNTDOWN uses the medium layout.
        String key = switch (size) {
            case MEDIUM, COUNTDOWN -> "medium";
            case LARGE -> "large";
            case CUBE -> "cube";
        };
        Map<String, TankData.TankImageSet> layouts = tankData.layouts();
        // When the data has no image set for this layout key, the single background image is used
        // instead: 600 px for CUBE and 1350 px for the others, with no secondary image.
        TankData.TankImageSet set = layouts == null ? null : layouts.get(key);
        if (set == null) {
            Bitmap background = TankAssets.INSTANCE.loadBitmap(context, tankData.backgroundName(), size == TankSize.CUBE ? 600 : 1350);
            return new TankImages(background, map, null);
        }
        Bitmap main = TankAssets.INSTANCE.loadBitmap(context, set.mainName(), 1400);
        // The secondary image is loaded only when the main one loaded, so the pair is never
        // half-present with a missing main.
        return new TankImages(main, map, main == null ? null : TankAssets.INSTANCE.loadBitmap(context, set.secondaryName(), 1400));
    }

    public final Bitmap loadIcon(Context context) {
        Bitmap cached = icon;
        if (cached != null) {
            return cached;
        }
        try {
            Resources res = context.getResources();
            Bitmap local = BitmapFactory.decodeResource(res, R.drawable.widget_logo);
            if (local != null) {
                Bitmap scaled = Bitmap.createScaledBitmap(local, 72, 72, true);
                // createScaledBitmap can return the source itself when it is already 72x72. The
                // original is recycled only when a new bitmap was made.
                if (scaled != local) {
                    local.recycle();
                }
                icon = scaled;
                return scaled;
            }
            // A failed decode or exception returns null without caching, so the next call tries
            // again.
            return null;
        } catch (Throwable th) {
            return null;
        }
    }

    public final void updateWidgets(Context context, List<? extends SceneType> list) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Map<SceneType, int[]> idsByKind = new LinkedHashMap<>();
        for (SceneType kind : list) {
            // Fetches the placed widget ids once per kind. Those kinds with no ids are then
            // filtered out, and iteration keeps the caller's order.
            idsByKind.put(kind, kind.widgetIds(context));
        }
        // 只保留已经放到桌面上的种类
        Map<SceneType, int[]> dueMap = new LinkedHashMap<>();
        for (Map.Entry<SceneType, int[]> entry : idsByKind.entrySet()) {
            if (entry.getValue().length != 0) {
                dueMap.put(entry.getKey(), entry.getValue());
            }
        }
        double nowSeconds = nowSeconds();
        TankData tankData = TankAssets.INSTANCE.loadTankData(context);
        Set<SceneType> dueKinds = dueMap.keySet();
        boolean needsTide = false;
        // Live tide data is loaded only when at least one placed kind is non-ACE. Otherwise the
        // cheaper fallback tide data is enough for scheduling.
        for (SceneType kind : dueKinds) {
            if (!kind.isAce()) {
                needsTide = true;
                break;
            }
        }
        TideData tideData = needsTide ? TideDataSource.INSTANCE.load(context, tankData, nowSeconds) : TankAssets.INSTANCE.fallbackTideData(context);
        if (!dueMap.isEmpty()) {
            TankRenderer.INSTANCE.setLogo(loadIcon(context));
            SunTimes sunTimes = TankAssets.INSTANCE.sunTimes(context);
            TimeZone tz = TimeZone.getDefault();
            for (Map.Entry<SceneType, int[]> entry : dueMap.entrySet()) {
                SceneType kind = entry.getKey();
                int[] ids = entry.getValue();
                // The state is built once per kind and shared by all widget ids of that kind. Only
                // the sizing in buildViews differs per widget.
                QuavoVelState state = buildState(context, kind, tankData, tideData, sunTimes, nowSeconds, tz);
                for (int id : ids) {
                    // Each widget is updated in its own try block, so one failing render is logged
                    // and the remaining widgets still update.
                    try {
                        appWidgetManager.updateAppWidget(id, buildViews(context, appWidgetManager, id, state, nowSeconds));
                    } catch (Exception e) {
                        Log.w(TAG, "更新小组件失败 " + kind.key(), e);
                    }
                }
            }
        }
        // Runs even when no widget was due, so the alarm gets cancelled once no non-ACE widget
        // remains.
        scheduleTick(context, tideData);
    }

    public final void scheduleTick(Context context, TideData tideData) {
        AlarmManager mgr = context.getSystemService(AlarmManager.class);
        if (mgr == null) {
            return;
        }
        // The same action always yields the same request code and intent, so this PendingIntent
        // matches any earlier tick alarm and cancel or setWindow replaces it.
        PendingIntent pi = createBroadcast(context, ACTION_TICK);
        List<SceneType> kinds = SceneType.all();
        if (kinds.isEmpty()) {
            mgr.cancel(pi);
            return;
        }
        // Only non-ACE widgets need periodic ticks. If none are placed, the alarm is cancelled.
        boolean noneActive = true;
        for (SceneType k : kinds) {
            if (!k.isAce()) {
                if (k.widgetIds(context).length != 0) {
                    noneActive = false;
                    break;
                }
            }
        }
        if (noneActive) {
            mgr.cancel(pi);
            return;
        }
        double now = nowSeconds();
        // 默认在下一个整半小时唤醒
        double at = (Math.floor(now / 1800.0d) + 1) * 1800.0d;
        SunTimes sunTimes = TankAssets.INSTANCE.sunTimes(context);
        if (sunTimes != null) {
            // Sunset plus 90 seconds replaces the half-hour time only when it lies strictly
            // between now and that time.
            double sunset = sunTimes.sunsetSeconds() + 90.0d;
            if (sunset > now && sunset < at) {
                at = sunset;
            }
        }
        // When a COUNTDOWN widget is placed, the first upcoming tide time wins if it comes earlier
        // than the chosen time.
        if (SceneType.COUNTDOWN.widgetIds(context).length != 0) {
            List<Double> nextTideTimes = TideCalculator.INSTANCE.nextTideTime(tideData, now);
            Double next = nextTideTimes.isEmpty() ? null : nextTideTimes.get(0);
            if (next != null) {
                double nextAt = next.doubleValue();
                if (nextAt < at) {
                    at = nextAt;
                }
            }
        }
        // RTC does not wake a sleeping device, and the 60-second window lets the system batch the
        // alarm. The time is converted from seconds to milliseconds.
        mgr.setWindow(AlarmManager.RTC, (long) (at * 1000.0d), 60000L, pi);
    }

    // Kotlin 默认参数入口：tideData 缺省为 null
    public static void scheduleTick$default(TankUpdater updater, Context context, TideData tideData, int mask, Object marker) {
        // Bit 2 of the mask means tideData was omitted, so null is passed in its place.
        updater.scheduleTick(context, (mask & 2) != 0 ? null : tideData);
    }

    public final PendingIntent createActivityIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri), context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the link's hash as the request code gives each distinct link its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes an existing one for the same link.
        int requestCode = uri.hashCode();
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public final PendingIntent createBroadcast(Context context, String action) {
        // Feed and tick broadcasts both go to TankMediumProvider, and the action string tells them
        // apart.
        Intent intent = new Intent(context, TankMediumProvider.class).setAction(action);
        int requestCode = action.hashCode();
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public final double nowSeconds() {
        // Wall-clock time in fractional seconds. Every time comparison in this class uses this
        // unit.
        return ((double) System.currentTimeMillis()) / 1000.0d;
    }

    public final String buildDeepLink(QuavoVelState st) {
        // VIP state takes precedence. Otherwise an EMPTY tank opens the empty-tank link, and any
        // other status opens the aquarium link. The VIP and aquarium links carry the kind's link
        // key.
        return st.isVip() ? "diaoyulao://vip?from=widget&kind=" + st.getSceneType().linkKey() : st.getData().getStatus() == TankData.TankStatus.EMPTY ? "diaoyulao://fish-catch/ceremony?from=widget&kind=empty" : "diaoyulao://atlas/aquarium?from=widget&kind=" + st.getSceneType().linkKey();
    }

    private TankUpdater() {
    }
}
