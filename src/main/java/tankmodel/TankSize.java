/*
 * Four tank shapes, each fixing the fish width that TankCalculator gives every sprite, for example
 * 0.2 of a large tank.
 */
package tankmodel;

/** The tank shapes the widgets draw, with each one's fish width as a fraction of the tank. */
public enum TankSize {
    MEDIUM(0.16), LARGE(0.2), COUNTDOWN(0.16), CUBE(0.28);

    private final double spriteScale;

    TankSize(double spriteScale) {
        this.spriteScale = spriteScale;
    }

    public double spriteScale() {
        return spriteScale;
    }
}
