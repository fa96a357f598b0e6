package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

/**
 * If the mob's owner is attacked nearby, engage the attacker; failing that, join the
 * owner's own recent attack on a nearby target.
 */
public final class OwnerDefenceTargetGoal extends TargetGoal {

    /** A defence target is involved within this window, in ticks (10 seconds). */
    private static final int RECENT_TICKS = 200;

    /** Maximum distance from the mob to its owner and to the target. */
    private static final double RANGE = 32.0;

    private final KenshiMobBase mob;
    private LivingEntity pending;

    public OwnerDefenceTargetGoal(KenshiMobBase mob) {
        super(mob, false);
        this.mob = mob;
    }

    @Override
    public boolean m_8036_() {
        // Cleared first so a failed check never leaves an old attacker for m_8056_.
        pending = null;
        if (mob.isDown() || mob.isImprisoned()) return false;
        Optional<UUID> ownerId = mob.getOwnerUUID();
        if (ownerId.isEmpty()) return false;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;

        // owner on THIS level only — never a cross-dimension scan
        if (!(sl.m_46003_(ownerId.get()) instanceof ServerPlayer owner)) return false;
        if (owner.m_7500_() || owner.m_5833_()) return false;
        if (mob.m_20280_(owner) > RANGE * RANGE) return false;
        // A unit told to hold fire must not fight by proxy through
        // "defend the owner" — both hooks exist, both gate.
        if (!mob.ordersAllowFighting()) return false;
        if (mob.staysOutOfFights()) return false;

        LivingEntity attacker = owner.m_21188_();
        // Example: a hit stamped at tick 1000 counts through tick 1200; at 1201 it is stale.
        if (fresh(owner.m_21213_(), owner.f_19797_) && usable(attacker)) {
            pending = attacker;
            return true;
        }
        LivingEntity victim = owner.m_21214_();
        // The mob joins the owner's own attack only when no fresh, usable attacker was found.
        if (fresh(owner.m_21215_(), owner.f_19797_) && usable(victim)) {
            pending = victim;
            return true;
        }
        return false;
    }

    private boolean fresh(int stamped, int now) {
        return now - stamped <= RECENT_TICKS;
    }

    /**
     * Players and mobs with the same owner as this one are never picked.
     */
    private boolean usable(LivingEntity t) {
        return t != null
                && t.m_6084_()
                && t != mob
                && !(t instanceof ServerPlayer)
                && mob.m_20280_(t) <= RANGE * RANGE
                && !(t instanceof KenshiMobBase km && km.getOwnerUUID().equals(mob.getOwnerUUID()));
    }

    @Override
    public void m_8056_() {
        mob.m_6710_(pending);
        super.m_8056_();
    }

    @Override
    public boolean m_8045_() {
        LivingEntity t = mob.m_5448_();
        // RANGE * RANGE * 4 is twice the start range, squared: a fight begun within 32 blocks
        // continues out to 64.
        return t != null && t.m_6084_() && mob.m_20280_(t) <= RANGE * RANGE * 4;
    }
}
