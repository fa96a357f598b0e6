package com.alvidor.captivity;

import com.alvidor.alife.Settlement;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.block.cage.Shackles;
import com.alvidor.carry.CarrySystem;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.BodyRules;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionBlackboard;
import com.alvidor.polity.Polity;
import com.alvidor.talk.TalkDirector;
import com.alvidor.talk.TalkEvent;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CitySites;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Being watched, being worked, being caught. Only a keeper of the holder's side who can SEE the
 * captive drives suspicion.
 *
 * Suspicion rises while a watched captive leaves the camp, heads for its edge or sprints, and jumps
 * to the alarm when they are seen unshackled. At the alarm the captive is caught: nearby keepers give
 * chase, and once the captive is down the nearest free keeper carries them back to their cage.
 */
public final class SlaveWatch {

    private SlaveWatch() {}

    static final double SIGHT = 40.0;
    static final float WARY = 40f;
    static final float ALARM = 100f;
    /**
     * out above zero means the captive is outside the camp bounds.
     */
    static void tick(ServerLevel level, ServerPlayer sp, CaptiveBook.Rec r, double out) {
        KenshiMobBase eye = nearestEye(level, sp, r);
        float was = r.suspicion;

        if (r.caught) {
            // A downed captive is picked up first. Otherwise one seen is chased. An unseen one
            // stays caught until back inside the bounds.
            if (BodyRules.isDown(sp)) pickUp(level, sp, r);
            // Seen: the keepers give chase.
            else if (eye != null) chase(level, sp, r);
            // Unseen and back inside the camp bounds: the hunt ends, the keepers stay wary.
            else if (out <= 0) { r.caught = false; r.suspicion = WARY; }
            send(sp, r, eye != null, was);
            return;
        }

        // Unseen, suspicion drops 2 a tick. Seen but not manual, it drops 5.
        if (eye == null) {
            // Out of sight, suspicion fades slowly.
            r.suspicion = Math.max(0f, r.suspicion - 2.0f);
        } else if (unshackled(sp)) {
            // Seen without shackles: full alarm.
            r.suspicion = ALARM;
        } else if (!r.manual) {
            // Not flagged manual: suspicion only fades.
            r.suspicion = Math.max(0f, r.suspicion - 5.0f);
        } else {
            // Heading out means the position plus three times the last step lies beyond the camp.
            // A zero lastPos counts as no step yet.
            float gain = 0f;
            // Outside the camp bounds.
            if (out > 0) gain += WARY;
            // Heading out: three times the last step would leave the camp.
            else if (!r.lastPos.equals(Vec3.f_82478_)
                    && SlaveCamp.beyond(level, r, BlockPos.m_274446_(sp.m_20182_().m_82549_(
                    sp.m_20182_().m_82546_(r.lastPos).m_82490_(3.0)))) > 0) gain += 15f;
            if (sp.m_20142_()) gain += 15f;

            // Heavier the closer the eye is, but never nothing: a guard across the square still counts.
            if (gain > 0f) gain *= 1.0 + (SIGHT - Math.sqrt(eye.m_20280_(sp))) / SIGHT;
            else gain = -5f;

            // Gain is scaled by 1 + (40 − distance) / 40. Out of bounds and sprinting with the eye
            // 10 blocks off gives 55 × 1.75 = 96.25. With no gain, suspicion falls 5.
            r.suspicion = Math.max(0f, Math.min(ALARM, r.suspicion + gain));
        }

        // Shackle picking can raise suspicion to ALARM unseen, so the eye may be null here.
        if (r.suspicion >= ALARM) {
            r.caught = true;
            sp.m_5661_(Component.m_237110_("alvidor.slave.caught",
                    eye != null ? eye.m_7755_() : Component.m_237113_(""))
                    .m_130940_(ChatFormatting.RED), false);
            CitySites.City city = Territories.cityAt(level, sp.m_146903_(), sp.m_146907_());
            // The city alarm is raised only inside a city and by a keeper who saw.
            if (city != null && eye != null)
                FactionBlackboard.of(eye.getFactionId()).raiseCityAlarm(Settlement.key(city),
                        sp.m_20148_(), sp.m_20183_(), 2, 0, level.m_46467_());
            if (eye != null) TalkDirector.fire(TalkEvent.ESCAPING_SLAVE_SPOTTED, eye, sp);
            chase(level, sp, r);
        } else if (was < WARY && r.suspicion >= WARY) {
            sp.m_5661_(Component.m_237115_("alvidor.slave.wary").m_130940_(ChatFormatting.GOLD), true);
        }

        send(sp, r, eye != null, was);
    }
    /** True when the feet slot is usable and no shackles are worn. */
    static boolean unshackled(LivingEntity sp) {
        KenshiCharacter ch = KenshiCharacter.of(sp);
        // A body with no character counts as shackled.
        return ch != null && ch.allowsSlot(EquipmentSlot.FEET) && !Shackles.worn(sp);
    }

    /* Whether any keeper of the holder's side has line of sight to the captive. */
    static boolean seen(ServerLevel level, ServerPlayer sp, CaptiveBook.Rec r) {
        return nearestEye(level, sp, r) != null;
    }

    /** A captive picking at their shackles: a watching keeper grows suspicious. */
    public static void onPickShackles(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();

        CaptiveBook.Rec r = CaptiveBook.get(level).of(sp.m_20148_());
        if (r == null || !r.enslaved || r.where != CaptiveBook.Where.CAMP || r.caught) return;

        long now = level.m_46467_();
        // Picks within 10 ticks count once.
        if (now - r.lastPick < 10L) return; // one strike per rattling of the chain
        r.lastPick = now;

        KenshiMobBase eye = nearestEye(level, sp, r);
        if (eye == null) return; // unseen picking costs nothing

        float was = r.suspicion;
        // Each seen pick adds 20, so two picks from calm reach WARY.
        r.suspicion = Math.min(ALARM, r.suspicion + 20f);

        if (was < WARY && r.suspicion >= WARY)
            sp.m_5661_(Component.m_237110_("alvidor.slave.wary_pick", eye.m_7755_())
                    .m_130940_(ChatFormatting.GOLD), true);
    }

    /* The nearest keeper that can still watch you — a fellow captive does not count as a guard. */
    private static KenshiMobBase nearestEye(ServerLevel level, ServerPlayer sp, CaptiveBook.Rec r) {
        KenshiMobBase best = null;
        // Within the 40-block sphere, a keeper must also have line of sight. Imprisoned keepers
        // never watch.
        double bd = SIGHT * SIGHT;
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, sp.m_20191_().m_82377_(SIGHT, 12.0, SIGHT),
                e -> e.m_6084_() && !e.isDown() && !e.isImprisoned()
                        && e.brain().role() != BehaviorRole.SLAVE
                        && e.getOwnerUUID().isEmpty()
                        && Polity.is(level, Polity.of(e), r.holder))) {
            double d = m.m_20280_(sp);
            if (d < bd && m.m_142582_(sp)) { bd = d; best = m; }
        }
        return best;
    }

    /** Every idle keeper of the holder's side in sight targets the captive. */
    private static void chase(ServerLevel level, ServerPlayer sp, CaptiveBook.Rec r) {
        // Keepers already fighting someone keep their target.
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, sp.m_20191_().m_82377_(SIGHT, 12.0, SIGHT),
                e -> e.m_6084_() && !e.isDown() && e.brain().role() != BehaviorRole.SLAVE
                        && e.brain().role() != BehaviorRole.TRADER && e.getOwnerUUID().isEmpty()
                        && e.m_5448_() == null
                        && Polity.is(level, Polity.of(e), r.holder) && e.m_142582_(sp)))
            m.m_6710_(sp);
    }

    /** A downed runaway is picked up by the nearest free keeper of the holder's side. */
    private static void pickUp(ServerLevel level, ServerPlayer sp, CaptiveBook.Rec r) {
        KenshiMobBase best = null;
        // Only keepers within 24 blocks and not already carrying anyone qualify.
        double bd = 24.0 * 24.0;
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, sp.m_20191_().m_82377_(24.0, 8.0, 24.0),
                e -> e.m_6084_() && !e.isDown() && e.brain().role() != BehaviorRole.SLAVE
                        && e.getOwnerUUID().isEmpty() && !CarrySystem.carryingAnyone(e)
                        && Polity.is(level, Polity.of(e), r.holder))) {
            double d = m.m_20280_(sp);
            if (d < bd) { bd = d; best = m; }
        }
        if (best == null) return;
        // The keeper walks up until within 2.5 blocks, then lifts.
        if (best.m_20280_(sp) > 2.5 * 2.5) {
            MobLocomotion.move(best, new MoveIntent(sp.m_20182_(), Urgency.DIRECTOR, 1.1));
            return;
        }
        best.m_6710_(null);
        // The cage is read before the pickup, and the record fetched afresh afterwards gets it
        // back.
        BlockPos home = r.cage;
        if (CarrySystem.pickUpPlayer(best, sp)) {
            // Back in the book as an enslaved captive of the same cage.
            CaptiveBook.Rec now = CaptiveBook.get(level).of(sp.m_20148_());
            if (now != null) { now.cage = home; now.caught = false; now.suspicion = 0f; now.enslaved = true; }
            // Everyone hunting the captive stands down.
            for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, sp.m_20191_().m_82377_(48.0, 12.0, 48.0),
                    e -> e.m_5448_() == sp)) m.m_6710_(null);
        }
    }

    /**
     * A carrier of the holder's side walks the captive back to the cage, puts them down there and
     * imprisons them, locking the cage if it is open.
     */
    static void deliver(ServerLevel level, KenshiMobBase carrier, LivingEntity body, CaptiveBook.Rec r) {
        // Only a carrier of the holder's side delivers, and only to a known cage.
        if (r.cage == null || !Polity.is(level, Polity.of(carrier), r.holder)) return;
        Vec3 to = Vec3.m_82539_(r.cage);
        if (carrier.m_20182_().m_82554_(to) > 2.4) {
            MobLocomotion.move(carrier, new MoveIntent(to, Urgency.DIRECTOR, 1.0));
            return;
        }
        // With no cage entity, the carrier keeps holding the body.
        if (!(level.m_7702_(r.cage) instanceof CageBlockEntity be)) return;
        if (body instanceof ServerPlayer sp) CarrySystem.releasePlayer(carrier);
        else if (body instanceof KenshiMobBase km) CarrySystem.putDown(carrier, km);
        // The cage is locked only once the imprisonment succeeds.
        if (be.imprison(body, carrier) && !be.isLocked()) be.npcLock();
    }

    /* Sends the captivity status only when the watch level or suspicion band changes. */
    private static void send(ServerPlayer sp, CaptiveBook.Rec r, boolean seen, float was) {
        // Levels are 3 for caught, 2 for wary, 1 for seen and 0 for unseen.
        int lvl = r.caught ? 3 : r.suspicion >= WARY ? 2 : seen ? 1 : 0;
        // Suspicion stays within 0 to 100, so its band of 0 to 10 never reaches the next level's
        // 1000. Seen at 35 gives 1003, and 41 gives 2004.
        int code = lvl * 1000 + (int) (r.suspicion / 10f);
        if (code == r.sentWatch) return;
        r.sentWatch = code;
        r.watchLevel = lvl;
        Captivity.status(sp.m_284548_(), r);
    }
}
