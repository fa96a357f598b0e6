/*
 * Decides whether and why a mob should be airborne, using static checks that keep no state of
 * their own. reason() runs its gates in priority order: body fitness and ElytraGear.canGlide, then
 * a combat target within chase range, then a pet's escort wish, then ElytraGear.owned, and last a
 * fall check. hdist and groundY are geometry helpers for the target and ground tests. explain()
 * re-runs the same predicates to build a one-line debug string.
 */
package com.alvidor.entity.ai.flight;

import com.alvidor.combat.RangedGate;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.pet.PetEntity;
import com.alvidor.util.LoadedChunks;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Решает, зачем моб сейчас летает.
 */
public final class FlightPlan {

    private FlightPlan() {
    }

    /** Дальше этой горизонтальной дистанции за целью не гонимся. */
    static final double MAX_CHASE = 96;
    /** С какой высоты падения моб раскрывает крылья. */
    static final float FALL_OPEN = 4f;

    // ---- принадлежности тела ----

    /** Может ли тело моба вообще лететь. */
    static boolean bodyCanFly(KenshiMobBase mob) {
        // All checks must pass. A carrier id below zero means nobody carries the mob; explain()
        // prints the same test inverted as carried.
        return mob.m_6084_()
                && !mob.isDown()
                && !mob.isCrawling()
                && !mob.m_20159_()
                && mob.getCarrierId() < 0
                && !mob.isImprisoned()
                && !mob.m_20069_()
                && !mob.m_5803_()
                && !mob.isAsleep();
    }

    // ---- цель ----

    /** Горизонтальное расстояние между сущностями. */
    static double hdist(Entity a, Entity b) {
        double dx = a.m_20185_() - b.m_20185_();
        double dz = a.m_20189_() - b.m_20189_();
        // Height is ignored: a target 3 blocks east and 4 north is 5 away whether it stands level
        // or 40 blocks up.
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Высота земли под сущностью; в незагруженном столбце - на 64 ниже неё.
     */
    static double groundY(Entity mob) {
        int x = mob.m_146903_();
        int z = mob.m_146907_();
        // The heightmap is not read in an unloaded column. The fallback puts the ground 64 below
        // the entity, so at y=100 it returns 36, and a height test like onGroundTarget sees the
        // entity as far above ground.
        if (!LoadedChunks.column(mob.m_9236_(), x, z)) {
            return mob.m_20186_() - 64;
        }
        return mob.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
    }

    /** Цель не летит и стоит на земле или почти у неё. */
    static boolean onGroundTarget(LivingEntity t) {
        if (t.m_21255_()) {
            return false;
        }
        if (t instanceof Player p && p.m_150110_().f_35935_) {
            return false;
        }
        // An entity within 2.5 blocks above the heightmap still counts: y=66 over ground at 64
        // gives 2.0, so this is true even without the on-ground flag.
        return t.m_20096_() || t.m_20186_() - groundY(t) < 2.5;
    }

    /**
     * Живая цель в том же мире, если приказы разрешают бой и она не дальше {@link #MAX_CHASE}.
     */
    @Nullable
    static LivingEntity combatTarget(KenshiMobBase mob) {
        LivingEntity t = mob.m_5448_();
        if (t == null || !t.m_6084_() || t.m_9236_() != mob.m_9236_()) {
            return null;
        }
        if (!mob.ordersAllowFighting()) {
            return null;
        }
        // Only a target strictly farther than MAX_CHASE is dropped, so one exactly 96 blocks away
        // is kept.
        return hdist(mob, t) > MAX_CHASE ? null : t;
    }

    // ---- повод ----

    public enum Reason {
        /** Лететь незачем. */
        NONE,
        /** Бой. */
        COMBAT,
        /** Падение. */
        FALL,
        /** Сопровождение лидера. */
        ESCORT
    }

    public static Reason reason(KenshiMobBase mob, boolean flying) {
        // The order sets priority: a target wins over escort, and escort wins over both the
        // ownership check and falling.
        if (!bodyCanFly(mob) || !ElytraGear.canGlide(mob)) {
            return Reason.NONE;
        }
        if (combatTarget(mob) != null) {
            return Reason.COMBAT;
        }
        if (mob instanceof PetEntity pet && pet.wantsEscortFlight()) {
            return Reason.ESCORT;
        }
        // When ElytraGear.owned holds, falling alone never opens the wings; only combat or escort
        // does.
        if (ElytraGear.owned(mob)) {
            return Reason.NONE;
        }
        // All three conditions must hold. Fall distance 5 with vertical speed -0.6 gives FALL,
        // while a distance of exactly 4 or a speed of exactly -0.4 does not.
        if (!mob.m_20096_()
                && mob.f_19789_ > FALL_OPEN
                && mob.m_20184_().f_82480_ < -0.4) {
            return Reason.FALL;
        }
        return Reason.NONE;
    }

    /** Отладочная строка о состоянии полёта моба. */
    public static String explain(KenshiMobBase mob) {
        StringBuilder sb = new StringBuilder();
        sb.append("элитры=").append(ElytraGear.wearsElytra(mob));
        sb.append(" годны=").append(ElytraGear.canGlide(mob));
        sb.append(" сбиты=").append(WingHit.grounded(mob));
        sb.append(" тело=").append(bodyCanFly(mob));
        // Per-check details are added only when the body test fails, so a fit mob gets a shorter
        // line.
        if (!bodyCanFly(mob)) {
            sb.append("(down=").append(mob.isDown())
                    .append(" crawl=").append(mob.isCrawling())
                    .append(" ride=").append(mob.m_20159_())
                    .append(" carried=").append(mob.getCarrierId() >= 0)
                    .append(" cage=").append(mob.isImprisoned())
                    .append(" water=").append(mob.m_20069_())
                    .append(" sleep=").append(mob.m_5803_() || mob.isAsleep())
                    .append(')');
        }
        sb.append(" цель=").append(combatTarget(mob) != null);
        sb.append(" приказ=").append(mob.ordersAllowFighting());
        sb.append(" повод=").append(reason(mob, mob.m_21255_()));
        sb.append(" рука2=").append(mob.m_21206_().m_41720_());
        sb.append(" ракет=").append(ElytraGear.rockets(mob));
        sb.append(" земля=").append(mob.m_20096_());
        // This is printed inverted, so true means FlightGoal.headroom found no room.
        sb.append(" потолок=").append(!FlightGoal.headroom(mob));
        // The value is clamped at zero, so a retryAt already in the past shows 0 instead of a
        // negative count.
        sb.append(" повтор_через=").append(Math.max(0,
                mob.flight.retryAt - mob.m_9236_().m_46467_()));
        sb.append(" голЕсть=").append(mob.f_21345_.m_148105_().stream()
                .anyMatch(w -> w.m_26015_() instanceof FlightGoal));
        return sb.toString();
    }

    /** Может ли моб стрелять. */
    static boolean ranged(KenshiMobBase mob) {
        return RangedGate.canShoot(mob);
    }
}
