/*
 * Forwards an activity's started, resumed, paused and stopped events to Dart as onLifecycleChanged
 * calls on a method channel. attach registers callbacks on the Application and remembers them for
 * that activity, and detach unregisters them. Because attach always detaches first, attaching the
 * same activity twice leaves one registration instead of sending each event twice.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.WeakHashMap;

/** Sends an activity's lifecycle events to Dart while it is attached. */
public final class LifecycleBridge {
    public static final String CHANNEL = "com.callenia.diaoyulao.app/lifecycle";
    public static final LifecycleBridge INSTANCE = new LifecycleBridge();

    /**
     * Holds the callbacks registered for each activity, so detach can unregister exactly that
     * object.
     */
    private final Map<Activity, Application.ActivityLifecycleCallbacks> attached = new WeakHashMap<>();

    public final void attach(Activity activity, BinaryMessenger messenger) {
        detach(activity);
        MethodChannel channel = new MethodChannel(messenger, CHANNEL);
        // Registered on the application, which reports every activity: only this one's events go on.
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            private void send(Activity a, String event) {
                if (a == activity) {
                    // No reply callback is given, so Dart's answer, or the lack of one, is
                    // ignored.
                    channel.invokeMethod("onLifecycleChanged", event, null);
                }
            }

            // The create, save-state and destroy events are not forwarded.
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
                send(a, "started");
            }

            @Override
            public void onActivityResumed(Activity a) {
                send(a, "resumed");
            }

            @Override
            public void onActivityPaused(Activity a) {
                send(a, "paused");
            }

            @Override
            public void onActivityStopped(Activity a) {
                send(a, "stopped");
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        };
        attached.put(activity, callbacks);
        activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    /** Accepts an activity that was never attached. */
    public final void detach(Activity activity) {
        // Removing the entry means a second detach finds nothing and unregisters nothing.
        Application.ActivityLifecycleCallbacks callbacks = attached.remove(activity);
        if (callbacks != null) {
            // Must be the same instance that was registered, or the application keeps sending
            // events to it.
            activity.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        }
    }

    private LifecycleBridge() {
    }
}
