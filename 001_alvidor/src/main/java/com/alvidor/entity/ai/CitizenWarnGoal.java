package com.alvidor.entity.ai;

import com.alvidor.city.CityData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiSpeech;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Citizens who see a player with low tolerance in their city walk toward them
 * and shout a warning, threat or hostile line depending on that tolerance.
 *
 * <p>Warning never escalates to violence here — the mob yells and closes in
 * for at most 3 seconds.
 *
 * <p>Debounced per (city, player) via {@link CityData#lastWarnedAt}: one
 * warning every 60 seconds.
 */
public class CitizenWarnGoal<T extends KenshiMobBase> extends Goal {

    /** Minimum ticks between two warnings to the same player in one city. */
    private static final int CITY_QUIET_TICKS = 1200;

    /** Bubble radius to detect a spy. */
    private static final double WITNESS_DIST = 10.0;

    /** Distance sq to actually shout at them. */
    private static final double SPEAK_DIST_SQ = 16.0;

    private static final double STEP_TOWARD = 4.0;

    /** Soft give-up: if we haven't spoken after this many ticks, abandon. */
    private static final int GIVE_UP_TICKS = 60;

    private static final int LOOK_AROUND_EVERY = 20;

    private final T mob;
    private Player warnTarget;
    private int scanCd;
    private int ticksTrying;

    public CitizenWarnGoal(T mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // scanCd starts at 0, so the first call scans. After that, scans happen once per 20 calls.
        if (--scanCd > 0) return false;
        scanCd = LOOK_AROUND_EVERY;

        if (!mob.isCitizen()) return false;
        if (mob.m_5448_() != null) return false; // busy defending
        if (mob.isKnockedOut() || mob.isDown()) return false;
        // Must come before the ServerLevel cast below.
        if (mob.m_9236_().m_5776_()) return false;

        ServerLevel sl = (ServerLevel) mob.m_9236_();
        long cityLong = mob.getCityOriginLong();
        CityData cd = CityData.get(sl);

        // Scan for players inside witness range whose tolerance is below 75
        // and who have not been warned recently.
        AABB box = mob.m_20191_().m_82377_(WITNESS_DIST, WITNESS_DIST * 0.4, WITNESS_DIST);
        List<Player> seen = mob.m_9236_().m_6443_(Player.class, box,
                p -> {
                    if (p.m_5833_() || p.m_7500_()) return false;
                    int tol = cd.getTolerance(cityLong, p.m_20148_());
                    if (tol >= 75) return false;
                    long last = cd.lastWarnedAt(cityLong, p.m_20148_());
                    // The time of each warning is recorded only in say(). An attempt that is
                    // abandoned does not start this 1200-tick quiet period.
                    if (sl.m_46467_() - last < CITY_QUIET_TICKS) return false;
                    return mob.m_142582_(p);
                });
        if (seen.isEmpty()) return false;
        // Warn the least-tolerated player.
        warnTarget = seen.stream()
                .min(Comparator.comparingInt(p -> cd.getTolerance(cityLong, p.m_20148_())))
                .orElse(null);
        ticksTrying = 0;
        return warnTarget != null;
    }

    @Override
    public boolean m_8045_() {
        // Ends after 60 ticks without speaking, or once the target is beyond 14 blocks. It also
        // ends after say(), which clears warnTarget.
        return warnTarget != null && warnTarget.m_6084_() && !warnTarget.m_5833_()
                && mob.m_5448_() == null && !mob.isKnockedOut()
                && ticksTrying < GIVE_UP_TICKS
                && mob.m_20270_(warnTarget) <= WITNESS_DIST + 4;
    }

    @Override
    public void m_8037_() {
        if (warnTarget == null) return;
        ticksTrying++;
        mob.m_21563_().m_24960_(warnTarget, 30.0F, 30.0F);

        double d2 = mob.m_20280_(warnTarget);
        // 16 squared is 4 blocks.
        if (d2 <= SPEAK_DIST_SQ) {
            // Within earshot: actually issue the warning.
            say();
            warnTarget = null; // done; the debounce in CityData keeps us quiet for 60s
            return;
        }

        // Too far: walk toward them while they are still within witness range.
        if (d2 > SPEAK_DIST_SQ && mob.m_20270_(warnTarget) <= WITNESS_DIST) {
            mob.locomotion.request(new MoveIntent(warnTarget.m_20182_(), Urgency.IDLE, 1.0));
        }
    }

    @Override
    public void m_8041_() {
        mob.locomotion.hold();
        warnTarget = null;
    }

    private void say() {
        ServerLevel sl = (ServerLevel) mob.m_9236_();
        CityData cd = CityData.get(sl);
        long cityLong = mob.getCityOriginLong();
        int tol = cd.getTolerance(cityLong, warnTarget.m_20148_());
        Component phrase;
        // Tolerance bands: 45–74 is a warning, 15–44 a threat, below 15 a hostile line. 75 and
        // above never reaches this point because of the scan filter.
        if (tol >= 45) phrase = KenshiSpeech.citizenWarn(mob.getRng()); // regular: friendly warn
        else if (tol >= 15) phrase = KenshiSpeech.citizenThreaten(mob.getRng()); // neutral: threaten
        else phrase = KenshiSpeech.citizenHostile(mob.getRng()); // hostile
        mob.say(phrase);
        cd.markWarned(cityLong, warnTarget.m_20148_(), sl.m_46467_());
    }
}
