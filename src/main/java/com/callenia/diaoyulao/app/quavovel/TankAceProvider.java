/*
 * Binds the ACE kind to the shared provider's redraw behaviour.
 */
package com.callenia.diaoyulao.app.quavovel;

import app.quavovel.SceneType;

public final class TankAceProvider extends TankWidgetProvider {
    public TankAceProvider() {
        super(SceneType.ACE);
    }
}
