/*
 * Runs IdentifierService.init once and records that it ran, so OaidProvider can check isPrepared
 * before it asks for an id.
 */
package deviceid;

import android.app.Application;

import idservice.IdentifierService;

/** Prepares the phone's identifier service once per process. */
public final class AppInitializer {
    public static final AppInitializer INSTANCE = new AppInitializer();

    private volatile boolean prepared;

    public final void initialize(Application application) {
        if (!prepared) {
            IdentifierService.init(application);
            // Set only after init returns, so an init that throws leaves this unprepared and a
            // later call tries again.
            prepared = true;
        }
    }

    public final boolean isPrepared() {
        return prepared;
    }

    private AppInitializer() {
    }
}
