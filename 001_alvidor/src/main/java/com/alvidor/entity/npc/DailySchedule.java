/*
 * Converts world day time to an hour; activityAt yields IDLE for any hour.
 */
package com.alvidor.entity.npc;

public final class DailySchedule {

    public Activity activityAt(int hourOfDay) { return Activity.IDLE; }

    public static int hourOf(long dayTime) {
        // Day time 0 gives hour 6, and 18000 gives hour 0.
        return (int) ((dayTime + 6000) % 24000L / 1000L);
    }
}
