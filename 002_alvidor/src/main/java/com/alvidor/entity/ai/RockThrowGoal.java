/*
 * Lets a mob with no target of its own throw projectiles at the entity whose id is stored in
 * unreachableId, until the tick count reaches unreachableUntil. The entity must stand at least 3
 * blocks higher, be within 24 blocks and be in sight. Start checks resolve the id to a living
 * entity and store it in target, and each later check repeats those conditions. Each tick the mob
 * backs off if it is horizontally closer than 4 blocks. Otherwise it stands still and runs two
 * countdowns: one throws a rock every 60 ticks, the other every 200 ticks hands the target to
 * nearby same-side crossbow holders that have no target.
 */
package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.projectile.ThrownLimbEntity;
import com.alvidor.talk.TalkDirector;
import com.alvidor.talk.TalkEvent;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Throws rocks at an unreachable target standing at least MIN_ELEVATION above, and calls nearby crossbow allies onto it. */
public class RockThrowGoal extends Goal {

    private static final double  MIN_ELEVATION = 3.0;  // target must be this many blocks above us
    private static final double  MAX_RANGE     = 24.0;
    private static final double  CALL_RADIUS   = 32.0;
    private static final int     THROW_INTERVAL = 60;   // ticks between rocks
    private static final int     CALL_INTERVAL  = 200;  // ticks between archer calls
    private static final float   ROCK_DAMAGE    = 2.0f;

    private static final double  MIN_THROW_HDIST = 4.0;
    private static final double  RETREAT_DIST    = 4.0;

    private final KenshiMobBase mob;
    private LivingEntity target;
    private int throwCd;
    private int callCd;

    public RockThrowGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.LOOK, Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Crossbow holders shoot instead of throwing rocks
        if (mob.m_21205_().m_41720_() instanceof CrossbowItem) return false;
        // An unreachableId below zero means nothing is marked, and a mob that already has a target
        // is left to other goals.
        if (mob.unreachableId < 0 || mob.m_5448_() != null) return false;
        // Once the tick count reaches unreachableUntil the mark has expired, so it is cleared to
        // -1 and later checks return at the first test.
        if (mob.f_19797_ >= mob.unreachableUntil) { mob.unreachableId = -1; return false; }
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        if (!(level.m_6815_(mob.unreachableId) instanceof LivingEntity le) || !le.m_6084_()) return false;
        if (!mob.m_6779_(le)) return false;
        if (le.m_20186_() - mob.m_20186_() < MIN_ELEVATION) return false;
        if (mob.m_20270_(le) > MAX_RANGE) return false;
        if (!mob.m_21574_().m_148306_(le)) return false;
        target = le;
        // The first rock comes 20 ticks after start, while a callCd of 0 makes the first
        // non-retreating tick call archers at once.
        throwCd = 20;
        callCd  = 0;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // Repeats the start checks but also requires the mark to still name this same entity, so
        // marking a different id ends the goal.
        return target != null && target.m_6084_()
            && mob.m_5448_() == null
            && mob.unreachableId == target.m_19879_() && mob.f_19797_ < mob.unreachableUntil
            && mob.m_6779_(target)
            && target.m_20186_() - mob.m_20186_() >= MIN_ELEVATION
            && mob.m_20270_(target) <= MAX_RANGE
            && mob.m_21574_().m_148306_(target);
    }

    @Override
    public void m_8056_() {
        TalkDirector.fire(TalkEvent.PILLAR_TAUNT, mob, target);
    }

    @Override
    public void m_8037_() {
        mob.m_21563_().m_24960_(target, 30f, 30f);

        // Too close horizontally: back off RETREAT_DIST before throwing
        double hx = mob.m_20185_() - target.m_20185_();
        double hz = mob.m_20189_() - target.m_20189_();
        double hdist2 = hx * hx + hz * hz;

        // Squared distances avoid a square root, so 4 blocks becomes 16. For example, standing 3
        // blocks east of the target gives hdist2 9, and the mob is sent to a point 4 blocks
        // further east.
        if (hdist2 < MIN_THROW_HDIST * MIN_THROW_HDIST) {
            // When the mob is almost directly below the target, at hdist2 of 0.01 or less, the
            // offset gives no direction, so the flattened, reversed look vector is used instead.
            Vec3 away = hdist2 > 0.01
                ? new Vec3(hx, 0, hz).m_82541_()
                : mob.m_20154_().m_82542_(-1, 0, -1).m_82541_();
            mob.locomotion.request(new MoveIntent(mob.m_20182_().m_82549_(away.m_82490_(RETREAT_DIST)),
                Urgency.WORK, 1.0));
            // Returning here skips both countdowns, so nothing is thrown or called while backing
            // off.
            return;
        }
        mob.locomotion.hold();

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
        Vec3 to   = target.m_146892_();

        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // The extra lift grows by 0.15 per block of horizontal distance: a target 10 blocks away
        // and 4 blocks higher gives dy 5.5.
        double dy = (to.f_82480_ - from.f_82480_) + dist * 0.15;  // slight arc

        ThrownLimbEntity rock = new ThrownLimbEntity(sl, mob,
            new ItemStack(Items.f_42594_), ROCK_DAMAGE, 0f);
        rock.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        rock.m_6686_(dx, dy, dz, 1.4f, 6f);
        sl.m_7967_(rock);
        mob.m_21011_(InteractionHand.MAIN_HAND, true);
    }

    private void callArchers() {
        AABB box = mob.m_20191_().m_82377_(CALL_RADIUS, 12, CALL_RADIUS);
        // The search box reaches 32 blocks sideways and 12 blocks up and down around the mob. The
        // filter excludes the thrower itself, and each match only has its target set.
        for (KenshiMobBase ally : mob.m_9236_().m_6443_(KenshiMobBase.class, box,
            m -> m != mob && m.m_6084_() && m.m_5448_() == null && m.sameSideAs(mob)
              && m.m_21205_().m_41720_() instanceof CrossbowItem)) {
            ally.m_6710_(target);
        }
    }
}
