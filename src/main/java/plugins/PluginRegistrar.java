/*
 * Registers a method channel that answers getInitialLink with the data URI string of the
 * activity's intent; other methods get notImplemented.
 */
package plugins;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/** The deep-link plugin: Dart reads the link the activity was opened with. */
public final class PluginRegistrar {
    public static final String DEEP_LINK_CHANNEL = "com.callenia.diaoyulao.app/deep_link";
    public static final PluginRegistrar INSTANCE = new PluginRegistrar();

    public final void register(Activity activity, BinaryMessenger messenger) {
        new MethodChannel(messenger, DEEP_LINK_CHANNEL).setMethodCallHandler((call, result) -> {
            // The intent is read when Dart asks, not at registration, so the answer reflects the
            // intent the activity holds at that moment.
            if ("getInitialLink".equals(call.method)) {
                // A shortcut or widget link, or null for a plain launch.
                result.success(activity.getIntent().getDataString());
            } else {
                result.notImplemented();
            }
        });
    }

    private PluginRegistrar() {
    }
}
