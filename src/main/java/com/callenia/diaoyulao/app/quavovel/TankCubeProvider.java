/*
 * Binds the CUBE kind to the shared provider's redraw behaviour.
 */
package com.callenia.diaoyulao.app.quavovel;

import app.quavovel.SceneType;

public final class TankCubeProvider extends TankWidgetProvider {
    public TankCubeProvider() {
        super(SceneType.CUBE);
    }
}
