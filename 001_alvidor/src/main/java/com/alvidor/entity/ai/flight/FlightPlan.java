package com.alvidor.entity.ai.flight;

import com.alvidor.combat.RangedGate;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.util.LoadedChunks;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Тактика полёта — чистые функции, без состояния.
 */
public final class FlightPlan {
    /** Дальше этой дистанции по горизонтали цель не преследуется. */
    static final double MAX_CHASE = 96.0D;

    /** Высота падения, после которой моб раскрывает крылья. */
    static final float FALL_OPEN = 4.0F;

    private FlightPlan() {}

    /** Почему прямо сейчас нужно подняться в воздух. */
    public enum Reason { NONE, COMBAT, FALL }

    /**
     * Horizontal distance only; height is ignored. Example: dx=3, dz=4 gives 5 whatever the Y gap.
     */
    static double hdist(Entity a, Entity b) {
        double dx = a.m_20185_() - b.m_20185_();
        double dz = a.m_20189_() - b.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    static double groundY(Entity mob) {
        int x = mob.m_146903_();
        int z = mob.m_146907_();
        // When the column is not reported loaded, the heightmap is not queried. Ground is taken as
        // 64 blocks below the entity, so it counts as high in the air.
        if (!LoadedChunks.column(mob.m_9236_(), x, z))
            return mob.m_20186_() - 64.0D;
        return mob.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
    }

    /** Стоит ли цель на земле: не планирует, не летает как игрок и держится ниже 2.5 блока над землёй. */
    static boolean onGroundTarget(LivingEntity t) {
        // A gliding target is never treated as grounded, whatever its height.
        if (t.m_21255_()) return false;
        if (t instanceof Player p && p.m_150110_().f_35935_) return false;
        // Example: Y=70.0 over ground at 68 gives 2.0 < 2.5, so grounded even with the on-ground
        // flag unset.
        return t.m_20096_() || t.m_20186_() - groundY(t) < 2.5D;
    }

    /** Может ли тело взлететь; снаряжение проверяется отдельно. */
    static boolean bodyCanFly(KenshiMobBase mob) {
        return mob.m_6084_() && !mob.isDown() && !mob.isCrawling()
                && !mob.m_20159_() && mob.getCarrierId() < 0
                && !mob.isImprisoned() && !mob.m_20069_()
                && !mob.m_5803_() && !mob.isAsleep();
    }

    /**
     * Живая цель в том же мире, не дальше {@link #MAX_CHASE} по горизонтали,
     * если приказы разрешают бой.
     */
    @Nullable
    static LivingEntity combatTarget(KenshiMobBase mob) {
        LivingEntity t = mob.m_5448_();
        // A target in another level is dropped before any distance is measured.
        if (t == null || !t.m_6084_() || t.m_9236_() != mob.m_9236_()) return null;
        if (!mob.ordersAllowFighting()) return null;
        if (hdist(mob, t) > MAX_CHASE) return null;
        return t;
    }

    /**
     * Повод открыть {@link FlightGoal}: бой с целью или падение с высоты.
     */
    public static Reason reason(KenshiMobBase mob, boolean flying) {
        // Body and elytra gates come first; nothing else is checked if either fails.
        if (!bodyCanFly(mob) || !ElytraGear.canGlide(mob)) return Reason.NONE;
        if (combatTarget(mob) != null) return Reason.COMBAT;
        // A mob for which ElytraGear.owned holds rises only for combat, never for a fall.
        if (ElytraGear.owned(mob)) return Reason.NONE;
        // Падает вниз, а не просто оторвался от земли.
        if (!mob.m_20096_() && mob.f_19789_ > FALL_OPEN && mob.m_20184_().f_82480_ < -0.4D)
            return Reason.FALL;
        return Reason.NONE;
    }

    /** Может ли моб стрелять. */
    static boolean ranged(KenshiMobBase mob) {
        return RangedGate.canShoot(mob);
    }

    /** Одной строкой всё, от чего зависит взлёт. */
    public static String explain(KenshiMobBase mob) {
        StringBuilder b = new StringBuilder();
        b.append("элитры=").append(ElytraGear.wearsElytra(mob))
                .append(" годны=").append(ElytraGear.canGlide(mob))
                .append(" сбиты=").append(WingHit.grounded(mob))
                .append(" тело=").append(bodyCanFly(mob));
        // The per-condition breakdown is printed only when the body check fails.
        if (!bodyCanFly(mob)) b.append("(down=").append(mob.isDown())
                .append(" crawl=").append(mob.isCrawling())
                .append(" ride=").append(mob.m_20159_())
                .append(" carried=").append(mob.getCarrierId() >= 0)
                .append(" cage=").append(mob.isImprisoned())
                .append(" water=").append(mob.m_20069_())
                .append(" sleep=").append(mob.m_5803_() || mob.isAsleep()).append(')');
        b.append(" цель=").append(combatTarget(mob) != null)
                .append(" приказ=").append(mob.ordersAllowFighting())
                .append(" повод=").append(reason(mob, mob.m_21255_()))
                .append(" рука2=").append(mob.m_21206_().m_41720_())
                .append(" ракет=").append(ElytraGear.rockets(mob))
                .append(" земля=").append(mob.m_20096_())
                .append(" потолок=").append(!FlightGoal.headroom(mob))
                .append(" повтор_через=").append(Math.max(0L, mob.flight.retryAt - mob.m_9236_().m_46467_()))
                .append(" голЕсть=").append(mob.f_21345_.m_148105_().stream().anyMatch(w -> w.m_26015_() instanceof FlightGoal));
        return b.toString();
    }
}
