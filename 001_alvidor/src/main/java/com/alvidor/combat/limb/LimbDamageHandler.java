package com.alvidor.combat.limb;

import com.alvidor.AlviDor;
import com.alvidor.combat.CombatLog;
import com.alvidor.combat.CombatMath;
import com.alvidor.combat.DamageNumbers;
import com.alvidor.combat.Dodge;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.PunchRecoil;
import com.alvidor.combat.amputation.SeveredLimbEntity;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.DustStormEntity;
import com.alvidor.entity.HiveEntity;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ShekFemaleEntity;
import com.alvidor.entity.ShekMaleEntity;
import com.alvidor.entity.SkeletonKenshiEntity;
import com.alvidor.entity.SkeletonMk2Entity;
import com.alvidor.entity.npc.patrol.LeaderDefense;
import com.alvidor.entity.projectile.BallistaBoltEntity;
import com.alvidor.factions.FactionBlackboard;
import com.alvidor.item.KenshiItems;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.joml.Vector3f;

/**
 * Intercepts {@link LivingHurtEvent} for any {@link CombatMobEntity} and routes the
 * damage into the limb system (limb HP, blood, KO, amputation). Minecraft health is
 * kept decorative: {@link LivingDamageEvent} heals back what vanilla subtracts, and
 * the entity only dies when the limb system says so.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LimbDamageHandler {
    private LimbDamageHandler() {}

    // Reentrancy guard: damage caused while this handler runs is not routed into the limb system again.
    private static final ThreadLocal<Boolean> INSIDE = ThreadLocal.withInitial(() -> false);

    /**
     * When true every hit goes to a random limb with enough damage to sever it;
     * dodge, armor, fall handling and punch recoil are skipped.
     */
    public static volatile boolean FORCE_AMPUTATION = false;

    /**
     * Damage amounts at or above this value are treated as an external kill
     * rather than combat. Those hits bypass the whole limb system and let
     * Minecraft damage through unmodified.
     */
    public static final float EXTERNAL_KILL_DAMAGE = 500f;

    // Entity whose current hit skipped the limb system as an external kill amount, so the
    // damage event lets it through even after armor brings it below the bound.
    private static final ThreadLocal<LivingEntity> EXTERNAL_KILL_TARGET = new ThreadLocal<>();

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Hurt events fired while the pipeline below is running are ignored, so any damage it
        // causes is not routed through the limbs a second time.
        if (INSIDE.get()) return;

        LivingEntity entity = event.getEntity();

        if (!(entity instanceof CombatMobEntity cme)) return;

        // Server-side only
        if (entity.m_9236_().m_5776_()) return;

        EXTERNAL_KILL_TARGET.set(event.getAmount() >= EXTERNAL_KILL_DAMAGE ? entity : null);
        // External system-kill damage bypasses the limb system entirely.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        // Same bound as in onLivingDamage, so a hit that skips the limb system also keeps its full
        // Minecraft damage and can kill.
        if (event.getAmount() >= EXTERNAL_KILL_DAMAGE) return;

        // Sim-wandering mobs ignore this damage type outright.
        if (entity instanceof KenshiMobBase simVictim
                && simVictim.simWander
                && event.getSource().m_276093_(DamageTypes.f_268612_)) {
            // Cancelled before the reentrancy guard is set; nothing else in the pipeline runs for
            // this hit.
            event.setCanceled(true);
            return;
        }

        // Dodge roll against the direct attacker: a successful dodge cancels the whole hit.
        if (!FORCE_AMPUTATION && event.getSource().m_7640_() instanceof LivingEntity la) {
            // The dodge roll comes before any damage scaling or limb selection, so a dodged hit
            // leaves no trace: no XP, no log line, no limb change.
            if (Dodge.roll(entity, la)) {
                event.setCanceled(true);
                return;
            }
        }

        // Reentrancy guard for the rest of the pipeline.
        INSIDE.set(true);
        try {
            // The cast holds because client-side calls returned above.
            ServerLevel level = (ServerLevel) entity.m_9236_();

            // Retaliation: the attacker is the direct source if it is a kenshi-mob, otherwise the source's owner.
            // Two sim-wandering mobs fight each other.
            Entity srcForMa = event.getSource().m_7640_();
            // For a kenshi-mob's own hit the direct source is used; for a projectile or other
            // indirect hit the causing entity is used, so a mob shot by an archer retaliates
            // against the shooter.
            Entity reactAttacker = (srcForMa instanceof KenshiMobBase) ? srcForMa : event.getSource().m_7639_();
            if (entity instanceof KenshiMobBase victim && victim.simWander
                    && reactAttacker instanceof KenshiMobBase attacker
                    && attacker.simWander) {
                victim.setSimTargetIfIdle(attacker);
            }

            // Leader defense: a named leader's warband reacts to whoever hurt it.
            if (entity instanceof KenshiMobBase leaderVictim
                    && LeaderDefense.isNamedLeader(leaderVictim)
                    && reactAttacker instanceof LivingEntity atkLiving) {
                LeaderDefense.onLeaderHurt(level, leaderVictim, atkLiving);
            }

            // Map the Minecraft damage onto the limb damage scale.
            float damage = event.getAmount() * 0.5f;
            if (event.getSource().m_276093_(DamageTypes.f_268671_)) {
                // Agility reduces fall damage
                int agi = EntitySkills.get(entity, KenshiSkill.AGILITY);
                // With Agility 50 the damage keeps 1 - 0.45 = 55%; with Agility 100 it keeps 10%.
                if (agi > 0) damage *= 1f - 0.9f * agi / 100f;
            }
            if (srcForMa instanceof KenshiMobBase mobAtk) {
                // The attacker's strike skill (minus any dust-storm debuff)
                // scales outgoing damage.
                int ma = Math.max(0, mobAtk.getSkillLevel(CombatMath.strikeSkill(mobAtk))
                        - DustStormEntity.meleeDebuffFor(mobAtk));
                // The skill is clamped at 0, so a dust-storm debuff larger than the skill can
                // never push the multiplier below its value at skill 0.
                damage *= CombatMath.maDamageMult(ma);
            }

            // A kenshi-mob's arrow (not a ballista bolt) is scaled by Precision Shooting: multiplied on a normal hit,
            // divided on a friendly hit. Non-friendly hits train Precision Shooting by distance.
            Entity directSrc = event.getSource().m_7640_();
            if (directSrc instanceof AbstractArrow arrow && !(arrow instanceof BallistaBoltEntity)
                    && arrow.m_19749_() instanceof KenshiMobBase shooterMob) {
                int ps = shooterMob.getSkillLevel(KenshiSkill.PRECISION_SHOOTING);
                // Precision Shooting 0 gives 1x, 50 gives 5.5x, 100 gives 10x.
                float psMult = 1f + 9f * ps / 100f;
                boolean allyTarget = entity instanceof KenshiMobBase targetMob
                        && targetMob.getFactionId() == shooterMob.getFactionId()
                        && !shooterMob.getFactionId().attacksEverything();
                // Allies are the same faction, unless that faction attacks everything; allies get
                // the inverse, so at skill 50 they take 1/5.5 of the damage.
                damage *= allyTarget ? (1f / psMult) : psMult;
                if (!allyTarget) {
                    float dist = shooterMob.m_20270_(entity);
                    // XP grows with range: 13 blocks gives (13 - 3) / 5 = 2.0; anything under 3.5
                    // blocks is floored at 0.1.
                    shooterMob.addSkillXp(KenshiSkill.PRECISION_SHOOTING, Math.max(0.1f, (dist - 3f) / 5f));
                }
            }

            LimbHealthData limbs = cme.getLimbs();
            // Marked before any limb change, so it happens even if the hit is then cancelled for a
            // mechanical limb.
            if (entity instanceof KenshiMobBase hitMarker) hitMarker.markHit(event.getSource());

            // Toughness and current pain scale the incoming damage
            // (see LimbHealthData.toughnessDamageMult).
            int mobTgh = EntitySkills.get(entity, KenshiSkill.TOUGHNESS);
            // Both multipliers apply after the attacker-side scaling; being products, their order
            // does not change the result.
            damage *= LimbHealthData.toughnessDamageMult(mobTgh);
            damage *= limbs.painDamageMult(mobTgh);   // pain tax (Toughness-scaled)
            // Captured before any damage so the DEATH line and finishOff run only on the hit that
            // turns the limbs dead.
            boolean wasDead = limbs.isDead();

            // Fall damage: skip limb selection and the cut/blunt split and
            // apply the damage to both legs.
            if (!FORCE_AMPUTATION && event.getSource().m_269533_(DamageTypeTags.f_268549_)) {
                // Each leg takes double the damage as blunt damage (no target pick, no redirect).
                float legDamage = damage * 2.0f;
                // Amputation and prosthetic state must be read before damageLimb; justSevered
                // compares against these to detect the transition.
                boolean rWas = limbs.isAmputated(LimbType.RIGHT_LEG);
                boolean lWas = limbs.isAmputated(LimbType.LEFT_LEG);
                boolean rWasPro = limbs.isProsthetic(LimbType.RIGHT_LEG);
                boolean lWasPro = limbs.isProsthetic(LimbType.LEFT_LEG);
                // Legs, blunt (the same fall damage to both)
                limbs.damageLimb(LimbType.RIGHT_LEG, legDamage, false);
                limbs.damageLimb(LimbType.LEFT_LEG, legDamage, false);
                // Each leg is checked on its own, so one fall can sever both, each with its own
                // blood loss and shock.
                if (justSevered(limbs, LimbType.RIGHT_LEG, rWas)) onLimbSevered(level, entity, limbs, LimbType.RIGHT_LEG, rWasPro, mobTgh);
                if (justSevered(limbs, LimbType.LEFT_LEG, lWas)) onLimbSevered(level, entity, limbs, LimbType.LEFT_LEG, lWasPro, mobTgh);
                // Fall blood loss
                float bloodBeforeFall = limbs.getBlood();
                limbs.damageBlood(damage * 1.0f);
                // Needs the blood value from before damageBlood to tell whether this fall crossed
                // the KO bound.
                limbs.checkBloodKoCrossing(bloodBeforeFall);
                // Fall log line with the post-hit leg state and blood.
                CombatLog.logFall(entity.m_7755_().getString(), damage,
                        limbs.getGreenHp(LimbType.RIGHT_LEG), limbs.getGreenHp(LimbType.LEFT_LEG),
                        limbs.getBlood());
                // Floating damage number for the per-leg damage
                DamageNumbers.send(level, entity, legDamage, null);
                // Fall damage can kill, through blood loss or leg damage.
                if (limbs.isDead() && !wasDead) {
                    CombatLog.log(entity.m_7755_().getString(), "DEATH  "
                            + (limbs.isBloodExsanguinated()
                                ? "blood loss (blood=" + String.format("%.1f", limbs.getBlood()) + ")"
                                : "vital destroyed"));
                    // The limbs are written back before health is set to 0, so the stored state
                    // already reads dead at that point.
                    cme.setLimbs(limbs);
                    finishOff(event, entity);
                    return; // finishOff() set MC health to 0
                }
                cme.setLimbs(limbs);
                // Fall damage skips armor, punch recoil, KO timers, blackboard reports and XP.
                return;   // fall damage short-circuits the combat pipeline
            }

            // Limb selection: normal hits pick a limb from the source and redirect away from missing limbs.
            // Forced-amputation mode picks a random limb directly.
            LimbType hit = FORCE_AMPUTATION
                    ? selectForcedLimb(entity)
                    : CombatMath.redirectIfMissing(CombatMath.selectLimb(event.getSource(), entity), limbs, entity);

            // Cut vs blunt is decided by the damage source (see CombatMath.classifyCut).
            boolean isCut = CombatMath.classifyCut(event.getSource());

            // Mechanical limbs ignore this damage type.
            if (!FORCE_AMPUTATION && event.getSource().m_269533_(DamageTypeTags.f_268745_)
                    && FirstAid.isMechanicalLimb(entity, hit)) {
                // Cancelled with no limb change and no write-back; only markHit has run.
                event.setCanceled(true);
                return;
            }

            // In FORCE mode armor is skipped and the damage is padded so it
            // always pushes the limb past its sever threshold.
            float effectiveDamage = FORCE_AMPUTATION
                    ? Math.max(damage, limbs.getHp(hit) - limbs.severThreshold(hit) + 1f)
                    : damage;
            // Forced padding example: a limb at 30 HP with a sever threshold of 10 receives at
            // least 30 - 10 + 1 = 21 damage.
            float cutDmg;
            float bluntDmg;
            if (FORCE_AMPUTATION) {
                cutDmg = isCut ? effectiveDamage : 0f;
                bluntDmg = isCut ? 0f : effectiveDamage;
            } else {
                // split[0] is cut damage and split[1] is blunt damage after armor.
                float[] split = ArmorCalc.split(entity, hit, effectiveDamage, isCut);
                cutDmg = split[0];
                bluntDmg = split[1];
            }
            // The post-armor total feeds wear, the KO timer, the damage number, the blackboard
            // report and Toughness XP.
            float totalDmg = cutDmg + bluntDmg;

            // Punch recoil on the direct attacker.
            // Skipped in forced-amputation mode.
            if (!FORCE_AMPUTATION && srcForMa instanceof LivingEntity puncher) {
                // Recoil is applied before any limb damage on the victim.
                PunchRecoil.apply(puncher, entity, hit);
            }

            // ── Apply all limb changes in ONE batch, then write back once ──
            float bloodBeforeKo = limbs.getBlood();
            // Was this part already prosthetic before the hit? (A severed
            // prosthetic drops no limb.)
            boolean wasProsthetic = hit.isLimb && limbs.isProsthetic(hit);
            // Was this part already amputated before the hit?
            boolean wasAmputated = hit.isLimb && limbs.isAmputated(hit);
            // A mechanical limb on a non-robot doesn't bleed and wears down; whole robots use their own bleed multiplier.
            boolean robotHit = FirstAid.isMechanicalLimb(entity, hit);
            boolean wholeRobot = FirstAid.isRobot(entity);
            // A bleed multiplier of 0 means a mechanical limb on an otherwise organic body loses
            // no blood from this hit.
            float bleedMult = (robotHit && !wholeRobot) ? 0f : FirstAid.bleedMult(entity);

            // Cut always applied
            limbs.damageLimb(hit, cutDmg, true, bleedMult);
            // Blunt applied only if there's a positive value
            if (bluntDmg > 0f) limbs.damageLimb(hit, bluntDmg, false, bleedMult);
            // Wear takes the combined post-armor damage, not the cut and blunt parts separately.
            if (robotHit) limbs.applyWear(hit, totalDmg);

            // KO timer: start it when the hit limb reaches its KO point and no timer is running.
            if (limbs.isAtKoPoint(hit, mobTgh) && limbs.getKoTimerSec() == 0) limbs.triggerKoTimer(hit, totalDmg, mobTgh);

            // Blood KO: check whether this hit carried blood across the KO bound.
            limbs.checkBloodKoCrossing(bloodBeforeKo);

            // Floating damage number (totalDmg) above the entity (see DamageNumbers)
            DamageNumbers.send(level, entity, totalDmg, event.getSource().m_7639_());

            // Report the damage to the victim's faction blackboard
            if (entity instanceof KenshiMobBase kmbBoard) {
                // Reported with the post-armor total at the victim's block position.
                FactionBlackboard.reportDamage(kmbBoard.getFactionId(), entity.m_20183_(), totalDmg);
            }

            // XP for the direct attacker and the victim.
            Entity srcXp = event.getSource().m_7640_();
            if (srcXp instanceof LivingEntity attLiving) {
                if (attLiving instanceof KenshiMobBase attMob) {
                    // The attacker's strike skill trains, scaled by its level against the target's Melee Attack.
                    KenshiSkill strike = CombatMath.strikeSkill(attMob);
                    int attMa = attMob.getSkillLevel(strike);
                    int defMa = EntitySkills.get(entity, KenshiSkill.MELEE_ATTACK);
                    // Base XP is 1.0, scaled by solMultiplier from the attacker's strike skill
                    // against the defender's Melee Attack.
                    attMob.addSkillXp(strike, 1.0F * Skills.solMultiplier(attMa, defMa));
                    // Axe hits also train Strength, but only against defenders whose
                    // Melee Attack is at least the attacker's Strength minus 20.
                    if (attMob.m_21205_().m_41720_() instanceof AxeItem) {
                        int attStr = attMob.getSkillLevel(KenshiSkill.STRENGTH);
                        // Example: an attacker with Strength 50 only trains Strength against
                        // defenders with Melee Attack 30 or higher.
                        if (defMa >= attStr - 20) attMob.addSkillXp(KenshiSkill.STRENGTH, 1.5f);
                    }
                }
                // Toughness XP from damage taken, scaled by how wounded the mob
                // is (see woundedXpMult). Hits from players don't train it.
                if (entity instanceof KenshiMobBase hitMob && !(attLiving instanceof Player)) {
                    float tghMult = hitMob.getLimbs().woundedXpMult(
                            com.alvidor.skills.EntitySkills.get(hitMob, KenshiSkill.TOUGHNESS));
                    // Example: 20 damage taken gives 20 * 0.25 = 5 XP before the wounded
                    // multiplier.
                    hitMob.addSkillXp(KenshiSkill.TOUGHNESS, totalDmg * 0.25f * tghMult); // Toughness xp off what you take (proportional to damage)
                }
                // Melee Defence: a moving target trains it when hit (standing
                // still teaches nothing). Sprinting counts fully, other movement
                // half, scaled by the defender's level against the attacker's Melee Attack.
                if (entity instanceof KenshiMobBase hitMob && entity.m_20184_().m_165925_() > 0.01D) {
                    // Sprinting gives the full 0.4 base; any other movement above the threshold
                    // gives 0.2.
                    float moveMult = entity.m_20142_() ? 1.0F : 0.5F;
                    int mobMd = hitMob.getSkillLevel(KenshiSkill.MELEE_DEFENCE);
                    int attMa = com.alvidor.skills.EntitySkills.get(attLiving, KenshiSkill.MELEE_ATTACK);
                    hitMob.addSkillXp(KenshiSkill.MELEE_DEFENCE,
                            0.4F * moveMult * com.alvidor.skills.Skills.solMultiplier(mobMd, attMa));
                }
            }

            // If the hit limb just became amputated, spawn the severed limb and apply the blood shock
            float bloodAfter = limbs.getBlood();
            // Checked after the XP step but before the log line, so the log already shows the
            // blood shock's effects on state.
            boolean amputated = justSevered(limbs, hit, wasAmputated);
            if (amputated) {
                // A prosthetic that is severed still costs blood and triggers shock, but drops no
                // limb entity.
                onLimbSevered(level, entity, limbs, hit, wasProsthetic, mobTgh);
                bloodAfter = limbs.getBlood();
            }

            // One hit log line.
            boolean nowKnockedOut = limbs.isKnockedOut(mobTgh);
            boolean nowDead = limbs.isDead();
            // Status precedence is DEAD, then KO, then CRAWL, then OK.
            String st = nowDead ? "DEAD" : nowKnockedOut ? "KO" : limbs.isCrawling(mobTgh) ? "CRAWL" : "OK";
            CombatLog.logHit(entity.m_7755_().getString(), attackerLabel(event.getSource()),
                    isCut, hit.name(), damage, ArmorCalc.getArmor(entity, hit), cutDmg, bluntDmg,
                    limbs.getNaturalHp(hit), limbs.getHp(hit), limbs.getCutDamage(hit),
                    bloodAfter, limbs.getKoTimerSec(), amputated ? st + "+AMP" : st, gearLabel(entity));

            // Only the transition to dead ends the entity; a hit on an already dead entity just
            // writes the limbs back.
            if (nowDead && !wasDead) {
                CombatLog.log(entity.m_7755_().getString(), "DEATH  "
                        + (limbs.isBloodExsanguinated()
                            ? "blood loss (blood=" + String.format("%.1f", bloodAfter) + ")"
                            : "vital destroyed (" + hit.name() + ")"));
                cme.setLimbs(limbs);
                finishOff(event, entity);
                return; // finishOff() set MC health to 0
            }
            // The single write-back for a surviving entity; every limb change above is kept in the
            // local copy until here.
            cme.setLimbs(limbs);

        } finally {
            // Cleared on every exit, including returns and exceptions, so the next hurt event on
            // this thread is handled again.
            INSIDE.set(false);
        }
    }

    /**
     * Limb-system death: drop the Minecraft health to 0.
     */
    private static void finishOff(LivingHurtEvent event, LivingEntity entity) {
        // Only Minecraft health is set; drops and the death itself follow from vanilla seeing 0
        // health.
        entity.m_21153_(0.0F);
    }

    /**
     * Keeps Minecraft health decorative: caps the damage so it can never take the
     * entity below 1 HP and heals the same amount back, so only the limb system kills.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof CombatMobEntity cme)) return;
        if (entity.m_9236_().m_5776_()) return;
        // Dying entities, dead limbs and external kills all keep the real damage so death is not
        // undone.
        if (entity.m_21224_()) return;                        // already dying
        if (cme.getLimbs().isDead()) return;
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return; // external kills: real damage, real death
        // Matches the bound in onLivingHurt.
        if (event.getAmount() >= EXTERNAL_KILL_DAMAGE) return;          // external kill amount passes through
        if (EXTERNAL_KILL_TARGET.get() == entity) {
            EXTERNAL_KILL_TARGET.remove();
            return;
        }

        // Never let the hit take Minecraft health below 1.
        float safeCap = Math.max(0f, entity.m_21223_() - 1f);
        // Example: at 20 health the cap is 19; at 1 health or less it is 0, so the hit takes
        // nothing.
        if (event.getAmount() > safeCap) {
            event.setAmount(safeCap);
        }

        float healAmount = event.getAmount();
        // The heal equals the capped amount, so health stays at 1 or more after this hit.
        entity.m_5634_(healAmount);
        AlviDor.LOGGER.debug("[LimbDamage] Healed back {} HP for {} (MC HP now {}/{})", healAmount, entity.m_7755_().getString(), entity.m_21223_(), (int)entity.m_21233_());
    }

    /**
     * Tops Minecraft health back up to max for a living combat mob whose limbs
     * are not dead.
     */
    public static void restoreDecorativeHealth(LivingEntity entity) {
        // Client-side, dying, non-combat and limb-dead entities are left alone.
        if (entity.m_9236_().m_5776_() || entity.m_21224_()) return;
        if (!(entity instanceof CombatMobEntity cme)) return;
        if (cme.getLimbs().isDead()) return;
        if (entity.m_21223_() < entity.m_21233_()) entity.m_21153_(entity.m_21233_());
    }

    /**
     * Attacker label for the combat log: player name, or entity type plus Melee Attack and main-hand item for kenshi-mobs.
     */
    private static String attackerLabel(DamageSource src) {
        // Direct source first, then the causing entity; with neither, the damage source's message
        // id is used.
        Entity attacker = src.m_7640_() != null ? src.m_7640_() : src.m_7639_();
        if (attacker == null) return src.m_19385_();
        if (attacker instanceof Player p) return "player:" + p.m_7755_().getString();
        String base = attacker.m_6095_().m_147048_();
        if (attacker instanceof KenshiMobBase kmb) {
            ItemStack w = kmb.m_21205_();
            return base + "(MA:" + kmb.getSkillLevel(KenshiSkill.MELEE_ATTACK) + ",W:" + itemPath(w) + ")";
        }
        return base;
    }

    /**
     * Gear label (H/C/L/B/W = head/chest/legs/boots/weapon) for the combat log.
     */
    private static String gearLabel(LivingEntity e) {
        return "H=" + slotName(e, EquipmentSlot.HEAD) +
                " C=" + slotName(e, EquipmentSlot.CHEST) +
                " L=" + slotName(e, EquipmentSlot.LEGS) +
                " B=" + slotName(e, EquipmentSlot.FEET) +
                " W=" + slotName(e, EquipmentSlot.MAINHAND);
    }

    private static String slotName(LivingEntity e, EquipmentSlot slot) {
        return itemPath(e.m_6844_(slot));
    }

    private static String itemPath(ItemStack stack) {
        if (stack.m_41619_()) return "-";
        ResourceLocation loc = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Items missing from the registry show as "?" in the log.
        return loc != null ? loc.m_135815_() : "?";
    }

    /**
     * True only on the hit that TRANSITIONED a limb from intact to amputated.
     * Hits on already-severed limbs don't count.
     */
    public static boolean justSevered(LimbHealthData limbs, LimbType limb, boolean wasAmputated) {
        // Head and torso are never reported as severed, since only limb types pass.
        return limb.isLimb && !wasAmputated && limbs.isAmputated(limb);
    }

    /**
     * A limb is severed NOW: spawn the severed limb entity AND apply
     * the blood shock.
     *
     * @param wasProsthetic the limb was already a prosthetic before this hit:
     *                      no severed limb entity is spawned
     */
    public static void onLimbSevered(ServerLevel level, LivingEntity entity,
                                      LimbHealthData limbs, LimbType limb,
                                      boolean wasProsthetic, int toughness) {
        if (!wasProsthetic) {
            spawnSeveredLimb(level, entity, limb);
        }
        // Blood loss on any fresh severance, prosthetic or not.
        limbs.damageBlood(25.0f);
        // Shock, with a duration based on the current condition and Toughness.
        limbs.triggerShock(limbs.shockSecondsForCondition(toughness));
        AlviDor.LOGGER.debug("[LimbDamage] Amputation blood shock: -25 blood (now {})",
                limbs.getBlood());
        // Particle burst at the wound: dark dust for skeletons, red for everyone else.
        Vector3f color = entity instanceof SkeletonKenshiEntity || entity instanceof SkeletonMk2Entity
                ? new Vector3f(0.06f, 0.02f, 0.00f)
                : new Vector3f(0.55f, 0.00f, 0.00f);
        // Thirty particles spread 0.4 horizontally and 0.3 vertically around 60% of the entity's
        // height.
        level.m_8767_(new DustParticleOptions(color, 1.5f),
                entity.m_20185_(), entity.m_20227_(0.6), entity.m_20189_(),
                30, 0.40, 0.30, 0.40, 0.25);
    }

    /**
     * Forced mode picks uniformly among the four limbs, never the torso or head.
     */
    private static final LimbType[] LIMB_TYPES_ONLY = {
        LimbType.RIGHT_ARM, LimbType.LEFT_ARM, LimbType.RIGHT_LEG, LimbType.LEFT_LEG
    };

    private static LimbType selectForcedLimb(LivingEntity target) {
        // Uniform over the four limbs; torso and head cannot be chosen in forced mode.
        return LIMB_TYPES_ONLY[target.m_217043_().m_188503_(LIMB_TYPES_ONLY.length)];
    }

    /**
     * Mob variant for severed limbs: 0-2 skeleton (by entity id), 3 Mk2 skeleton,
     * 4 hive, 5 human or player, 6 shek, 0 otherwise.
     */
    public static int mobVariantFor(LivingEntity entity) {
        if (entity instanceof SkeletonKenshiEntity) {
            // Based on entity id, so the same skeleton always drops the same variant.
            int variant = entity.m_19879_() % 3;
            return variant;
        }
        if (entity instanceof SkeletonMk2Entity) return 3;
        if (entity instanceof HiveEntity)        return 4;
        if (entity instanceof HumanEntity)       return 5;
        if (entity instanceof ShekMaleEntity
         || entity instanceof ShekFemaleEntity)  return 6;
        if (entity instanceof Player)            return 5;
        // Unknown mobs fall to variant 0, which limbItemFor maps to the default limb items.
        return 0;
    }

    /** Resolve a mob variant + limb type to the matching limb RegistryObject. */
    public static RegistryObject<? extends Item> limbItemFor(int mobVariant, LimbType limb) {
        // Any non-limb type yields null in every variant.
        if (mobVariant == 3) {
            return switch (limb) {
                case RIGHT_ARM -> KenshiItems.SMK_RIGHT_ARM;
                case LEFT_ARM -> KenshiItems.SMK_LEFT_ARM;
                case RIGHT_LEG -> KenshiItems.SMK_RIGHT_LEG;
                case LEFT_LEG -> KenshiItems.SMK_LEFT_LEG;
                default -> null;
            };
        }
        if (mobVariant == 4) {
            return switch (limb) {
                case RIGHT_ARM -> KenshiItems.HIVE_RIGHT_ARM;
                case LEFT_ARM -> KenshiItems.HIVE_LEFT_ARM;
                case RIGHT_LEG -> KenshiItems.HIVE_RIGHT_LEG;
                case LEFT_LEG -> KenshiItems.HIVE_LEFT_LEG;
                default -> null;
            };
        }
        if (mobVariant == 5) {
            return switch (limb) {
                case RIGHT_ARM -> KenshiItems.HUMAN_RIGHT_ARM;
                case LEFT_ARM -> KenshiItems.HUMAN_LEFT_ARM;
                case RIGHT_LEG -> KenshiItems.HUMAN_RIGHT_LEG;
                case LEFT_LEG -> KenshiItems.HUMAN_LEFT_LEG;
                default -> null;
            };
        }
        if (mobVariant == 6) {
            return switch (limb) {
                case RIGHT_ARM -> KenshiItems.SHEK_RIGHT_ARM;
                case LEFT_ARM -> KenshiItems.SHEK_LEFT_ARM;
                case RIGHT_LEG -> KenshiItems.SHEK_RIGHT_LEG;
                case LEFT_LEG -> KenshiItems.SHEK_LEFT_LEG;
                default -> null;
            };
        }
        return switch (limb) {
            case RIGHT_ARM -> KenshiItems.SK_RIGHT_ARM;
            case LEFT_ARM -> KenshiItems.SK_LEFT_ARM;
            case RIGHT_LEG -> KenshiItems.SK_RIGHT_LEG;
            case LEFT_LEG -> KenshiItems.SK_LEFT_LEG;
            default -> null;
        };
    }

    /**
     * Spawn a {@link SeveredLimbEntity} at the entity's position with a random
     * facing.
     */
    public static void spawnSeveredLimb(ServerLevel level, LivingEntity entity, LimbType limb) {
        SeveredLimbEntity limbEntity = new SeveredLimbEntity(
                KenshiEntities.SEVERED_LIMB.get(), level);
        // The yaw is in [0, 360) and the limb spawns at the entity's feet.
        limbEntity.m_7678_(
                entity.m_20185_(),
                entity.m_20186_(),      // entity's feet position
                entity.m_20189_(),
                level.f_46441_.m_188501_() * 360f,  // random yaw
                0f);
        limbEntity.setLimbType(limb);
        limbEntity.setMobVariant(mobVariantFor(entity));
        level.m_7967_(limbEntity);
    }

}
