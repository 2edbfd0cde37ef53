/*
 * Requests the OAID from the identifier service while a timeout on the main thread races the
 * service's answer. An AtomicBoolean decides which of the two reaches the caller's callback. The
 * callback therefore runs once, even if the service answers after the timeout has fired.
 */
package deviceid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import idservice.IdentifierService;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Asks the identifier service for the OAID and answers every request exactly once. */
public final class OaidProvider {
    public static final String STATUS_OK = "ok";
    public static final String STATUS_NO_CERT = "no_cert";
    public static final String STATUS_UNSUPPORTED = "unsupported";
    public static final String STATUS_TIMEOUT = "timeout";
    public static final OaidProvider INSTANCE = new OaidProvider();

    /**
     * Calls back with (oaid, status): the id and STATUS_OK, or an empty id and the reason. The
     * service is asked only once AppInitializer has prepared it; certPem goes to it unchanged.
     */
    public final void requestOaid(Context context, String certPem, long timeoutMs, Function2<String, String, Unit> callback) {
        if (!AppInitializer.INSTANCE.isPrepared()) {
            // Answered at once, before any timeout is scheduled.
            callback.invoke("", STATUS_UNSUPPORTED);
            return;
        }
        AtomicBoolean answered = new AtomicBoolean();
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable timeout = () -> {
            // Fires only if the service has not answered first.
            if (answered.compareAndSet(false, true)) {
                callback.invoke("", STATUS_TIMEOUT);
            }
        };
        handler.postDelayed(timeout, timeoutMs);
        IdentifierService.request(context, certPem, (code, oaid) -> {
            if (!answered.compareAndSet(false, true)) {
                return;
            }
            // The timeout may still be pending; removing it spares a run that would lose the race
            // anyway.
            handler.removeCallbacks(timeout);
            if (code == IdentifierService.OK && oaid != null) {
                callback.invoke(oaid, STATUS_OK);
            } else {
                // An OK code with a null id also counts as unsupported, and so does every code
                // other than NO_CERT.
                callback.invoke("", code == IdentifierService.NO_CERT ? STATUS_NO_CERT : STATUS_UNSUPPORTED);
            }
        });
    }

    private OaidProvider() {
    }
}
