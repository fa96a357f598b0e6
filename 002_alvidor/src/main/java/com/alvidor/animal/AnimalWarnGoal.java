package com.alvidor.animal;

import com.alvidor.character.PlayerSide;

import java.util.EnumSet;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Warning-temper guarding. A stranger close by gets watched; if it moves too much or comes
 *  too close the animal attacks, otherwise it calms down and ignores that stranger for a while. */
public class AnimalWarnGoal<T extends PathfinderMob & KenshiAnimalEntity> extends Goal {
    private static final int WATCH = 80;     // 4s to decide if you'll budge
    private static final double STILL = 1.4; // total drift before the animal charges
    /**
     * Chance that a sighted stranger gets a warning. The other 60% are ignored for a while
     * instead.
     */
    private static final float CHANCE = 0.4f;

    private final T mob;
    private LivingEntity suspect;
    private Vec3 last;
    private double moved;
    private int left;

    public AnimalWarnGoal(T mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private double range() { return 9 + mob.m_20205_(); }

    @Override public boolean m_8036_() {
        // Only warning-temper animals that are awake and have no target stand guard.
        if (AnimalTargets.temper(mob) != AnimalSpecies.Temper.WARNING || mob.m_5448_() != null || mob.isResting()) return false;
        var k = mob.keep();
        if (k != null && k.owned()) return false; // your companion doesn't accost you
        // Offsetting by entity id spreads the animals' scans over different ticks, once every 10
        // ticks.
        if ((mob.f_19797_ + mob.m_19879_()) % 10 != 0) return false; // scan twice a second
        double r = range();
        LivingEntity nearest = null;
        // Starting at r² means only strangers within range by squared distance qualify.
        double best = r * r;
        for (var e : mob.m_9236_().m_6443_(LivingEntity.class,
                mob.m_20191_().m_82377_(r, 4, r),
                o -> AnimalTargets.isStranger(mob, o)
                        && !mob.social().ignores(o.m_20148_()))) {
            double d = mob.m_20280_(e);
            if (d < best && mob.m_142582_(e)) { best = d; nearest = e; }
        }
        if (nearest == null) return false;
        if (mob.m_217043_().m_188501_() > CHANCE) { // a failed roll ignores this one for 20s
            mob.social().ignore(nearest.m_20148_(), 400);
            return false;
        }
        suspect = nearest;
        return true;
    }

    @Override public boolean m_8045_() {
        // The limit is 2.5 times the squared range, about 1.58 times the range. For example, range
        // 10 keeps watching out to about 15.8 blocks.
        return left > 0 && suspect != null && suspect.m_6084_() && mob.m_5448_() == null
                && mob.m_20280_(suspect) < range() * range() * 2.5;
    }

    @Override public void m_8056_() {
        left = WATCH;
        moved = 0;
        last = suspect.m_20182_();
        mob.m_21573_().m_26573_();
        mob.playAlert(mob);
        AnimalCommon.cry(mob, "alert", 1.6f, 1.0f);
        squadSays(suspect, "alvidor.speech.garru_warn");
    }

    @Override public void m_8041_() {
        // A suspect that stayed calm is left alone for a while.
        if (suspect != null && mob.m_5448_() == null && suspect.m_6084_()) {
            mob.social().ignore(suspect.m_20148_(), 1800);
            AnimalCommon.cry(mob, "idle", 0.7f, 0.9f); // calmed: lower the hackles
            squadSays(suspect, "alvidor.speech.garru_calm");
        }
        suspect = null;
    }

    @Override public boolean m_183429_() { return true; }

    @Override public void m_8037_() {
        // Setting left to 0 ends the goal through m_8045_.
        if (suspect == null || !suspect.m_6084_()) { left = 0; return; }
        left--;
        mob.m_21573_().m_26573_(); // it wants to see what you do, not close distance
        mob.m_21563_().m_24960_(suspect, 30, 30);
        var now = suspect.m_20182_();
        // Capped at 0.8 per tick, so a teleport counts as 0.8 at most. Two fast ticks are enough
        // to pass STILL.
        moved += Math.min(0.8, now.m_82546_(last).m_165924_()); // horizontal drift, capped per tick
        last = now;
        if (left == 40 && moved < 0.7) AnimalCommon.cry(mob, "idle", 1.0f, 1.0f); // mid-beat bark so the wait isn't silent
        // Moving too much or coming too close starts the fight.
        if (moved > STILL || mob.m_20280_(suspect) < 4) {
            // A squared distance under 4 means closer than 2 blocks.
            mob.m_6710_(suspect);
            AnimalCommon.cry(mob, "alert", 1.8f, 0.95f);
            mob.social().ignore(suspect.m_20148_(), 600); // no new warning about this one for 30s
            // Clearing the suspect makes m_8041_ skip the calm message and its 1800-tick ignore.
            // Only the 600-tick one remains.
            suspect = null;
            left = 0;
        }
    }

    /** Has a squad member of the suspect's side near it voice the line, else shows the hint
     *  to the suspect if it is a player. */
    private void squadSays(LivingEntity who, String key) {
        var owner = PlayerSide.of(who);
        // A suspect with no side hears nothing.
        if (owner == null) return;
        for (var m : mob.m_9236_().m_6443_(
                com.alvidor.entity.KenshiMobBase.class, who.m_20191_().m_82400_(16),
                o -> o.m_6084_() && o.getOwnerUUID().map(owner::equals).orElse(false))) {
            m.say(Component.m_237115_(key));
            // Only the first matching squad member speaks.
            return;
        }
        if (who instanceof net.minecraft.server.level.ServerPlayer sp)
            sp.m_5661_(Component.m_237115_(key + ".hint"), true);
    }
}
