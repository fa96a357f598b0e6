package com.alvidor.captivity;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.FirstAid;
import com.alvidor.entity.HungerComponent;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.talk.TalkPersonality;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** A captive's loyalty: drifts on a slow pulse between 0 and 100 and maps to stages. */
public final class Loyalty {

    /** Ticks between two pulses of the same captive. */
    public static final long EVERY = 200;

    /** Lower bound of stage 1. */
    public static final float STAGE1 = 20;
    /** Lower bound of stage 2. */
    public static final float STAGE2 = 45;
    /** Lower bound of stage 3. */
    public static final float READY = 75;

    public static final float STAYS = 60;
    public static final float REBELS = 35;

    private Loyalty() {}

    /** This captive's turn on this pass? Once every ten seconds, spread over the captives by id. */
    public static boolean due(long time, UUID id) {
        long period = 10;
        return Math.floorMod(time / 20, period) == Math.floorMod(id.hashCode(), (int) period);
    }

    /** A fresh captive starts at zero loyalty. */
    static void fresh(LivingEntity body) {
        if (body instanceof KenshiMobBase k) k.captive.loyalty = 0;
    }

    /** One slow tick. Gains are scaled by temperament and relations; losses apply in full. */
    static void pulse(ServerLevel level, CaptiveBook.Rec rec, KenshiMobBase k) {
        // Worked example, with pace 1 and no traits or relations: a fed, unwounded, caged captive
        // gains 0.2 + 0.1 + 0.15 = 0.45 per pulse. A hungry, wounded, enslaved one gets 0.05 - 0.8
        // = -0.75.
        float up = 0;
        float down = 0;

        KenshiCharacter ch = KenshiCharacter.of(k);
        HungerComponent hunger = ch == null ? null : ch.hunger();

        // Hungry rots him, sated holds him up.
        if (hunger != null && hunger.isHungry() && !FirstAid.isRobot(k)) down += 0.5f;
        else if (hunger == null || hunger.value() >= 60) up += 0.2f;

        // Wounds wear him down; a whole body helps.
        if (FirstAid.hasWounds(k)) down += 0.3f;
        else up += 0.1f;

        // A caged captive warms faster than an enslaved one.
        up += rec.enslaved ? 0.05f : 0.15f;

        // A new whipping since the last pulse costs a lot.
        if (rec.lastWhip > rec.whipSeen) { rec.whipSeen = rec.lastWhip; down += 4; }

        // Pace is floored at 0.5, so this factor is at most 2; a pace of 2 gives 0.5.
        float mult = 1.0f / Math.max(0.5f, k.captive.pace); // Gains shrink as his pace grows.
        // Fearful captives warm faster, brave ones slower.
        if (TalkPersonality.has(k, "FEARFUL")) mult *= 1.3f;
        // A captive with both traits gets 1.3 * 0.6 = 0.78.
        if (TalkPersonality.has(k, "BRAVE")) mult *= 0.6f;
        // Relations between his faction and the holder's scale the gains.
        PolityRef side = Polity.fromStoreKey(level, rec.holder);
        FactionId mine = k.getFactionId();
        if (mine != FactionId.NONE) {
            FactionId theirs = side.isPlayer() ? FactionId.PLAYER : side.npc();
            if (theirs != FactionId.NONE && theirs != mine)
                mult *= Mth.m_14036_(1f + FactionManager.get(level).getRelation(mine, theirs) / 200f, 0.5f, 1.4f);
        }
        float was = k.captive.loyalty;
        // Only gains are scaled; losses apply in full. The result is kept within 0..100.
        k.captive.loyalty = Mth.m_14036_(was + up * mult - down, 0, 100);
        // Sync is sent only when the stage changes, not on every pulse.
        if (stage(k.captive.loyalty) != stage(was)) k.refreshCaptiveStageSync();
    }

    public static int stage(float loyalty) {
        // Bounds are inclusive: exactly 45 is stage 2.
        return loyalty >= READY ? 3 : loyalty >= STAGE2 ? 2 : loyalty >= STAGE1 ? 1 : 0;
    }
}
