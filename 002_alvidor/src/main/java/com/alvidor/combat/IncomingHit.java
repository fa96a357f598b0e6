package com.alvidor.combat;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.character.PlayerSide;
import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.DamageNumberPacket;
import com.alvidor.network.DodgeAnimPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.rules.WorldRules;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.skills.Skills;
import com.alvidor.talk.TalkHooks;
import com.alvidor.territory.Territories;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side hooks on incoming damage: dodge rolls when an attack arrives, and damage scaling
 * plus skill XP once the hit lands.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IncomingHit {
    private IncomingHit() {}

    /**
     * Runs at LOW priority, after normal-priority handlers of the attack event. Cancelling here
     * stops the attack before any damage is applied, so a dodged blow never reaches onHurt.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity entity = event.getEntity();
        // Dodges are decided on the server only. Clients learn of them through the packets sent
        // below.
        if (entity.m_9236_().m_5776_()) return;
        if (!(entity instanceof Player p ? !(p.m_7500_() || p.m_5833_())
                : entity instanceof CombatMobEntity)) return;

        DamageSource src = event.getSource();
        // Damage in this tag is never dodged.
        if (src.m_269533_(DamageTypeTags.f_268738_)) return;
        float amount = event.getAmount();
        // Amounts of zero or less, and amounts of 500 or more, are never dodged.
        if (amount <= 0 || amount >= 500) return;
        // Still early in the invulnerability window of an earlier hit.
        if (entity.f_19802_ > 10) return;

        Entity srcEnt = src.m_7640_();
        // Non-null only when the direct entity is also the causing entity, so a projectile's
        // shooter never counts. A victim never rolls against himself.
        LivingEntity att = (srcEnt instanceof LivingEntity la && srcEnt == src.m_7639_() && la != entity) ? la : null;
        // Invulnerable while dodge-rolling: any attributed attack misses.
        if (src.m_7639_() != null && DodgeRoll.invulnerable(entity)) {
            event.setCanceled(true);
            if (src.m_7639_() instanceof KenshiMobBase m) TalkHooks.onEvaded(m, entity);
            missFx(entity);
            return;
        }
        // With FORCE_AMPUTATION on, non-player victims skip the skill dodge roll. The dodge-roll
        // invulnerability above still applies to them.
        boolean debugAmp = LimbDamageHandler.FORCE_AMPUTATION && !(entity instanceof Player);
        if (att != null && !debugAmp && Dodge.roll(entity, att)) {
            event.setCanceled(true);
            if (att instanceof KenshiMobBase m) TalkHooks.onEvaded(m, entity);
            missFx(entity);
            // The dodge animation leans away from the attacker.
            double dx = entity.m_20185_() - att.m_20185_();
            double dz = entity.m_20189_() - att.m_20189_();
            // The horizontal distance is clamped to 0.001, so an attacker on the same x/z cannot
            // divide by zero. The direction sent is a unit vector: dx=3, dz=4 gives (0.6, 0.8).
            double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            KenshiPackets.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new DodgeAnimPacket(entity.m_19879_(), (byte) 1, (float) (dx / len), (float) (dz / len)));
        }
    }

    /**
     * HIGHEST priority, so the scaled amount is what later handlers see.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        // Only players outside creative/spectator and the mod's combat mobs are handled.
        if (!(entity instanceof Player p ? !(p.m_7500_() || p.m_5833_())
                : entity instanceof CombatMobEntity)) return;

        DamageSource src = event.getSource();
        if (src.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) return;
        float amount = event.getAmount();
        if (amount <= 0 || amount >= 500) return;

        // The direct attacker, only when it also is the source entity (a melee hit).
        net.minecraft.world.entity.Entity srcEnt = src.m_7640_();
        LivingEntity att = (srcEnt instanceof LivingEntity la && srcEnt == src.m_7639_() && la != entity) ? la : null;
        boolean fromOutside = att != null && KenshiCharacter.inPlay(att);

        // The world-rule multiplier comes first, so the agility cut and the Toughness XP below
        // both use the scaled amount.
        if (entity.m_9236_() instanceof ServerLevel sl)
            amount *= WorldRules.of(sl, entity instanceof Player ? WorldRules.Rule.DAMAGE_TO_PLAYERS : WorldRules.Rule.DAMAGE_TO_MOBS);
        // Agility reduces this kind of damage.
        if (src.m_276093_(DamageTypes.f_268671_)) {
                int ag = EntitySkills.get(entity, KenshiSkill.AGILITY);
                // Agility 50 keeps 0.55 of the damage; agility 100 keeps 0.1.
                if (ag > 0) amount *= 1f - SkillConfig.AGI_FALL_REDUCTION * ag / 100f;
        }
        // An arrow that hits scores Precision Shooting for whoever shot it.
        if (srcEnt instanceof net.minecraft.world.entity.projectile.AbstractArrow arrow
                && !(arrow instanceof com.alvidor.entity.projectile.HarpoonEntity)
                && arrow.m_19749_() instanceof LivingEntity bowman
                && bowman != entity && KenshiCharacter.inPlay(bowman)
                && !friendly(bowman, entity)) {
            // Hostile shooter only - allied shots score nothing. Longer shots score more.
            double shot = bowman.m_20270_(entity);
            // Shots of 3.5 blocks or less get the 0.1 floor. A 13-block shot gives (13-3)/5 = 2.0.
            float distRider = Math.max(0.1f, ((float) shot - 3f) / SkillConfig.PS_XP_DIST_DIV);
            EntitySkills.addXp(bowman, KenshiSkill.PRECISION_SHOOTING,
                com.alvidor.skills.XpFatigue.scale(
                    bowman, KenshiSkill.PRECISION_SHOOTING, com.alvidor.skills.XpFatigue.of(entity),
                    distRider));
        }
        event.setAmount(amount);
        if (att != null) landedMeleeXp(att, entity);
        // A sneaking player's hit may knock the victim out.
        if (att instanceof net.minecraft.server.level.ServerPlayer sneaker && sneaker.m_6144_()) sneakStrike(sneaker, entity, src);
        if (com.alvidor.skills.SkillXpHandler.trainsToughness(src)) {
            // Toughness XP follows the damage taken, scaled by how wounded the limbs are.
            com.alvidor.combat.limb.LimbHealthData tl = FirstAid.limbsOf(entity);
            float woundedMult = tl == null ? 1f : tl.woundedXpMult(EntitySkills.get(entity, KenshiSkill.TOUGHNESS));
            // The base is a quarter of the damage after all scaling. For example, 8 damage gives 2
            // before fatigue and the wound multiplier.
            EntitySkills.addXp(entity, KenshiSkill.TOUGHNESS,
                com.alvidor.skills.XpFatigue.scale(
                    entity, KenshiSkill.TOUGHNESS, com.alvidor.skills.XpFatigue.of(src.m_7639_()),
                    amount * SkillConfig.TGH_XP_PER_DAMAGE * woundedMult));
        }
    }

    /** Whether the two are on the same side, so that hits between them train nothing. */
    static boolean friendly(LivingEntity attacker, LivingEntity target) {
        // A null side means the entity is on no player side.
        java.util.UUID aSide = PlayerSide.of(attacker);
        java.util.UUID tSide = PlayerSide.of(target);
        // Both belong to a player side: same side, or owner/ally in the territory rules.
        if (aSide != null && tSide != null)
            return aSide.equals(tSide) || attacker.m_9236_() instanceof ServerLevel sl
                    && Territories.isOwnerOrAlly(sl, aSide, tSide);
        // One on a player side and one not: never friendly.
        if (aSide != null || tSide != null) return false;
        // Neither belongs to a player: same faction, unless that faction attacks everything.
        return attacker instanceof KenshiMobBase a && target instanceof KenshiMobBase t
            && a.sameSideAs(t) && !a.getFactionId().attacksEverything();
    }

    /** Skill XP for a landed melee hit, to the attacker and, if moving, the target. */
    private static void landedMeleeXp(LivingEntity att, LivingEntity tgt) {
        // The defender's Melee Attack is the opposing level for every gain the attacker makes
        // here.
        int foeSkill = EntitySkills.get(tgt, KenshiSkill.MELEE_ATTACK);
        KenshiSkill strikeSkill = CombatMath.strikeSkill(att);
        // XP fatigue is keyed on the victim.
        String src = com.alvidor.skills.XpFatigue.of(tgt);
        EntitySkills.addXp(att, strikeSkill,
            com.alvidor.skills.XpFatigue.scale(att, strikeSkill, src,
                SkillConfig.MA_XP_PER_HIT * Skills.solMultiplier(EntitySkills.get(att, strikeSkill), foeSkill)));
        // Half as much for the held weapon's class, under the same fatigue key.
        KenshiSkill cls = SkillXpHandler.weaponClassOf(att.m_21205_());
        // A held item with no weapon class adds no class XP.
        if (cls != null) EntitySkills.addXp(att, cls,
            com.alvidor.skills.XpFatigue.scale(att, cls, src,
                SkillConfig.WEAPON_SKILL_XP_PER_HIT * Skills.solMultiplier(EntitySkills.get(att, cls), foeSkill)));
        // Axe hits train Strength while the defender's melee attack is no more than 20 below it.
        if (att.m_21205_().m_41720_() instanceof net.minecraft.world.item.AxeItem
                && foeSkill >= EntitySkills.get(att, KenshiSkill.STRENGTH) - SkillConfig.STR_AXE_SOL_GATE)
            EntitySkills.addXp(att, KenshiSkill.STRENGTH,
                com.alvidor.skills.XpFatigue.scale(att, KenshiSkill.STRENGTH, src, SkillConfig.STR_XP_AXE_HIT));

        // A moving target that is not blocking trains Melee Defence, more when sprinting.
        if (tgt.m_20184_().m_165925_() > 0.01 && !BlockDefence.isBlocking(tgt)) {
            float mult = tgt.m_20142_() ? 1.0f : 0.5f;
            EntitySkills.addXp(tgt, KenshiSkill.MELEE_DEFENCE,
                com.alvidor.skills.XpFatigue.scale(tgt, KenshiSkill.MELEE_DEFENCE,
                    com.alvidor.skills.XpFatigue.of(att),
                    SkillConfig.MD_XP_MOVING_HIT * mult * Skills.solMultiplier(EntitySkills.get(tgt, KenshiSkill.MELEE_DEFENCE), EntitySkills.get(att, KenshiSkill.MELEE_ATTACK))));
        }
    }

    /** Shows a miss number over the victim and plays the miss sound. */
    private static void missFx(LivingEntity victim) {
        KenshiPackets.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> victim),
            new DamageNumberPacket(victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.9, victim.m_20189_(), -1f, 0xFFFFFF));
        victim.m_9236_().m_5594_(null, victim.m_20183_(), SoundEvents.f_12315_,
            victim instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE, 0.5f, 1.1f);
    }

    /** A sneaking player's hit on a victim that has not noticed him trains Assassination and
     *  may knock the victim out for a while, depending on Assassination against Perception. */
    private static void sneakStrike(net.minecraft.server.level.ServerPlayer att, LivingEntity tgt, DamageSource ds) {
        // A victim already down is neither trained on nor knocked out again.
        if (BodyRules.isDown(tgt)) return;
        boolean seen;
        if (tgt instanceof KenshiMobBase m) {
            // A mob already targeting the striker has noticed him, so there is no sneak strike.
            if (m.m_5448_() == att || m.m_5803_()) return;
            seen = com.alvidor.stealth.StealthHandler.isSeenWhileSneaking(m, att);
        } else if (tgt instanceof net.minecraft.server.level.ServerPlayer vp) {
            // A player victim sees the striker if he is in front of him and in line of sight.
            Vec3 toAtt = att.m_20182_().m_82546_(vp.m_20182_());
            double yaw = Math.toRadians(vp.m_146908_());
            // Yaw 0 gives facing (0, 0, 1), towards +z.
            Vec3 facing = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
            Vec3 flat = new Vec3(toAtt.f_82479_, 0.0, toAtt.f_82481_);
            // A striker at the victim's own x/z counts as seen. Otherwise he is seen when within
            // about 57 degrees of the facing (cos > 0.55) and in line of sight.
            seen = flat.m_82556_() < 1e-4 || facing.m_82526_(flat.m_82541_()) > 0.55 && vp.m_142582_(att);
        } else return;
        if (seen) return;
        // The undetected strike trains Assassination whether or not it knocks out.
        EntitySkills.addXp(att, KenshiSkill.ASSASSINATION,
            com.alvidor.skills.XpFatigue.scale(att, KenshiSkill.ASSASSINATION, com.alvidor.skills.XpFatigue.of(tgt), SkillConfig.ASSA_XP_ATTEMPT));
        float pk = com.alvidor.skills.SkillFacts.assassinationChance(BodyRules.skill(att, KenshiSkill.ASSASSINATION), BodyRules.skill(tgt, KenshiSkill.PERCEPTION));
        // The roll is in [0, 1). A pk of 0 or less never knocks out; a pk of 1 or more always
        // does.
        if (att.m_217043_().m_188501_() >= pk) {
            att.m_5661_(net.minecraft.network.chat.Component.m_237115_("alvidor.msg.no_knockout"), true);
            return;
        }
        // Toughness 0 gives 60, toughness 40 gives 40, and toughness 60 or more gives the floor of
        // 30.
        int duration = Math.max(SkillConfig.ASSA_SHOCK_MIN_SECS, 60 - EntitySkills.get(tgt, KenshiSkill.TOUGHNESS) / 2);
        com.alvidor.character.KenshiCharacter ch = com.alvidor.character.KenshiCharacter.of(tgt);
        com.alvidor.combat.limb.LimbHealthData lld = ch.limbs();
        // Without limb data the Assassination XP stays, but there is no knockout and no stunned
        // message.
        if (lld == null) return;
        SkillXpHandler.recordRecoveryDamage(tgt, ds);
        lld.triggerShock(duration);
        // The shock is saved back, or it would not persist.
        ch.saveLimbs(lld);
        att.m_5661_(net.minecraft.network.chat.Component.m_237110_("alvidor.msg.stunned", duration), true);
    }
}
