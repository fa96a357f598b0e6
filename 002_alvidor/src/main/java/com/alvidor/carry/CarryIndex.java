package com.alvidor.carry;

import com.alvidor.animal.AnimalCarry;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Reverse index from carrier entity id to carried body entity id, per level.
 * The carrier link itself lives on the body; entries here are only hints,
 * verified against the body on every read and dropped when stale.
 */
public final class CarryIndex {
    private CarryIndex() {}

    /**
     * Keyed weakly by level, so a dropped level's map can be collected. The outer wrapper guards
     * only the outer map; each inner map is locked on its own.
     */
    private static final Map<Level, Int2IntOpenHashMap> BY_LEVEL =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Recorded when a body's carrier changes; trusted only when verified. */
    public static void moved(Entity body, int oldCarrier, int newCarrier) {
        // An unchanged carrier is a no-op.
        if (oldCarrier == newCarrier) return;
        Int2IntOpenHashMap m = BY_LEVEL.computeIfAbsent(body.m_9236_(),
                l -> new Int2IntOpenHashMap());
        synchronized (m) {
            // The old entry is removed only if it still names this body. A newer body recorded for
            // that carrier stays.
            if (oldCarrier >= 0 && m.get(oldCarrier) == body.m_19879_()) m.remove(oldCarrier);
            // A negative id means no carrier. Each carrier holds one body, so a later put replaces
            // the earlier one.
            if (newCarrier >= 0) m.put(newCarrier, body.m_19879_());
        }
    }

    /** The living body this carrier holds, or null.
     *  The hit is revalidated against the body's own carrier link
     *  ({@link #carrierOf}); a stale entry is removed. */
    public static @Nullable LivingEntity body(LivingEntity carrier) {
        Int2IntOpenHashMap m = BY_LEVEL.get(carrier.m_9236_());
        if (m == null) return null;
        int id;
        // Only the read is locked; the entity lookup below runs outside the lock.
        synchronized (m) { id = m.getOrDefault(carrier.m_19879_(), -1); }
        if (id < 0) return null;
        Entity e = carrier.m_9236_().m_6815_(id);
        // A hit counts only if the body still names this carrier in its own link.
        if (e instanceof LivingEntity le && !le.m_213877_()
                && carrierOf(le) == carrier.m_19879_()) return le;
        // The entry is removed only if it still holds the same id, so one rewritten in the
        // meantime survives.
        synchronized (m) { if (m.get(carrier.m_19879_()) == id) m.remove(carrier.m_19879_()); }
        return null;
    }

    /** The carrier id stored on the body itself, or -1. */
    private static int carrierOf(LivingEntity body) {
        // Other entity types report -1, so body() never confirms them.
        if (body instanceof KenshiMobBase mob) return mob.getCarrierId();
        if (body instanceof KenshiAnimalEntity a)
            return a.body().carrierId();
        return -1;
    }

    /** Whether the carrier holds a body or has any living passenger. */
    public static boolean carrying(LivingEntity carrier) {
        if (body(carrier) != null) return true;
        // Any living passenger also counts, even with no indexed body.
        for (Entity p : carrier.m_20197_()) if (p instanceof LivingEntity) return true;
        return false;
    }

    /** Whether the given arm is taken by the carry: a carry in the arms takes
     *  both, otherwise only the off-hand arm is taken. */
    public static boolean armBusy(LivingEntity carrier, LimbType arm) {
        if (!carrying(carrier)) return false;
        LivingEntity b = body(carrier);
        // A carry in the arms takes both arms. A passenger alone, or a body not in the arms, takes
        // only the off-hand arm.
        if (b != null && AnimalCarry.inArms(carrier, b)) return true;
        return arm == BodyRules.armOf(carrier, InteractionHand.OFF_HAND);
    }

    public static void clearAll() { BY_LEVEL.clear(); }
}
