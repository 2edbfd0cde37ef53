/*
 * Carries one moment's computed tank scene from the calculator to the drawing code: the fish
 * sprites, the tide reading, the weather, the day phase, three drawing flags and where the feed
 * bubbles go. The constructor sets every field and nothing changes them afterwards. The sprite
 * list is kept without a copy, so changes the caller makes to that list later show through here.
 */
package widgetdata;

import java.util.List;

/** The tank as computed for one moment. */
public final class TankState {
    private final String tankId;
    private final List<FishSprite> sprites;
    private final TideReading tide;
    private final Weather weather;
    private final DayPhase dayPhase;
    private final boolean waves;
    private final boolean sun;
    private final boolean dimmed;
    /**
     * Boxed so that null can mean there was no recent feed; a value such as 0.4 puts the bubbles
     * 40% of the way across.
     */
    private final Double bubbleOffset;

    public TankState(String tankId, List<FishSprite> sprites, TideReading tide, Weather weather, DayPhase dayPhase,
                     boolean waves, boolean sun, boolean dimmed, Double bubbleOffset) {
        this.tankId = tankId;
        this.sprites = sprites;
        this.tide = tide;
        this.weather = weather;
        this.dayPhase = dayPhase;
        this.waves = waves;
        this.sun = sun;
        this.dimmed = dimmed;
        this.bubbleOffset = bubbleOffset;
    }

    public String tankId() {
        return tankId;
    }

    public List<FishSprite> getSprites() {
        return sprites;
    }

    public TideReading getTide() {
        return tide;
    }

    public Weather getWeather() {
        return weather;
    }

    public DayPhase getDayPhase() {
        return dayPhase;
    }

    public boolean hasWaves() {
        return waves;
    }

    public boolean hasSun() {
        return sun;
    }

    public boolean isDimmed() {
        return dimmed;
    }

    /** Horizontal place of the feed bubbles as a fraction of the width, null when not fed lately. */
    public Double getBubbleOffset() {
        return bubbleOffset;
    }
}
