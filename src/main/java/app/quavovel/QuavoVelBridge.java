/*
 * Exposes the home-screen widget features to Flutter over one method channel. register attaches
 * handleCall to the channel, and handleCall dispatches on the method name: it lists the scene
 * kinds that have placed widgets, reports whether pinning is possible, queues a redraw through
 * TankUpdater, asks the launcher to pin a widget, or returns the files directory path. Pin support
 * and pin requests go through the shared INSTANCE.
 */
package app.quavovel;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

/** Flutter 桥：固定化 / 状态查询。 */
public final class QuavoVelBridge {
    public static final String CHANNEL = "com.example.fish/tank_widget";
    public static final QuavoVelBridge INSTANCE = new QuavoVelBridge();

    public final void register(Context context, BinaryMessenger messenger) {
        Context ctx = context.getApplicationContext();
        // The handler captures the application context rather than the caller's, so the channel
        // keeps no reference to a short-lived Activity.
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler((call, result) -> handleCall(ctx, call, result));
    }

    /**
     * A null or unrecognised method name falls through to notImplemented. Any exception thrown by
     * a branch is reported as a channel error with code "tank_widget" and the exception message.
     */
    public static final void handleCall(Context ctx, MethodCall call, MethodChannel.Result result) {
        try {
            if (call.method != null) {
                switch (call.method) {
                    case "installedKinds": {
                        List<SceneType> installed = new ArrayList<>();
                        // Keeps only kinds with at least one placed widget, in the order
                        // SceneType.all() returns them. The reply is a list of their keys, and it
                        // is empty when no widget is on the home screen.
                        for (SceneType kind : SceneType.all()) {
                            if (kind.widgetIds(ctx).length != 0) {
                                installed.add(kind);
                            }
                        }
                        List<String> keys = new ArrayList<>(installed.size());
                        for (SceneType kind : installed) {
                            keys.add(kind.key());
                        }
                        result.success(keys);
                        return;
                    }
                    case "canPin": {
                        result.success(INSTANCE.canPinWidget(ctx));
                        return;
                    }
                    case "reload": {
                        // The redraw only runs later on TankUpdater's executor, so the true
                        // returned here means the redraw was queued, not that it finished.
                        TankUpdater.INSTANCE.redrawAsync(ctx);
                        result.success(true);
                        return;
                    }
                    case "requestPin": {
                        String kind = call.argument("kind");
                        result.success(INSTANCE.requestPin(ctx, kind));
                        return;
                    }
                    case "containerPath":
                        result.success(ctx.getFilesDir().getAbsolutePath());
                        return;
                    default:
                        break;
                }
            }
            result.notImplemented();
        } catch (Exception ex) {
            result.error("tank_widget", ex.getMessage(), null);
        }
    }

    public final boolean canPinWidget(Context context) {
        // The SDK check short-circuits first, so isRequestPinAppWidgetSupported, which exists only
        // from API 26 (O), is never called on older devices.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported();
    }

    public final boolean requestPin(Context context, String kind) {
        SceneType sceneType;
        // Returns false without asking the system when kind is missing, does not match any
        // SceneType key, or pinning is unsupported. sceneType is only assigned when kind is
        // non-null.
        if ((kind == null || (sceneType = SceneType.fromKey(kind)) == null) || !canPinWidget(context)) {
            return false;
        }
        // The result only says whether the pin request was handed to the launcher. The user can
        // still decline the dialog.
        return AppWidgetManager.getInstance(context).requestPinAppWidget(sceneType.provider(context), null, null);
    }

    private QuavoVelBridge() {
    }
}
