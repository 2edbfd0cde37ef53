/*
 * Turns saved weather codes into the five weather kinds the tank draws.
 */
package widgetdata;

import java.util.Locale;

public enum Weather {
    CLEAR, CLOUDY, RAIN, FOG, SNOW;

    /** The weather of a saved code; null for none or an unknown one. */
    public static Weather fromCode(String code) {
        if (code == null) {
            return null;
        }
        // Upper-casing in the root locale lets "windy" match WINDY whatever the device language.
        // Several codes share one kind; STORM, for example, gives RAIN.
        return switch (code.toUpperCase(Locale.ROOT)) {
            case "CLEAR", "WINDY" -> CLEAR;
            case "CLOUDY" -> CLOUDY;
            case "RAIN", "LIGHT_RAIN", "STORM" -> RAIN;
            case "FOG" -> FOG;
            case "SNOW" -> SNOW;
            default -> null;
        };
    }
}
