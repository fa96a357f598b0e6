/*
 * Runs each tick for one captive record. need() picks food, healing or repair. For a polity
 * holder, the nearest fit free mob of that polity becomes keeper: it walks over, holds a tool for
 * GIVE ticks, applies the help, and finish() hands back its item. All progress lives on the
 * CaptiveBook.Rec fields keeper, keeperHeld, needSince, careSince, careNext and giveAt.
 * SlaveCare.tend covers captives held by players, and any need left without a keeper for over
 * FALLBACK ticks.
 */
package com.alvidor.captivity;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.character.PlayerHunger;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.Woundedness;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.item.KenshiItems;
import com.alvidor.polity.Polity;
import com.alvidor.talk.TalkDirector;
import com.alvidor.talk.TalkEvent;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A captive in need is looked after by a free worker of the holder's
 * polity, who walks to them and gives the right help: a meal, healing,
 * or mechanical repair. With no helper around for a while the captive
 * gets the basic care from {@link SlaveCare} instead. Captives held by
 * players only get that basic care.
 */
public final class SlaveKeeper {

    /**
     * Horizontal search radius in blocks; find() uses 12 blocks vertically.
     */
    static final double FIND_R = 48.0;
    /**
     * Compared with the straight-line distance, not the squared one.
     */
    static final double REACH = 2.6;
    static final float MEAL = 60.0f;
    static final float BANDAGE = 20.0f;
    /**
     * Tick counts assume 20 ticks per second, so PAUSE is 15 seconds and GIVE_UP 45 seconds.
     */
    static final long FALLBACK = 1200L; // a minute with no help coming
    static final long PAUSE = 300L;
    static final long GIVE = 40L; // the helper works for two seconds
    static final long GIVE_UP = 900L;

    private SlaveKeeper() {}

    enum Need { FOOD, HEAL, REPAIR }

    static void tick(ServerLevel level, LivingEntity body, CaptiveBook.Rec r, long now) {
        if (Polity.fromStoreKey(level, r.holder).isPlayer()) {
            // now / 20 counts whole seconds, so this holds for all twenty ticks of every tenth
            // second, e.g. now 200 through 219.
            if (now / 20 % 10 == 0) SlaveCare.tend(level, body, r);
            return; // player-held captives only get the basic care
        }
        Need need = need(body);
        KenshiMobBase held = loaded(level, r);
        // held is kept apart from k so that a keeper that is still loaded but no longer fit can be
        // given back its item.
        KenshiMobBase k = held != null && fit(level, held, r) ? held : null;
        if (need == null) {
            finish(held, r);
            r.needSince = -1;
            return;
        }
        // Starts the clock that FALLBACK is measured against; reset to -1 whenever care finishes
        // or the need passes.
        if (r.needSince < 0) r.needSince = now;

        if (k == null) {
            // A keeper that is no longer loaded is cleared without handing back a held item, since
            // the mob is no longer reachable.
            if (r.keeper != null) finish(held, r); // keeper is gone or no longer fit
            // careNext spaces out searches after a give-up, a fallback or a finished care.
            if (now < r.careNext) return;
            k = find(level, body, r);
            if (k == null) {
                // For example, a need starting at tick 5000 with nobody fit around gets basic care
                // from tick 6201 on, then every 300 ticks.
                if (now - r.needSince > FALLBACK) {
                    SlaveCare.tend(level, body, r);
                    r.careNext = now + PAUSE;
                }
                return;
            }
            // Only the UUID is stored, so loaded() has to look the mob up again on each tick.
            r.keeper = k.m_20148_();
            r.careSince = now;
            r.giveAt = -1;
        }
        // careSince is set at assignment, so this limit covers both walking over and giving.
        if (now - r.careSince > GIVE_UP) { // keeper took too long: drop them for now
            finish(k, r);
            r.careNext = now + PAUSE;
            return;
        }
        // A caged captive is reached at the centre of the cage block, not at their own position.
        Vec3 to = r.where == CaptiveBook.Where.CAGED && r.cage != null
            ? Vec3.m_82539_(r.cage) : body.m_20182_();
        if (k.m_20182_().m_82554_(to) > REACH) {
            MobLocomotion.move(k, new MoveIntent(to, Urgency.WORK, 1));
            return;
        }
        // Stops pathing and faces the captive while the tool is used.
        k.m_21573_().m_26573_();
        k.m_21563_().m_24960_(body, 30.0f, 30.0f);
        // giveAt below zero marks the first tick in reach: the keeper's item is copied before the
        // tool replaces it, and finish() only restores it once giveAt is set.
        if (r.giveAt < 0) {
            r.giveAt = now + GIVE;
            r.keeperHeld = k.m_21205_().m_41777_();
            k.m_21008_(InteractionHand.MAIN_HAND, tool(need));
            if (need != Need.FOOD) TalkDirector.fire(TalkEvent.HEALING_OTHER_START, k, body);
        }
        k.m_21011_(InteractionHand.MAIN_HAND, true);
        if (now < r.giveAt) return;
        apply(level, body, need);
        finish(k, r);
        // If a need remains, e.g. fed but still wounded, the next care may begin after GIVE ticks
        // rather than PAUSE.
        r.careNext = now + (need(body) == null ? PAUSE : GIVE);
        r.needSince = -1;
    }

    /** Food first (not for robots), then healing for organic wounds or a worn
     *  organic body, then repair for mechanical wounds or a worn robot. */
    @Nullable
    private static Need need(LivingEntity body) {
        var ch = KenshiCharacter.of(body);
        if (ch != null && ch.hunger() != null && ch.hunger().isHungry()
            && !FirstAid.isRobot(body)) return Need.FOOD;
        if (FirstAid.hasOrganicWounds(body)
            || (!FirstAid.isRobot(body)
                && Woundedness.condition(body) < 0.75f))
            return Need.HEAL;
        if (FirstAid.hasMechanicalWounds(body)
            || (FirstAid.isRobot(body)
                && Woundedness.condition(body) < 0.75f))
            return Need.REPAIR;
        return null;
    }

    private static ItemStack tool(Need need) {
        return switch (need) {
            // Looked up by registry name "alvidor:ration_pack" instead of through KenshiItems.
            case FOOD -> item("ration_pack");
            case HEAL -> new ItemStack(KenshiItems.STANDARD_FIRST_AID_KIT.get());
            case REPAIR -> new ItemStack(KenshiItems.REPAIR_KIT.get());
        };
    }

    private static ItemStack item(String id) {
        Item it = BuiltInRegistries.f_257033_
            .m_7745_(new ResourceLocation("alvidor", id));
        return new ItemStack(it);
    }

    private static void apply(ServerLevel level, LivingEntity body, Need need) {
        switch (need) {
            case FOOD -> {
                var ch = KenshiCharacter.of(body);
                if (ch != null && ch.hunger() != null) ch.hunger().feed(MEAL);
                if (body instanceof ServerPlayer sp) PlayerHunger.changed(sp);
                level.m_5594_(null, body.m_20183_(), SoundEvents.f_11912_,
                    SoundSource.NEUTRAL, 1, 1);
            }
            case HEAL -> {
                // Four calls of 5 each, then 4 health through the entity's own heal.
                for (int i = 0; i < 4; i++) FirstAid.heal(body, 5f);
                body.m_5634_(4.0f);
                level.m_5594_(null, body.m_20183_(), SoundEvents.f_11678_,
                    SoundSource.NEUTRAL, 1, 1);
            }
            case REPAIR -> {
                for (int i = 0; i < 4; i++) FirstAid.healMechanical(body, 5f);
                body.m_5634_(4.0f);
                level.m_5594_(null, body.m_20183_(), SoundEvents.f_11671_,
                    SoundSource.NEUTRAL, 0.5f, 1.4f);
            }
        }
        // The true flag shows the message above the hotbar; the key ends in the need name, e.g.
        // alvidor.slave.cared_repair.
        if (body instanceof ServerPlayer sp) sp.m_5661_(Component
            .m_237115_("alvidor.slave.cared_" + need.name().toLowerCase(Locale.ROOT)), true);
    }

    @Nullable
    private static KenshiMobBase find(ServerLevel level, LivingEntity body, CaptiveBook.Rec r) {
        KenshiMobBase best = null;
        double bd = Double.MAX_VALUE;
        // Scans a box around the captive's block; m_20280_ is a squared distance, which is enough
        // to pick the nearest.
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                new AABB(body.m_20183_()).m_82377_(FIND_R, 12.0, FIND_R),
                mo -> fit(level, mo, r))) {
            double d = m.m_20280_(body);
            if (d < bd) { bd = d; best = m; }
        }
        return best;
    }

    /** Alive, free and idle, and of the holder's polity. */
    private static boolean fit(ServerLevel level, KenshiMobBase m, CaptiveBook.Rec r) {
        // Excludes slaves and traders, and any mob with a target, a carrier, a vehicle or an
        // owner.
        return m.m_6084_() && !m.isDown() && !m.isImprisoned()
            && m.brain().role() != BehaviorRole.SLAVE && m.brain().role() != BehaviorRole.TRADER
            && m.m_5448_() == null && m.getCarrierId() < 0 && !m.m_20159_()
            && m.getOwnerUUID().isEmpty() && Polity.is(level, Polity.of(m), r.holder);
    }

    @Nullable
    private static KenshiMobBase loaded(ServerLevel level, CaptiveBook.Rec r) {
        // m_8791_ finds the entity by UUID in this level; any other result, such as none, gives
        // null.
        return r.keeper != null && level.m_8791_(r.keeper) instanceof KenshiMobBase m ? m : null;
    }

    private static void finish(@Nullable KenshiMobBase k, CaptiveBook.Rec r) {
        // Without a loaded mob the saved item is dropped from the record, not returned.
        if (k != null && r.giveAt >= 0 && r.keeperHeld != null)
            k.m_21008_(InteractionHand.MAIN_HAND, r.keeperHeld);
        r.keeper = null;
        r.keeperHeld = null;
        r.giveAt = -1;
    }
}
