/*
 * Binds the LARGE kind to the shared provider's redraw behaviour.
 */
package com.callenia.diaoyulao.app.quavovel;

import app.quavovel.SceneType;

public final class TankLargeProvider extends TankWidgetProvider {
    public TankLargeProvider() {
        super(SceneType.LARGE);
    }
}
