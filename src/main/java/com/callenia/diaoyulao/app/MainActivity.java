/*
 * Hosts the Flutter UI and connects it to platform services. onCreate ends the splash screen,
 * publishes three launcher shortcuts, runs AppInitializer and enables WebView debugging in
 * debuggable builds. Then, only if the engine exposes a messenger, it creates the back-handler
 * channel, registers the bridges and answers Dart calls for install source, manufacturer and
 * device ids. backHandlerChannel is the state onCreate shares with onBackPressed, which hands each
 * back press to Dart before any default handling. onDestroy detaches LifecycleBridge before the
 * activity is torn down.
 */
package com.callenia.diaoyulao.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import deviceid.AppInitializer;
import deviceid.OaidProvider;

import backpress.BackPressBridge;

import plugins.PluginRegistrar;

import lifecycle.LifecycleBridge;

import app.quavovel.QuavoVelBridge;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MainActivity extends FlutterActivity {
    /**
     * Set once in onCreate after a messenger is found and never cleared afterwards. onBackPressed
     * checks it to decide whether a back press goes to Dart.
     */
    @Nullable
    public MethodChannel backHandlerChannel;

    @NotNull
    public final String backHandlerChannelName = "com.callenia.diaoyulao.app/back_handler";
    @NotNull
    public final String platformInfoChannelName = "com.callenia.diaoyulao.app/platform_info";
    @NotNull
    public final String oaidChannelName = "com.callenia.diaoyulao.app/oaid";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and above the listener removes the splash view as soon as exit begins, so
            // no exit animation plays.
            getSplashScreen().setOnExitAnimationListener(it -> it.remove());
        }
        // Shortcuts and initialisation run before the engine check, so they happen even when
        // onCreate returns early below.
        setupDynamicShortcuts();
        AppInitializer.INSTANCE.initialize(getApplication());
        // 仅在可调试构建中启用 WebView 远程调试。
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            try {
                // The setting is static and applies to the whole process. Any exception is only
                // printed, so the rest of onCreate still runs.
                WebView.setWebContentsDebuggingEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FlutterEngine flutterEngine = getFlutterEngine();
        DartExecutor dartExecutor = flutterEngine != null ? flutterEngine.getDartExecutor() : null;
        BinaryMessenger binaryMessenger = dartExecutor != null ? dartExecutor.getBinaryMessenger() : null;
        // With no attached engine, nothing below runs and backHandlerChannel stays null.
        // onBackPressed then does nothing at all, not even the default back.
        if (binaryMessenger == null) return;

        backHandlerChannel = new MethodChannel(binaryMessenger, backHandlerChannelName);

        LifecycleBridge.INSTANCE.attach(this, binaryMessenger);
        QuavoVelBridge.INSTANCE.register(this, binaryMessenger);

        BackPressBridge.INSTANCE.register(this, binaryMessenger);

        PluginRegistrar.INSTANCE.register(this, binaryMessenger);

        // 注册平台信息通道：安装来源与设备厂商
        MethodChannel platformInfoChannel = new MethodChannel(binaryMessenger, platformInfoChannelName);
        platformInfoChannel.setMethodCallHandler((call, result) -> {
            if ("getInstallerPackageName".equals(call.method)) {
                // getInstallerPackage yields null when no installer is recorded or the lookup
                // throws. That null reaches Dart as-is, whereas a null manufacturer is turned into
                // an empty string.
                result.success(getInstallerPackage());
            } else if ("getManufacturer".equals(call.method)) {
                result.success(Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
            } else {
                result.notImplemented();
            }
        });

        // 注册 OAID 获取通道
        MethodChannel oaidChannel = new MethodChannel(binaryMessenger, oaidChannelName);
        oaidChannel.setMethodCallHandler((call, result) -> {
            if ("getOaid".equals(call.method)) {
                // call.argument returns null when Dart omits certPem, and that null is passed on
                // to requestOaid unchanged.
                String certPem = call.argument("certPem");
                OaidProvider.INSTANCE.requestOaid(
                        getApplicationContext(),
                        certPem,
                        5000L,
                        (oaid, oaidStatus) -> {
                            result.success(buildDeviceIds(oaid, oaidStatus));
                            return Unit.INSTANCE;
                        }
                );
            } else {
                result.notImplemented();
            }
        });
    }

    @SuppressLint("HardwareIds")
    public Map<String, Object> buildDeviceIds(String oaid, String oaidStatus) {
        String androidId;
        try {
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null) androidId = "";
        } catch (Exception e) {
            androidId = "";
        }
        return MapsKt.mapOf(
                TuplesKt.to("oaid", oaid),
                TuplesKt.to("androidId", androidId),
                TuplesKt.to("imei", ""),
                TuplesKt.to("oaidStatus", oaidStatus)
        );
    }

    /**
     * API 30 and above uses getInstallSourceInfo, and older releases use getInstallerPackageName.
     * Any exception, such as the package not being found, turns into null.
     */
    public String getInstallerPackage() {
        try {
            PackageManager pm = getPackageManager();
            String packageName = getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm.getInstallSourceInfo(packageName).getInstallingPackageName();
            } else {
                return pm.getInstallerPackageName(packageName);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public void setupDynamicShortcuts() {
        // Dynamic shortcuts exist from API 25 on. setDynamicShortcuts replaces the whole dynamic
        // set, so each launch republishes exactly these three. An exception while building any one
        // of them skips publishing all of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                ShortcutManager sm = getSystemService(ShortcutManager.class);
                if (sm != null) {
                    List<ShortcutInfo> shortcuts = CollectionsKt.listOf(
                            createShortcut(this, "catch", AppResources.StringResources.shortcutCatch, AppResources.DrawableResources.shortcutCatch, "diaoyulao://fish-catch/ceremony?from=shortcut&kind=catch"),
                            createShortcut(this, "tank", AppResources.StringResources.shortcutTank, AppResources.DrawableResources.shortcutTank, "diaoyulao://atlas/aquarium?from=shortcut&kind=tank"),
                            createShortcut(this, "dex", AppResources.StringResources.shortcutDex, AppResources.DrawableResources.shortcutDex, "diaoyulao://catch-collect?from=shortcut&kind=dex")
                    );
                    sm.setDynamicShortcuts(shortcuts);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static ShortcutInfo createShortcut(MainActivity activity, String id, int shortLabelRes, int iconRes, String uri) {
        // The intent names MainActivity explicitly and carries the shortcut URI as its data.
        // CLEAR_TOP with SINGLE_TOP makes an instance already in the task receive the intent
        // through onNewIntent instead of a new copy being stacked.
        return new ShortcutInfo.Builder(activity, id)
                .setShortLabel(activity.getString(shortLabelRes))
                .setIcon(Icon.createWithResource(activity, iconRes))
                .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri), activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP))
                .build();
    }

    // 先询问 Dart 侧是否拦截返回键，未拦截时执行默认返回
    @Override
    public void onBackPressed() {
        if (backHandlerChannel != null) {
            // The reply arrives asynchronously, so the back decision waits for Dart. Only a reply
            // equal to Boolean.TRUE suppresses the default back; false, null or any other value,
            // such as the string "true", runs it.
            backHandlerChannel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    if (!Boolean.TRUE.equals(result)) {
                        callSuperOnBackPressed();
                    }
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    callSuperOnBackPressed();
                }

                @Override
                public void notImplemented() {
                    callSuperOnBackPressed();
                }
            });
        }
    }

    /**
     * Inside the anonymous Result, a bare super would refer to that class's own superclass. This
     * method lets the Result reach the inherited FlutterActivity handler instead.
     */
    public void callSuperOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // detach is called unconditionally, including after onCreate returned before attach.
        LifecycleBridge.INSTANCE.detach(this);
        super.onDestroy();
    }
}
