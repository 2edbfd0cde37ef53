/*
 * Base of every widget provider: each subclass fixes one SceneType. Both an update and a resize
 * hand that whole kind to TankUpdater.redrawKindsAsync.
 */
package com.callenia.diaoyulao.app.quavovel;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import app.quavovel.SceneType;
import app.quavovel.TankUpdater;

import java.util.List;

/** A home-screen widget kind: placing or resizing one redraws that kind. */
public abstract class TankWidgetProvider extends AppWidgetProvider {
    private final SceneType kind;

    protected TankWidgetProvider(SceneType kind) {
        this.kind = kind;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The passed ids are ignored; every widget of this kind is redrawn.
        TankUpdater.INSTANCE.redrawKindsAsync(this, context, List.of(kind));
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The same whole-kind redraw as onUpdate, whichever appWidgetId changed.
        TankUpdater.INSTANCE.redrawKindsAsync(this, context, List.of(kind));
    }
}
