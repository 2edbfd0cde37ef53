/*
 * Registers a method channel on which Dart can call moveTaskToBack, which moves the activity's
 * whole task behind the others and replies with the boolean the platform returns; any other method
 * name gets notImplemented.
 */
package backpress;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/** Lets Dart send the app to the background instead of closing it. */
public final class BackPressBridge {
    public static final String CHANNEL = "com.callenia.diaoyulao.app/back_press";
    public static final BackPressBridge INSTANCE = new BackPressBridge();

    public final void register(Activity activity, BinaryMessenger messenger) {
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler((call, result) -> {
            if ("moveTaskToBack".equals(call.method)) {
                result.success(activity.moveTaskToBack(true));
            } else {
                result.notImplemented();
            }
        });
    }

    private BackPressBridge() {
    }
}
