/*
 * Prints the component, the registered channel names and the dynamic shortcuts of a launched
 * MainActivity, one line for each, prefixed started, channel or shortcut.
 */
package com.callenia.diaoyulao.app;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: Robolectric creates and sets up MainActivity as a launcher would,
 * then this prints what the app registered. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * There are no assertions: the run passes unless startup throws, and what it offers is the
     * printed listing.
     */
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("started: " + activity.getComponentName().flattenToShortString());
        for (String channel : activity.getFlutterEngine().getDartExecutor().platformChannels()) {
            System.out.println("channel: " + channel);
        }
        for (ShortcutInfo shortcut : activity.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            // Each shortcut line shows the id, the quoted short label and the link its intent
            // opens.
            System.out.println("shortcut: " + shortcut.getId() + " \"" + shortcut.getShortLabel() + "\" -> " + shortcut.getIntent().getData());
        }
    }
}
