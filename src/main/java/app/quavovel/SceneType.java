/*
 * Lists the six widget kinds, each with its string key, the tank shape it draws, its default size
 * and its AppWidgetProvider subclass, and maps between kinds and placed widget ids. ACE reuses the
 * MEDIUM tank shape and ACE_SMALL the CUBE one, so the ace kinds differ from those only by key,
 * provider and the lock rule in QuavoVelState.
 */
package app.quavovel;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

import com.callenia.diaoyulao.app.quavovel.TankAceProvider;
import com.callenia.diaoyulao.app.quavovel.TankAceSmallProvider;
import com.callenia.diaoyulao.app.quavovel.TankCountdownProvider;
import com.callenia.diaoyulao.app.quavovel.TankCubeProvider;
import com.callenia.diaoyulao.app.quavovel.TankLargeProvider;
import com.callenia.diaoyulao.app.quavovel.TankMediumProvider;

import tankmodel.TankSize;

import java.util.Arrays;
import java.util.List;

/** The widget kinds: key, tank shape, default size in dp and provider. */
public enum SceneType {
    MEDIUM("medium", TankSize.MEDIUM, 338, 158, TankMediumProvider.class),
    LARGE("large", TankSize.LARGE, 338, 354, TankLargeProvider.class),
    COUNTDOWN("countdown", TankSize.COUNTDOWN, 338, 158, TankCountdownProvider.class),
    CUBE("cube", TankSize.CUBE, 158, 158, TankCubeProvider.class),
    ACE("ace", TankSize.MEDIUM, 338, 158, TankAceProvider.class),
    ACE_SMALL("ace_small", TankSize.CUBE, 158, 158, TankAceSmallProvider.class);

    private final String key;
    private final TankSize tank;
    private final float width;
    private final float height;
    private final Class<? extends AppWidgetProvider> providerClass;

    SceneType(String key, TankSize tank, float width, float height, Class<? extends AppWidgetProvider> providerClass) {
        this.key = key;
        this.tank = tank;
        this.width = width;
        this.height = height;
        this.providerClass = providerClass;
    }

    /**
     * Declaration order; each call wraps a fresh values() array in a fixed-size list.
     */
    public static List<SceneType> all() {
        return Arrays.asList(values());
    }

    public String key() {
        return key;
    }

    /** The kind as the deep links name it. */
    public String linkKey() {
        // For example ace_small becomes ace-small; keys without an underscore come back unchanged.
        return key.replace('_', '-');
    }

    public boolean isAce() {
        return this == ACE || this == ACE_SMALL;
    }

    public TankSize tank() {
        return tank;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    /**
     * The ids of every placed widget of this kind, found through its provider component; an empty
     * array when none is placed.
     */
    public int[] widgetIds(Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(provider(context));
    }

    public ComponentName provider(Context context) {
        return new ComponentName(context, providerClass);
    }

    /** The kind with that key, or null. */
    public static SceneType fromKey(String key) {
        // Exact, case-sensitive match on key; a null key matches no kind, so null comes back.
        for (SceneType kind : values()) {
            if (kind.key.equals(key)) {
                return kind;
            }
        }
        return null;
    }
}
