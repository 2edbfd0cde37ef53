/*
 * Immutable placement of one fish, built by TankCalculator from the fish's index and the tank
 * size's sprite scale.
 */
package widgetdata;

/** One fish placed in the tank: centre (x, y) and width (scale) as fractions of the tank. */
public final class FishSprite {
    /**
     * Holds the fish id, not a kind name.
     */
    private final String kind;
    /**
     * The fish's image name from tank.json.
     */
    private final String imageKey;
    private final double x;
    private final double y;
    private final double scale;
    /**
     * True for odd-indexed fish.
     */
    private final boolean flipped;
    /**
     * True for every third fish, at indices 2, 5, 8 and so on.
     */
    private final boolean front;

    public FishSprite(String kind, String imageKey, double x, double y, double scale, boolean flipped, boolean front) {
        this.kind = kind;
        this.imageKey = imageKey;
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.flipped = flipped;
        this.front = front;
    }

    /** The fish's id. */
    public String getKind() {
        return kind;
    }

    public String getImageKey() {
        return imageKey;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getScale() {
        return scale;
    }

    public boolean isFlipped() {
        return flipped;
    }

    /** Front sprites are drawn beneath the tank's glass layer. */
    public boolean isFront() {
        return front;
    }
}
