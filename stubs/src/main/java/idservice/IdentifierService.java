/*
 * Stand-in for the phone's identifier (OAID) service, a part of the device that these machines
 * lack. It answers "unsupported" unless a run sets an id with setOaid, "no certificate" when the
 * request has none, and answers on the main looper after setAnswerDelayMs (0 unless a run sets it).
 */
package idservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class IdentifierService {
    public static final int OK = 0;
    public static final int NO_CERT = 1;
    public static final int UNSUPPORTED = 2;

    public interface Callback {
        void onAnswer(int code, String oaid);
    }

    private static volatile String oaid;
    private static volatile long answerDelayMs;

    private IdentifierService() {
    }

    public static void setOaid(String id) {
        oaid = id;
    }

    public static void setAnswerDelayMs(long delayMs) {
        answerDelayMs = delayMs;
    }

    /** The real service loads its library here; the stand-in has nothing to load. */
    public static void init(Context context) {
    }

    public static void request(Context context, String certPem, Callback callback) {
        String id = oaid;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (certPem == null || certPem.isEmpty()) {
                callback.onAnswer(NO_CERT, null);
            } else if (id == null) {
                callback.onAnswer(UNSUPPORTED, null);
            } else {
                callback.onAnswer(OK, id);
            }
        }, answerDelayMs);
    }
}
