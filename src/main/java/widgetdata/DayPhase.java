/*
 * The four parts of the day that TankCalculator picks from sunrise and sunset.
 */
package widgetdata;

public enum DayPhase { DAWN, DAY, DUSK, NIGHT }
