/*
 * Binds the ACE_SMALL kind to the shared provider's redraw behaviour.
 */
package com.callenia.diaoyulao.app.quavovel;

import app.quavovel.SceneType;

public final class TankAceSmallProvider extends TankWidgetProvider {
    public TankAceSmallProvider() {
        super(SceneType.ACE_SMALL);
    }
}
