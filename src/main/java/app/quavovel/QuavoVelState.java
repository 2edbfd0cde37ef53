/*
 * Bundles everything one widget of one kind is drawn from: its kind, the parsed tank data, the
 * computed tank state, the decoded images, the bite-peak schedule and the time zone. The three
 * boolean checks combine the kind with the data's VIP flag and status and with the schedule's
 * phase. That lets a caller decide the lock overlay, the feed button and the countdown from one
 * place.
 */
package app.quavovel;

import widgetdata.TankData;
import widgetdata.TankState;
import widgetdata.TideSchedule;

import java.util.TimeZone;

/** All that one widget kind is drawn from. */
public final class QuavoVelState {
    private final SceneType sceneType;
    private final TankData data;
    private final TankState state;
    private final String tideLabel;
    private final TankImages images;
    /**
     * May be null; showCountdown then answers false.
     */
    private final TideSchedule schedule;
    private final TimeZone timeZone;

    public QuavoVelState(SceneType sceneType, TankData data, TankState state, String tideLabel, TankImages images,
                         TideSchedule schedule, TimeZone timeZone) {
        this.sceneType = sceneType;
        this.data = data;
        this.state = state;
        this.tideLabel = tideLabel;
        this.images = images;
        this.schedule = schedule;
        this.timeZone = timeZone;
    }

    public SceneType getSceneType() {
        return sceneType;
    }

    public TankData getData() {
        return data;
    }

    public TankState getState() {
        return state;
    }

    public TankImages getImages() {
        return images;
    }

    public TideSchedule getSchedule() {
        return schedule;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Delegates to data, so data must not be null for this or for isVip.
     */
    public String getWeatherCode() {
        return data.getWeatherCode();
    }

    public boolean isVip() {
        return data.isVip();
    }

    /** The members-only lock: ace and countdown kinds while not VIP. */
    public boolean isLocked() {
        // For a VIP every kind is unlocked; MEDIUM, LARGE and CUBE are never locked.
        return (sceneType.isAce() || sceneType == SceneType.COUNTDOWN) && !data.isVip();
    }

    /** The feed button at the bottom right: medium and large tanks with status OK. */
    public boolean showFeed() {
        return (sceneType == SceneType.MEDIUM || sceneType == SceneType.LARGE) && data.getStatus() == TankData.TankStatus.OK;
    }

    /** An unlocked countdown during the peak: the chronometer counts down in place of the drawn time. */
    public boolean showCountdown() {
        return sceneType == SceneType.COUNTDOWN && !isLocked() && schedule != null
                && schedule.getPhase() == TideSchedule.TidePhase.DURING;
    }
}
