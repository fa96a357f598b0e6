package com.alvidor.entity.ai;

import com.alvidor.animal.HorseBody;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.mount.MountComponent;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/**
 * Walks to the mob's own horse and gets on. Only runs when on foot, when the horse is free, in reach,
 * not down and not under a roof, and when no enemy is closer than the horse.
 */
public final class MountUpGoal extends Goal {

    private static final double MAX_DIST = 48.0;
    private final KenshiMobBase mob;
    private AbstractHorse horse;
    private int giveUp;
    private int checks;
    private int calls;

    public MountUpGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Only every fifth call goes on to the checks below; the other four return false before
        // any work is done.
        if (++checks % 5 != 0) return false;
        if (mob.m_20159_() || mob.isDown() || mob.isCrawling() || !mob.mount.wantsToRide()) return false;
        AbstractHorse h = mob.mount.horse();
        // The limit is compared squared: 48 blocks gives 2304.
        if (h == null || h.m_20160_() || mob.m_20280_(h) > MAX_DIST * MAX_DIST) return false;
        if (downed(h)) return false;                                        // a dead/fallen horse — don't walk to it
        if (mob.mount.indoors() || MountComponent.roofed(h.m_9236_(), h.m_20183_())) return false; // a roofed horse is stabled
        LivingEntity t = mob.m_5448_();
        // If a live target is nearer than the horse, the mob deals with it on foot first.
        if (t != null && t.m_6084_() && mob.m_20280_(t) < mob.m_20280_(h)) return false; // a closer enemy first
        // The horse is stored only once every check has passed; the goal's other methods rely on
        // it being set.
        horse = h;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // giveUp counts down once per tick, so the attempt ends when the budget set at start runs
        // out, even if the mob never reaches the horse.
        return horse != null && horse.m_6084_() && !downed(horse) && !horse.m_20160_() && !mob.m_20159_()
                && giveUp > 0 && !mob.isDown() && mob.mount.wantsToRide();
    }

    @Override
    public void m_8056_() { giveUp = 400; } // 20s

    /** A horse counts as down when {@link HorseBody} says it can't carry a rider. */
    private static boolean downed(AbstractHorse h) {
        return HorseBody.cannotCarry(h);
    }

    @Override
    public void m_8041_() { mob.locomotion.hold(Urgency.PATROL); horse = null; }

    @Override
    public void m_8037_() {
        giveUp--;
        horse.m_21573_().m_26573_();                    // stop the horse's own navigation so it holds still
        mob.m_21563_().m_148051_(horse);
        // 6.25 is 2.5 blocks squared; at that range the mob mounts and no walk request is made.
        if (mob.m_20280_(horse) < 6.25) {
            mob.m_7998_(horse, true);
            return;
        }
        // calls is never reset, so the first walk request of a run can come up to four ticks after
        // it starts.
        if (++calls % 5 == 0)                            // refresh the walk target on a stagger
            mob.locomotion.request(new MoveIntent(horse.m_20182_(), Urgency.PATROL, 1.2));
    }
}
