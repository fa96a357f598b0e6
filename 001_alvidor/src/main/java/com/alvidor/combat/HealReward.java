package com.alvidor.combat;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The medic-reputation hook: a player healing an unowned mob of a (non-player) faction gains
 * reputation with that faction.
 *
 * <p>A faction gives at most {@link #MAX_PER_PATIENT_DAY} rep per patient per in-game day, counted
 * on the patient. Healing a mob that the healer's own player faction recently hurt gives nothing.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class HealReward {

    private HealReward() {}

    /** HP healed on a patient that earns one player rep point with their faction. */
    public static final float HP_PER_POINT = 20f;
    /** Rep points that can be earned from healing a given patient in one in-game day. */
    public static final int MAX_PER_PATIENT_DAY = 4;
    /** In-game days after a player faction hurt a mob during which healing it earns that player
     *  faction no rep. Anyone else can still heal it for the normal reward. */
    public static final long OWN_WOUNDS_DAYS = 1L;
    private static final String TAG_CREDIT = "kenshiHealCredit";   // carried HP growing toward HP_PER_POINT
    private static final String TAG_PAID   = "kenshiHealPaid";     // points conferred for the patient today (vs the cap)
    private static final String TAG_DAY    = "kenshiHealDay";      // which in-game day TAG_PAID counts
    // Own-wounds exclusion: which player faction last hurt this mob, and when (in-game day).
    private static final String TAG_HURT_BY = "kenshiHurtByFaction";
    private static final String TAG_HURT_AT = "kenshiHurtAtDay";

    // ---- own-faction wound tracking: the mob records who hurt it, at hurt-time ---------------------
    // The culprit is a player hitting directly, or the owner of a mob that hit.
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof KenshiMobBase victim)) return;
        // Zero or negative hits stamp nothing.
        if (event.getAmount() <= 0f || victim.m_9236_().m_5776_()) return;
        Entity src = event.getSource().m_7639_();
        // The culprit is a direct player hitter, or the owner of an owned mob looked up in that
        // mob's level. An owner not found as a ServerPlayer gives no stamp.
        ServerPlayer culprit = src instanceof ServerPlayer sp ? sp
                : (src instanceof KenshiMobBase m && m.getOwnerUUID().isPresent()
                        && m.m_9236_().m_46003_((UUID) m.getOwnerUUID().get()) instanceof ServerPlayer osp) ? osp : null;
        if (culprit != null) noteHurtBy(victim, culprit);
    }

    /** Stamp {@code victim} (the wounded mob) as hurt-by {@code culprit}'s player faction, today.
     *  A player's faction is their faction leader. */
    public static void noteHurtBy(LivingEntity victim, ServerPlayer culprit) {
        if (!(victim instanceof KenshiMobBase) || culprit == null) return;
        // Stored as the leader's UUID. Each stamp overwrites, so only the latest culprit faction
        // is remembered.
        UUID faction = PlayerFactionData.get(culprit.m_284548_())
                .leaderOf(culprit.m_20148_());
        CompoundTag tag = victim.getPersistentData();
        tag.m_128362_(TAG_HURT_BY, faction);
        tag.m_128356_(TAG_HURT_AT, day(victim));
    }

    /** Heal {@code healer} gave to {@code target}: confer +1 rep with the target's faction per
     *  {@link #HP_PER_POINT} HP, capped at {@link #MAX_PER_PATIENT_DAY}/day, banking the fractional
     *  remainder. No-op for non-mobs, owned mobs, NONE/PLAYER factions, a reached daily cap, or a
     *  patient recently hurt by the healer's own player faction. */
    public static void award(ServerPlayer healer, LivingEntity target, float healedHp) {
        if (healedHp <= 0f) return;
        if (!(target instanceof KenshiMobBase km) || km.getOwnerUUID().isPresent()) return; // unowned mobs only
        FactionId f = km.getFactionId();
        if (f == FactionId.NONE || f == FactionId.PLAYER) return; // no rep for unaligned or player factions

        CompoundTag tag = target.getPersistentData();
        long today = day(target);
        // A new day resets the count and the banked credit, so fractions never carry across days.
        // The reset happens even when the exclusion below returns.
        if (tag.m_128454_(TAG_DAY) != today) { tag.m_128356_(TAG_DAY, today); tag.m_128405_(TAG_PAID, 0); tag.m_128350_(TAG_CREDIT, 0f); }

        // Own-wounds exclusion: if the healer's own player faction hurt this mob recently,
        // healing it confers no favor.
        UUID healerFaction = PlayerFactionData.get(healer.m_284548_())
                .leaderOf(healer.m_20148_());
        // The window is inclusive. Hurt on day 5 blocks rep on days 5 and 6; day 7 pays again.
        if (tag.m_128403_(TAG_HURT_BY) && healerFaction.equals(tag.m_128342_(TAG_HURT_BY))
                && today - tag.m_128454_(TAG_HURT_AT) <= OWN_WOUNDS_DAYS) return;

        int paid = tag.m_128451_(TAG_PAID);
        if (paid >= MAX_PER_PATIENT_DAY) return;                       // daily cap reached

        // Banked 15 plus a 30 heal is 45, which gives 2 points and leaves 5 banked. With 3 already
        // paid, the points clip to 1 and 25 stays banked.
        float credit = tag.m_128457_(TAG_CREDIT) + healedHp;
        int points = (int) (credit / HP_PER_POINT);
        if (points > 0) {
            points = Math.min(points, MAX_PER_PATIENT_DAY - paid);
            credit -= points * HP_PER_POINT;
            tag.m_128405_(TAG_PAID, paid + points);
            FactionManager.get(healer.m_284548_())
                    .changePlayerReputation(healer.m_20148_(), f, points);
        }
        // Credit is saved even when no point was earned, so small heals add up.
        tag.m_128350_(TAG_CREDIT, credit);
    }

    private static long day(LivingEntity e) {
        // Integer division by 24000 ticks per in-game day.
        return e.m_9236_().m_46468_() / 24000L;
    }
}
