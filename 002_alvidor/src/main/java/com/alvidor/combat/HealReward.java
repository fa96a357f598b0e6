package com.alvidor.combat;

import com.alvidor.character.PlayerSide;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The "healing NPCs makes them like you" rule.
 *
 * <p>Healing an unowned {@link KenshiMobBase} of a real faction {@code F} grants the healer
 * {@code +1} reputation with {@code F} per {@link #HP_PER_POINT} HP healed. Each patient pays
 * out at most {@link #MAX_PER_PATIENT_DAY} points per in-game day, and nothing while the
 * healer's faction hurt the patient within {@link #OWN_WOUNDS_DAYS}.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class HealReward {

    private HealReward() {}

    /** HP healed worth one +1 reputation point to the healer. */
    public static final float HP_PER_POINT = 20f;

    /** Max points one patient pays out per in-game day. */
    public static final int MAX_PER_PATIENT_DAY = 4;

    /** Heals of a patient the healer's faction hurt this many days ago or less don't pay. */
    public static final long OWN_WOUNDS_DAYS = 1;

    private static final String TAG_CREDIT = "kenshiHealCredit";
    private static final String TAG_PAID = "kenshiHealPaid";
    private static final String TAG_DAY = "kenshiHealDay";
    private static final String TAG_HURT_BY = "kenshiHurtByFaction";
    private static final String TAG_HURT_AT = "kenshiHurtAtDay";

    /**
     * Record the faction of the player responsible for a positive, server-side hit on a
     * {@link KenshiMobBase} (see {@link #noteHurtBy}).
     */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof KenshiMobBase victim)) return;
        // Zero or negative hits and client-side events leave no stamp.
        if (event.getAmount() <= 0f || victim.m_9236_().m_5776_()) return;
        var culprit = PlayerSide.responsible(event.getSource().m_7639_());
        if (culprit != null) noteHurtBy(victim, culprit);
    }

    /** Stamp "hurt by this player's faction leader on this world day" on a
     *  {@link KenshiMobBase} {@code victim}. */
    public static void noteHurtBy(LivingEntity victim, ServerPlayer culprit) {
        if (!(victim instanceof KenshiMobBase) || culprit == null) return;
        // The stamp holds the culprit's faction leader UUID, so heals by any member of that
        // faction are blocked, not only the culprit's own.
        UUID faction = PlayerFactionData.get(culprit.m_284548_()).leaderOf(culprit.m_20148_());
        CompoundTag tag = victim.getPersistentData();
        tag.m_128362_(TAG_HURT_BY, faction);
        // Each new hit overwrites both tags, so only the latest hurting faction and day are kept.
        tag.m_128356_(TAG_HURT_AT, day(victim));
    }

    /**
     * Credit {@code healer} with one +1 reputation point per {@link #HP_PER_POINT} HP healed on
     * an unowned {@code target} of a real faction other than the player faction; leftover HP
     * carries over within the day. {@code heal} is the HP actually restored.
     */
    public static void award(ServerPlayer healer, LivingEntity target, float heal) {
        if (heal <= 0f) return;
        if (!(target instanceof KenshiMobBase mob)) return;
        // Owned patients pay nothing.
        if (mob.getOwnerUUID().isPresent()) return;
        FactionId faction = mob.getFactionId();
        if (faction == FactionId.NONE || faction == FactionId.PLAYER) return;

        CompoundTag tag = target.getPersistentData();
        long today = day(target);
        // Any day change resets the counters, even a move back in time, so leftover credit never
        // carries across days.
        if (tag.m_128454_(TAG_DAY) != today) {
            tag.m_128356_(TAG_DAY, today);
            tag.m_128405_(TAG_PAID, 0);
            tag.m_128350_(TAG_CREDIT, 0f);
        }
        // A hurt on day 5 blocks pay on days 5 and 6; from day 7 heals pay again. A stamp dated
        // after today blocks nothing. A blocked heal adds no credit.
        UUID healerAffil = PlayerFactionData.get(healer.m_284548_()).leaderOf(healer.m_20148_());
        // No reward for healing someone the healer's own faction hurt recently.
        if (tag.m_128403_(TAG_HURT_BY)
                && healerAffil.equals(tag.m_128342_(TAG_HURT_BY))
                && today >= tag.m_128454_(TAG_HURT_AT)
                && today - tag.m_128454_(TAG_HURT_AT) <= OWN_WOUNDS_DAYS) return;

        int paid = tag.m_128451_(TAG_PAID);
        // Once the cap is reached, further heals return here and credit stops growing.
        if (paid >= MAX_PER_PATIENT_DAY) return; // this patient paid out its daily maximum

        float credit = tag.m_128457_(TAG_CREDIT) + heal;
        // Credit 15 plus a heal of 30 gives 45, which is 2 points with 5 carried. With 3 already
        // paid, only 1 point is given and 25 is carried.
        int points = (int) (credit / HP_PER_POINT);
        if (points > 0) {
            points = Math.min(points, MAX_PER_PATIENT_DAY - paid);
            credit -= points * HP_PER_POINT;
            tag.m_128405_(TAG_PAID, paid + points);
            FactionManager.get(healer.m_284548_()).changePlayerReputation(healer.m_20148_(), faction, points);
        }
        // Credit is saved even when no point was given, so small heals add up within the day.
        tag.m_128350_(TAG_CREDIT, credit);
    }

    private static long day(net.minecraft.world.entity.LivingEntity entity) {
        // A day is 24000 ticks of game time, so day 0 covers ticks 0..23999.
        return entity.m_9236_().m_46468_() / 24000L;
    }
}
