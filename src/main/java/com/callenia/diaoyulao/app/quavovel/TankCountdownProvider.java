/*
 * Binds the COUNTDOWN kind to the shared provider's redraw behaviour.
 */
package com.callenia.diaoyulao.app.quavovel;

import app.quavovel.SceneType;

public final class TankCountdownProvider extends TankWidgetProvider {
    public TankCountdownProvider() {
        super(SceneType.COUNTDOWN);
    }
}
