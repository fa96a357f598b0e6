package com.alvidor.animal;

import com.alvidor.carry.CarryLoad;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * The mechanics of being carried. Two carries:
 * <ul>
 *   <li><b>arms</b> (small body, both hands free): held in front of the carrier, facing it;</li>
 *   <li><b>shoulder</b> (otherwise): held at shoulder height beside the carrier.</li>
 * </ul>
 * A carried body is pinned to its carrier each tick; it is released when the carrier is gone or too far.
 */
public final class AnimalCarry {
    private AnimalCarry() {}

    /** Carried in the arms when the body is small and both of the carrier's hands are empty. */
    public static boolean inArms(LivingEntity carrier, LivingEntity body) {
        return CarryLoad.small(body) && carrier.m_21205_().m_41619_() && carrier.m_21206_().m_41619_();
    }

    /** The body's carrier resolved by id, or null if it's unset, gone or not a living entity. */
    @Nullable
    public static LivingEntity carrier(Mob e, AnimalBody body) {
        int id = body.carrierId();
        // A negative id means not carried.
        if (id < 0) return null;
        return e.m_9236_().m_6815_(id) instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    /** Pin a carried body to its carrier, or release it (server side) if the carrier is gone or more than
     *  14 blocks away. */
    static <T extends Mob & KenshiAnimalEntity> void tick(T e) {
        AnimalBody body = e.body();
        if (body.carrierId() < 0) return;
        LivingEntity carrier = carrier(e, body);
        // Squared distance: the body is released beyond 14 blocks.
        if (carrier == null || e.m_20280_(carrier) > 14 * 14) {
            // A client tick only stops pinning for this tick and leaves the id unchanged.
            if (!e.m_9236_().m_5776_()) body.setCarrierId(-1);
            return;
        }
        e.f_19794_ = true;                                       // no collision while carried
        boolean arms = inArms(carrier, e);
        double[] p = place(carrier, e, arms, carrier.m_20185_(), carrier.m_20186_(),
                carrier.m_20189_(), arms ? carrier.m_6080_() : carrier.f_20883_);
        float bodyYaw = (float) p[3];
        e.m_6034_(p[0], p[1], p[2]);
        // Velocity is zeroed every tick so the body stays on the pinned spot rather than drifting.
        e.m_20256_(Vec3.f_82478_);
        e.m_146922_(bodyYaw);
        e.f_19859_ = bodyYaw; e.f_20883_ = bodyYaw; e.f_20884_ = bodyYaw; e.f_20885_ = bodyYaw; e.f_20886_ = bodyYaw;
        e.f_19789_ = 0.0F;
        if (!e.m_9236_().m_5776_()) {
            // No navigation or target while carried.
            e.m_21573_().m_26573_();
            if (e.m_5448_() != null) e.m_6710_(null);
        }
    }

    /**
     * Where a carried body rides. In the arms: in front of the carrier at about chest height, turned to face
     * it. On the shoulder: 0.4 to the side at shoulder height, facing the carrier's way.
     * Returns {x, y, z, yaw} in world coordinates.
     */
    public static double[] place(LivingEntity carrier, LivingEntity held, boolean arms, double cx, double cy, double cz, float cyaw) {
        double rad = Math.toRadians(cyaw);
        if (arms) {
            // Example: held width 0.6 rides 0.66 blocks ahead.
            double ext = 0.42 + held.m_20205_() * 0.4;
            // Forward for a yaw is (-sin, cos). Adding 180 turns the held body to face the
            // carrier, with its middle at 0.74 of the carrier's height.
            return new double[]{cx - Math.sin(rad) * ext,
                    cy + carrier.m_20206_() * 0.74 - held.m_20206_() * 0.50,
                    cz + Math.cos(rad) * ext, cyaw + 180.0F};
        }
        // (cos, sin) is at right angles to forward, so the body rides 0.4 to one side, not ahead.
        return new double[]{cx + Math.cos(rad) * 0.4, cy + carrier.m_20206_() * 0.72, cz + Math.sin(rad) * 0.4, cyaw};
    }

    /** Is {@code e} currently carried in its carrier's arms? */
    public static boolean heldInArms(LivingEntity e) {
        return e instanceof KenshiAnimalEntity ka && e instanceof Mob m
                && ka.body().carrierId() >= 0
                && ((net.minecraft.world.entity.Entity) carrier(m, ka.body()) instanceof LivingEntity c) && inArms(c, e);
    }

    /** Put the body down in front of the carrier. */
    public static void putDown(LivingEntity carrier, Mob e, AnimalBody body) {
        body.setCarrierId(-1);
        // Only the horizontal facing is used, normalized so pitch does not shorten the drop
        // distance.
        Vec3 dir = carrier.m_20154_().m_82542_(1, 0, 1).m_82541_();
        // Example: width 1 lands 1.3 blocks ahead.
        e.m_6021_(carrier.m_20185_() + dir.f_82479_ * (0.8 + e.m_20205_() * 0.5),
                carrier.m_20186_() + 0.1,
                carrier.m_20189_() + dir.f_82481_ * (0.8 + e.m_20205_() * 0.5));
        e.m_146922_(carrier.m_146908_());
        settle(e);
    }

    /** The body's keep (if it has one) settles at its current position. */
    static void settle(Mob e) {
        if (e instanceof KenshiAnimalEntity ka && ka.keep() != null) ka.keep().settle(e.m_20183_());
    }

    /**
     * Throw the body along the carrier's facing; lighter bodies fly further. Bodies heavier than 1.2 are
     * simply put down.
     */
    public static void toss(LivingEntity carrier, Mob e, AnimalBody body) {
        float w = CarryLoad.weight(e);
        if (w > 1.2F) { putDown(carrier, e, body); return; }   // too heavy to throw — just put it down
        body.setCarrierId(-1);
        Vec3 dir = carrier.m_20154_();
        // Examples: weight 0.2 gives speed 1.2, and weight 1.0 gives 0.8.
        float v = Mth.m_14036_(1.3F - w * 0.5F, 0.5F, 1.2F);   // light flies, heavy lobs
        e.m_6021_(carrier.m_20185_() + dir.f_82479_ * 0.6,
                carrier.m_20188_() - 0.4,                 // released just below eye height
                carrier.m_20189_() + dir.f_82481_ * 0.6);
        // The full look vector is used, so a throw aimed downward travels less far sideways. Lift
        // is always 0.38.
        e.m_20334_(dir.f_82479_ * v, 0.38D, dir.f_82481_ * v);
        e.f_19812_ = true;
    }
}
