package com.alvidor.war;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * One stage of a campaign: how long it may last and what it does each tick.
 * <p>
 * {@link #tick} returns null while the stage goes on, otherwise the step to the next stage.
 */
public interface StageHandler {

    /** time limit of the stage; Long.MAX_VALUE for none */
    long limit(ServerLevel level, Campaign c);

    /** called when the campaign enters the stage */
    default void enter(ServerLevel level, Campaign c, long now) {
    }

    /** one tick of the stage; null while it goes on, otherwise the next stage and why */
    @Nullable
    Step tick(ServerLevel level, Campaign c, long now, long dt);

    /** step taken once the limit is exceeded: the stage's fallback */
    default Step timeout(ServerLevel level, Campaign c, long now) {
        // Uses the current stage and the campaign kind, so caravans get their own fallback.
        // Handlers that override timeout, such as Road, bypass this.
        return new Step(c.stage().fallback(c.kind), "вышел предел этапа");
    }

    /** next stage and the reason for the change */
    record Step(Stage next, String why) {
    }
}
