/*
 * Runs a camp captive's talk: while the captive is in camp and not caught, it waits a random
 * interval, lets a nearby anti-slaver or Shek voice sympathy, then finds the nearest visible
 * keeper of the holder's side. Under a Holy Nation holder a shackled captive is made to pray. The
 * keeper's UUID and the prayAt and preachSince fields in the captive record carry that prayer
 * across ticks through preach until endPrayer clears them. Any other holder's keeper just gives a
 * work order.
 */
package com.alvidor.captivity;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionId;
import com.alvidor.polity.Polity;
import com.alvidor.talk.TalkDirector;
import com.alvidor.talk.TalkEvent;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

/**
 * A captive's talk in camp: the nearest keeper gives work orders, a Holy Nation keeper makes a
 * shackled slave pray and judges the prayer, and anti-slavers or Shek nearby murmur sympathy.
 */
public final class SlaveTalk {

    private SlaveTalk() {}

    /**
     * Search radius in blocks for both keepers and sympathisers.
     */
    static final double NEAR = 14.0;
    /**
     * A preacher must close to this many blocks before ordering the prayer.
     */
    static final double REACH = 3.0;
    static final long PRAY = 120L;
    static final long GIVE_UP = 400L;

    static void tick(ServerLevel level, LivingEntity body, CaptiveBook.Rec r, long now) {
        // Only a captive held in camp and not caught talks; otherwise any prayer ends.

        if (r.where != CaptiveBook.Where.CAMP || r.caught) {
            endPrayer(level, body, r);
            return;
        }

        if (r.preacher != null) {
            preach(level, body, r, now);
            return;
        }

        if (now < r.nextTalk) return;

        // The next talk comes 800 to 1799 ticks later, since the random extra is below 1000.
        r.nextTalk = now + 800L + body.m_217043_().m_188503_(1000);

        sympathy(level, body, r);

        FactionId holder = Polity.fromStoreKey(level, r.holder).npc();
        KenshiMobBase m = master(level, body, r);

        if (m == null) return;

        if (holder == FactionId.HOLY_NATION && !SlaveWatch.unshackled(body)) {
            // A prayAt of -1 means the prayer is not ordered yet; preachSince starts the GIVE_UP
            // clock, which counts walking time too.
            r.preacher = m.m_20148_();
            r.prayAt = -1L;
            r.preachSince = now;
        } else {
            TalkDirector.fire(TalkEvent.SLAVE_WORK_ORDER, m, body);
        }
    }

    /* Preacher side: walk up, order the prayer, watch it, then judge it; give up after GIVE_UP ticks. */
    private static void preach(ServerLevel level, LivingEntity body, CaptiveBook.Rec r, long now) {
        // The preacher must still be loaded, alive, not down and without a target, or the prayer
        // is dropped.
        KenshiMobBase m = level.m_8791_(r.preacher) instanceof KenshiMobBase km
                && km.m_6084_() && !km.isDown() && km.m_5448_() == null ? km : null;

        if (m == null || now - r.preachSince > GIVE_UP) {
            endPrayer(level, body, r);
            return;
        }

        // First phase: walk up to the slave, then stop, face them, order the prayer and seat a mob
        // slave.
        if (r.prayAt < 0L) {
            if (m.m_20270_(body) > REACH) {
                MobLocomotion.move(m, new MoveIntent(body.m_20182_(), Urgency.WORK, 1.0));
                return;
            }

            m.m_21573_().m_26573_();
            m.m_21563_().m_24960_(body, 30.0F, 30.0F);
            TalkDirector.fire(TalkEvent.SLAVE_PRAY_ORDER, m, body);

            r.prayAt = now;

            if (body instanceof KenshiMobBase slave) {
                slave.m_21573_().m_26573_();
                slave.m_20124_(Pose.SITTING);
            }
            return;
        }

        m.m_21573_().m_26573_();
        m.m_21563_().m_24960_(body, 30.0F, 30.0F);
        if (body instanceof KenshiMobBase slave) {
            slave.m_21573_().m_26573_();
            // The slave looks at a point one block below its own position, so its head stays
            // bowed.
            slave.m_21563_().m_24946_(slave.m_20185_(), slave.m_20186_() - 1.0, slave.m_20189_());

            // The prayer line is tied to 40 or 41 ticks after the order.
            if (now - r.prayAt == 40L || now - r.prayAt == 41L) TalkDirector.fire(TalkEvent.SLAVE_PRAYS, slave, m);
        }

        // Judged 120 ticks after the order, but the GIVE_UP check above runs first. With
        // preachSince 0, a keeper arriving at tick 300 would judge at 420, yet gives up at 401, so
        // a walk longer than 280 ticks means no judgement.
        if (now - r.prayAt < PRAY) return;

        TalkDirector.fire(TalkEvent.SLAVE_PRAY_JUDGE, m, body);

        endPrayer(level, body, r);
    }

    /** Ends the prayer: the slave stands back up. */
    private static void endPrayer(ServerLevel level, LivingEntity body, CaptiveBook.Rec r) {
        // Does nothing without an active prayer; only a sitting mob slave is stood back up.
        if (r.preacher == null) return;
        if (body instanceof KenshiMobBase slave && slave.m_20089_() == Pose.SITTING) slave.m_20124_(Pose.STANDING);
        r.preacher = null;
        r.prayAt = -1L;
    }

    @Nullable
    private static KenshiMobBase master(ServerLevel level, LivingEntity body, CaptiveBook.Rec r) {
        KenshiMobBase best = null;

        // Starting at NEAR squared keeps only keepers within 14 blocks, and each must also see the
        // captive.
        double bd = NEAR * NEAR;

        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, body.m_20191_().m_82377_(NEAR, 6.0, NEAR),
                e -> e.m_6084_() && !e.isDown() && e.m_5448_() == null
                        && e.brain().role() != BehaviorRole.SLAVE && e.brain().role() != BehaviorRole.TRADER
                        && e.getOwnerUUID().isEmpty()
                        && Polity.is(level, Polity.of(e), r.holder))) {
            double d = m.m_20280_(body);
            if (d < bd && m.m_142582_(body)) { bd = d; best = m; }
        }

        return best;
    }

    /**
     * Only the first qualifying mob that can see the captive speaks, and it must be outside the
     * holder's polity.
     */
    private static void sympathy(ServerLevel level, LivingEntity body, CaptiveBook.Rec r) {
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, body.m_20191_().m_82377_(NEAR, 6.0, NEAR),
                e -> e.m_6084_() && !e.isDown() && e.m_5448_() == null && e.getOwnerUUID().isEmpty()
                        && (e.getFactionId() == FactionId.ANTI_SLAVERS || e.getFactionId() == FactionId.SHEK_KINGDOM)
                        && !Polity.is(level, Polity.of(e), r.holder))) {

            if (m.m_142582_(body)) { TalkDirector.fire(TalkEvent.SLAVE_SYMPATHY, m, body); return; }
        }
    }
}
