/*
 * Binds the MEDIUM kind and also handles the feed and tick actions before the normal widget
 * dispatch.
 */
package com.callenia.diaoyulao.app.quavovel;

import android.content.Context;
import android.content.Intent;

import app.quavovel.SceneType;
import app.quavovel.TankUpdater;

/** The medium widget; it also takes the feed button and the tick alarm for every kind. */
public final class TankMediumProvider extends TankWidgetProvider {
    public TankMediumProvider() {
        super(SceneType.MEDIUM);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TankUpdater.ACTION_FEED.equals(intent.getAction())) {
            // A feed starts TankUpdater's refresh rather than a plain redraw.
            TankUpdater.INSTANCE.refreshAsync(this, context);
        } else if (TankUpdater.ACTION_TICK.equals(intent.getAction())) {
            // A tick redraws every kind, not only the medium ones.
            TankUpdater.INSTANCE.redrawKindsAsync(this, context, SceneType.all());
        } else {
            // Everything else, including the standard widget updates, goes through
            // AppWidgetProvider's own dispatch.
            super.onReceive(context, intent);
        }
    }
}
