/*
 * Gives a mob without a crossbow an action against the foe it remembers as unreachable: while that
 * foe stays alive, attackable, at least MIN_ELEVATION blocks higher, within MAX_RANGE and visible,
 * the mob stands still and lobs a rock every THROW_INTERVAL ticks. The foe is read from the mob's
 * unreachableId and unreachableUntil fields, and m_8036_ clears the id once the expiry tick has
 * passed. Every CALL_INTERVAL ticks the mob also sets the foe as target for idle same-faction
 * crossbow holders nearby. Closer than MIN_THROW_HDIST horizontally, it backs off instead of
 * throwing.
 */
package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * When the remembered unreachable foe stands at least {@value #MIN_ELEVATION}
 * blocks above us, within {@value #MAX_RANGE} blocks and in sight, throw rocks
 * at it and call nearby crossbow allies onto it every 10 s.
 */
public class RockThrowGoal extends Goal {

    private static final double MIN_ELEVATION = 3.0;
    private static final double MAX_RANGE = 24.0;
    private static final double CALL_RADIUS = 32.0;
    /**
     * Ticks between throws; the first throw comes 20 ticks after start because m_8036_ seeds
     * throwCd with 20.
     */
    private static final int THROW_INTERVAL = 60;
    /**
     * Ticks between ally calls; callCd starts at 0, so the first call goes out on the first tick
     * not spent backing off.
     */
    private static final int CALL_INTERVAL = 200;
    private static final float ROCK_DAMAGE = 2.0f;
    private static final double MIN_THROW_HDIST = 4.0; // horizontal: don't throw at point-blank
    private static final double RETREAT_DIST = 4.0; // how far to step back when too close

    private final KenshiMobBase mob;
    private LivingEntity target;
    private int throwCd;
    private int callCd;

    public RockThrowGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Goal.Flag.LOOK, Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Crossbow wielders shoot instead.
        if (mob.m_21205_().m_41720_() instanceof net.minecraft.world.item.CrossbowItem) return false;
        // Only for a remembered unreachable foe while we have no other target.
        if (mob.unreachableId < 0 || mob.m_5448_() != null) return false;
        // Expired memory is wiped here, so every later read of unreachableId sees no foe.
        if (mob.f_19797_ >= mob.unreachableUntil) { mob.unreachableId = -1; return false; }
        if (!(mob.m_9236_() instanceof ServerLevel)) return false;
        // Looks the foe up by its entity id; a missing or dead entity ends the check.
        var e = mob.m_9236_().m_6815_(mob.unreachableId);
        if (!(e instanceof LivingEntity le) || !le.m_6084_()) return false;
        if (!mob.m_6779_(le)) return false;
        // Compares Y positions: the foe must stand 3 or more blocks above this mob.
        if (le.m_20186_() - mob.m_20186_() < MIN_ELEVATION) return false;
        if (mob.m_20270_(le) > MAX_RANGE) return false;
        // Line of sight is required at start, and m_8045_ repeats the check on each continue test.
        if (!mob.m_21574_().m_148306_(le)) return false;

        target = le;
        throwCd = 20;
        callCd = 0;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // Keep going while the foe stays unreachable, above us, in range and in sight.
        return target != null && target.m_6084_() && mob.m_5448_() == null
                && mob.unreachableId == target.m_19879_() && mob.f_19797_ < mob.unreachableUntil
                && mob.m_6779_(target)
                && target.m_20186_() - mob.m_20186_() >= MIN_ELEVATION
                && mob.m_20270_(target) <= MAX_RANGE
                && mob.m_21574_().m_148306_(target);
    }

    @Override
    public void m_8056_() {
        mob.say(com.alvidor.entity.KenshiSpeech.pillarTaunt(mob.m_217043_()));
    }

    @Override
    public void m_8037_() {
        mob.m_21563_().m_24960_(target, 30.0f, 30.0f);
        // dx and dz point from the target toward the mob, so once normalised they give the
        // direction away from the foe.
        double dx = mob.m_20185_() - target.m_20185_();
        double dz = mob.m_20189_() - target.m_20189_();
        double hd2 = dx * dx + dz * dz;
        if (hd2 < MIN_THROW_HDIST * MIN_THROW_HDIST) {
            // Too close horizontally: step back instead of throwing.
            Vec3 away = hd2 > 0.01
                    ? new Vec3(dx, 0.0, dz).m_82541_()
                    : mob.m_20154_().m_82542_(-1.0, 0.0, -1.0).m_82541_();
            // The move target lies 4 blocks from the current position along that direction and is
            // re-requested every tick while too close.
            mob.locomotion.request(new MoveIntent(mob.m_20182_().m_82549_(away.m_82490_(RETREAT_DIST)), Urgency.WORK, 1.0));
            return;
        }
        mob.locomotion.hold(); // stand still while throwing
        if (--throwCd <= 0) {
            throwCd = THROW_INTERVAL;
            throwRock();
        }
        if (--callCd <= 0) {
            callCd = CALL_INTERVAL;
            callArchers();
        }
    }

    @Override
    public void m_8041_() {
        target = null;
        mob.locomotion.hold();
    }

    private void throwRock() {
        ServerLevel sl = (ServerLevel) mob.m_9236_();
        Vec3 from = mob.m_146892_();
        Vec3 to = target.m_146892_();
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Adds 15% of the horizontal distance to the aimed rise; at 10 blocks apart the aim is
        // lifted by 1.5 blocks, giving the throw an arc.
        double dy = to.f_82480_ - from.f_82480_ + dist * 0.15;
        com.alvidor.entity.projectile.ThrownLimbEntity rock =
                new com.alvidor.entity.projectile.ThrownLimbEntity(sl, mob,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42594_),
                        ROCK_DAMAGE, 0f);
        rock.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        // Launched from this mob's eye height at speed 1.4 with spread 6, toward the target's eye
        // height plus the lift.
        rock.m_6686_(dx, dy, dz, 1.4f, 6f);
        sl.m_7967_(rock);
        mob.m_21011_(InteractionHand.MAIN_HAND, true);
    }

    private void callArchers() {
        // The search box reaches 32 blocks horizontally but only 12 vertically around the mob's
        // bounding box.
        AABB box = mob.m_20191_().m_82377_(CALL_RADIUS, 12.0, CALL_RADIUS);
        for (KenshiMobBase ally : mob.m_9236_().m_6443_(KenshiMobBase.class, box,
                m -> m != mob && m.m_6084_() && m.m_5448_() == null
                        && m.getFactionId() == mob.getFactionId()
                        && m.m_21205_().m_41720_() instanceof CrossbowItem)) {
            // The filter admits only allies with no target, so a call never replaces a target an
            // ally already has.
            ally.m_6710_(target);
        }
    }
}
