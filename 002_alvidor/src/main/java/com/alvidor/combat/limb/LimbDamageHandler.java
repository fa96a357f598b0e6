package com.alvidor.combat.limb;

import com.alvidor.AlviDor;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.amputation.SeveredLimbEntity;
import com.alvidor.diag.CityIncident;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.LeaderDefense;
import com.alvidor.factions.FactionBlackboard;
import com.alvidor.item.KenshiItems;
import com.alvidor.talk.TalkHooks;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

import org.joml.Vector3f;

/**
 * Limb-damage → MC-HP bridge for combat mobs: incoming damage is routed through
 * the limb model ({@link BodyHit}), while vanilla health is kept decorative
 * until the limbs report death.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LimbDamageHandler {
    private LimbDamageHandler() {}

    /** Re-entrancy guard: blocks recursive fires while a hit is being processed. */
    private static final ThreadLocal<Boolean> INSIDE = ThreadLocal.withInitial(() -> false);

    /** When set, hits are passed to {@link BodyHit#apply} with forced amputation. */
    public static volatile boolean FORCE_AMPUTATION = false;

    /** Damage at or above this is treated as an outside kill and left to
     *  vanilla untouched. */
    public static final float EXTERNAL_KILL_DAMAGE = 500f;

    // Entity whose current hit skipped the limb system as an external kill amount, so the
    // damage event lets it through even after armor brings it below the bound.
    private static final ThreadLocal<LivingEntity> EXTERNAL_KILL_TARGET = new ThreadLocal<>();

    // ─── Incoming damage ─────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // INSIDE is cleared in the finally block, so an exception or early return never leaves
        // later hits ignored.
        if (INSIDE.get()) return;                       // re-fire from our own damage?
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof CombatMobEntity cme)) return;
        if (entity.m_9236_().m_5776_()) return;                                       // server only
        EXTERNAL_KILL_TARGET.set(event.getAmount() >= EXTERNAL_KILL_DAMAGE ? entity : null);
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;  // /kill etc.
        // This must match the threshold in onLivingDamage, or a huge hit would be left to vanilla
        // here but still capped there.
        if (event.getAmount() >= EXTERNAL_KILL_DAMAGE) return;

        INSIDE.set(true);
        try {
            // The cast relies on the client-side return above.
            ServerLevel level = (ServerLevel) entity.m_9236_();

            // Named-leader defense: the direct source counts when it is a
            // KenshiMobBase, otherwise the source's owning entity.
            Entity srcForMa =
                    event.getSource().m_7640_();
            // A KenshiMobBase direct source counts itself; any other direct source defers to the
            // source's owner.
            Entity reactAttacker =
                    srcForMa instanceof KenshiMobBase ? srcForMa
                                                      : event.getSource().m_7639_();
            if (entity instanceof KenshiMobBase leaderVictim
                    && LeaderDefense.isNamedLeader(leaderVictim)
                    && reactAttacker instanceof LivingEntity atkLiving) {
                LeaderDefense.onLeaderHurt(level, leaderVictim, atkLiving);
            }

            float damage = event.getAmount();
            LimbHealthData limbs = cme.getLimbs();

            // Mark the hit before applying damage.
            if (entity instanceof KenshiMobBase kmb0) kmb0.markHit(event.getSource());

            // The shared limb-damage contract, with per-target toughness from
            // BodyRules.
            int mobTgh = BodyRules.toughness(entity);
            // From here on, damage is decided by the limb model. The event amount only feeds this
            // call.
            BodyHit.Outcome out = BodyHit.apply(level, entity, limbs,
                    event.getSource(), damage, mobTgh, FORCE_AMPUTATION);

            // A cancelled outcome cancels the vanilla event and leaves the limb data unpersisted.
            if (out.cancelled()) {
                event.setCanceled(true);
                return;
            }
            // With no part hit, the limbs are still persisted and death still finishes. The guard
            // and blackboard reports are skipped.
            if (out.hit() == null) {
                cme.setLimbs(limbs);
                if (out.died()) finishOff(event, entity);
                return;
            }
            float totalDmg = out.total();

            // CityIncident: report hits on guards.
            if (entity instanceof KenshiMobBase guardVictim) {
                // Guard and blackboard reports run before finishOff, while the mob's position and
                // faction are still live.
                CityIncident.onGuardHurt(guardVictim, event.getSource().m_7639_(),
                        entity.m_9236_().m_46467_());
            }
            // FactionBlackboard: report the hit while position and faction are
            // live, before death finishes.
            if (entity instanceof KenshiMobBase kmbBoard) {
                FactionBlackboard.reportDamage(kmbBoard.getFactionId(),
                        entity.m_20183_(), totalDmg,
                        entity.m_9236_().m_46467_());
            }

            // Limbs are persisted before finishing off, so the stored data already reads as dead
            // when vanilla death runs.
            if (out.died()) {
                cme.setLimbs(limbs);
                finishOff(event, entity);
                return;
            }
            // Survival path: persist the limbs and let the vanilla hurt continue.
            cme.setLimbs(limbs);
        } finally {
            INSIDE.set(false);
        }
    }

    /** Finish-off: zero MC health so vanilla death runs. */
    private static void finishOff(LivingHurtEvent event, LivingEntity entity) {
        // Zero health hands the mob to vanilla death handling.
        entity.m_21153_(0);
    }

    // ─── Damage-cancel = decoration restoration ──────────────────────────────
    // Actual health changes happen in the limb layer, not here: the vanilla
    // damage is capped to leave 1 HP and then healed back.
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof CombatMobEntity cme)) return;
        if (entity.m_9236_().m_5776_()) return;
        // Both death checks come first so finishing off is never undone by the heal-back below.
        if (entity.m_21224_()) return;        // honour actual death
        if (cme.getLimbs().isDead()) return;   // limb-death path owns finishing
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        if (event.getAmount() >= EXTERNAL_KILL_DAMAGE) return;
        if (EXTERNAL_KILL_TARGET.get() == entity) {
            EXTERNAL_KILL_TARGET.remove();
            return;
        }

        // Leave a 1-HP safety buffer so vanilla damage can never strip the mob fully.
        float safeCap = Math.max(0f, entity.m_21223_() - 1f);
        // With 5 HP and 8 incoming, the amount is cut to 4. At 1 HP or less it becomes 0.
        if (event.getAmount() > safeCap) event.setAmount(safeCap);

        // Heal back what vanilla takes:
        float healAmount = event.getAmount();
        // The heal asked for is the capped amount, never the original.
        entity.m_5634_(healAmount);
        AlviDor.LOGGER.debug(
            "[LimbDamage] Healed back {} HP for {} (MC HP now {}/{})",
            healAmount, entity.m_7755_().getString(),
            entity.m_21223_(), (int) entity.m_21233_());
    }

    // ─── Decorative health restore ───────────────────────────────────────────
    /**
     * Restore decorative MC health for limb-damaged mobs. Once the limbs are
     * dead, MC health is left alone.
     */
    public static void restoreDecorativeHealth(LivingEntity entity) {
        if (entity.m_9236_().m_5776_()) return;
        if (entity.m_21224_()) return;
        if (!(entity instanceof CombatMobEntity cme)) return;
        if (cme.getLimbs().isDead()) return; // let MC health drain naturally
        // Only raises health to max; it never lowers it.
        if (entity.m_21223_() < entity.m_21233_()) {
            entity.m_21153_(entity.m_21233_());
        }
    }

    // ─── Shared limb-loss effects ───────────────────────────────────────────

    /** Amputation shock: -25 current blood plus a shock whose length depends
     *  on toughness. */
    public static void severShock(LimbHealthData limbs, int toughness) {
        // Blood is taken before shock is triggered, so the shock length is read after the blood
        // loss.
        limbs.damageBlood(25f);
        // Shock length comes from the body's condition at that moment, with the given toughness.
        limbs.triggerShock(limbs.shockSecondsForCondition(toughness));
    }

    /** Shared on-sever routine: talk callout, severed-limb drop (unless the
     *  limb was a prosthetic), shock and blood burst. */
    public static void onLimbSevered(ServerLevel level, LivingEntity entity,
                                     LimbHealthData limbs, LimbType limb,
                                     boolean wasProsthetic, int toughness) {
        if (entity instanceof KenshiMobBase km) {
            // Leg losses are flagged to the talk hook.
            TalkHooks.onAmputated(km,
                    limb == LimbType.LEFT_LEG || limb == LimbType.RIGHT_LEG);
        }
        // Prosthetic losses drop no limb item but still cause shock and the blood burst.
        if (!wasProsthetic) spawnSeveredLimb(level, entity, limb);
        severShock(limbs, toughness);
        AlviDor.LOGGER.debug("[LimbDamage] Amputation blood shock: -25 blood (now {})",
                limbs.getBlood());
        // Robots get a dark dust colour; others get red.
        Vector3f color = FirstAid.isRobot(entity)
                ? new Vector3f(0.06f, 0.02f, 0.0f)
                : new Vector3f(0.55f, 0.0f, 0.0f);
        // Thirty dust particles around 0.6 of the entity's height.
        level.m_8767_(
                new DustParticleOptions(color, 1.5f),
                entity.m_20185_(), entity.m_20227_(0.6), entity.m_20189_(),
                30, 0.4, 0.3, 0.4, 0.25);
    }

    /** True when this hit turned an intact limb into a missing one. */
    public static boolean justSevered(LimbHealthData limbs, LimbType limb, boolean wasAmputated) {
        // wasAmputated must be read before the hit is applied. Non-limb parts always give false.
        return limb.isLimb && !wasAmputated && limbs.isAmputated(limb);
    }

    // ─── Severed limb entity spawn ──────────────────────────────────────────
    // Map the entity to a mob variant and spawn SeveredLimbEntity at its
    // position.

    /** Mob variant by race kind; skeletons pick one of variants 0–2 by entity
     *  id. Matches the variant sets in {@link #limbItemFor}. */
    public static int mobVariantFor(LivingEntity entity) {
        // No default branch: any race kind added to the enum breaks this switch until it is
        // mapped.
        return switch (KenshiCharacter.raceKindOf(entity)) {
            // Entity id 7 gives variant 1. All of 0–2 share the skeleton item set.
            case SKELETON -> entity.m_19879_() % 3;
            case SOLDIER -> SeveredLimbEntity.VARIANT_SOLDIER;
            case SCREAMER -> SeveredLimbEntity.VARIANT_SCREAMER;
            case SKELETON_MK2 -> SeveredLimbEntity.VARIANT_SMK;
            case HIVE, HIVE_WARRIOR, HIVE_PRINCE, SOUTHERN_HIVE, DEADHIVE -> SeveredLimbEntity.VARIANT_HIVE;
            case SHEK_MALE, SHEK_FEMALE -> SeveredLimbEntity.VARIANT_SHEK;
            case CANNIBAL, CANNIBAL_SKAV -> SeveredLimbEntity.VARIANT_CANNIBAL;
            case FISHMAN -> SeveredLimbEntity.VARIANT_FISHMAN;
            case HUMAN -> SeveredLimbEntity.VARIANT_HUMAN;
        };
    }

    /** Limb item by variant + side; unknown variants use the skeleton set. */
    public static RegistryObject<? extends Item> limbItemFor(
            int variant, LimbType limb) {
        var set = switch (variant) {
            case SeveredLimbEntity.VARIANT_SMK -> sk(KenshiItems.SMK_RIGHT_ARM, KenshiItems.SMK_LEFT_ARM,
                         KenshiItems.SMK_RIGHT_LEG, KenshiItems.SMK_LEFT_LEG);
            case SeveredLimbEntity.VARIANT_HIVE -> sk(KenshiItems.HIVE_RIGHT_ARM, KenshiItems.HIVE_LEFT_ARM,
                         KenshiItems.HIVE_RIGHT_LEG, KenshiItems.HIVE_LEFT_LEG);
            case SeveredLimbEntity.VARIANT_HUMAN -> sk(KenshiItems.HUMAN_RIGHT_ARM, KenshiItems.HUMAN_LEFT_ARM,
                         KenshiItems.HUMAN_RIGHT_LEG, KenshiItems.HUMAN_LEFT_LEG);
            case SeveredLimbEntity.VARIANT_SHEK -> sk(KenshiItems.SHEK_RIGHT_ARM, KenshiItems.SHEK_LEFT_ARM,
                         KenshiItems.SHEK_RIGHT_LEG, KenshiItems.SHEK_LEFT_LEG);
            case SeveredLimbEntity.VARIANT_CANNIBAL -> sk(KenshiItems.CANNIBAL_RIGHT_ARM, KenshiItems.CANNIBAL_LEFT_ARM,
                         KenshiItems.CANNIBAL_RIGHT_LEG, KenshiItems.CANNIBAL_LEFT_LEG);
            case SeveredLimbEntity.VARIANT_FISHMAN -> sk(KenshiItems.FISHMAN_RIGHT_ARM, KenshiItems.FISHMAN_LEFT_ARM,
                         KenshiItems.FISHMAN_RIGHT_LEG, KenshiItems.FISHMAN_LEFT_LEG);
            case SeveredLimbEntity.VARIANT_SOLDIER -> sk(KenshiItems.SOLDIER_RIGHT_ARM, KenshiItems.SOLDIER_LEFT_ARM,
                         KenshiItems.SOLDIER_RIGHT_LEG, KenshiItems.SOLDIER_LEFT_LEG);
            case SeveredLimbEntity.VARIANT_SCREAMER -> sk(KenshiItems.SCREAMER_RIGHT_ARM, KenshiItems.SCREAMER_LEFT_ARM,
                         KenshiItems.SCREAMER_RIGHT_LEG, KenshiItems.SCREAMER_LEFT_LEG);
            // variants 0–2 and unknown: skeleton set
            default -> sk(KenshiItems.SK_RIGHT_ARM, KenshiItems.SK_LEFT_ARM,
                         KenshiItems.SK_RIGHT_LEG, KenshiItems.SK_LEFT_LEG);
        };
        // Set order follows the arguments to sk: right arm, left arm, right leg, left leg.
        return switch (limb) {
            case RIGHT_ARM -> set[0];
            case LEFT_ARM  -> set[1];
            case RIGHT_LEG -> set[2];
            case LEFT_LEG  -> set[3];
            // Head, chest and other non-limb parts return null, so callers must handle it.
            default        -> null;
        };
    }

    @SafeVarargs
    private static RegistryObject<? extends Item>[] sk(
            RegistryObject<? extends Item>... four) {
        // Returns the varargs array itself, indexed in argument order.
        return four;
    }

    public static void spawnSeveredLimb(ServerLevel level, LivingEntity entity, LimbType limb) {
        SeveredLimbEntity limbEntity = new SeveredLimbEntity(
            KenshiEntities.SEVERED_LIMB.get(), level);
        // A random value scaled by 360 gives each dropped limb its own angle.
        limbEntity.m_7678_(
            entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
            level.f_46441_.m_188501_() * 360f, 0f);
        limbEntity.setLimbType(limb);
        // Uses the same variant numbering that limbItemFor maps to items.
        limbEntity.setMobVariant(mobVariantFor(entity));
        level.m_7967_(limbEntity);
    }

}
