/*
 * Stand-in for the Flutter engine's FlutterActivity. The engine is a host that this repository does
 * not hold: this is an Activity that creates its engine in onCreate, and nothing more.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a bare engine is made here; the real FlutterActivity also attaches a FlutterView
        // and starts running Dart code.
        flutterEngine = new FlutterEngine();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
