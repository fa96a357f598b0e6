package com.alvidor.combat;

import com.alvidor.block.MedBedBlock;
import com.alvidor.block.RepairBedBlock;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.RepairKitItem;
import com.alvidor.skills.SkillConfig;
import com.alvidor.sound.KenshiSounds;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Healing helpers for the limb system ({@link LimbHealthData}): wound checks, the organic
 * {@link #heal(LivingEntity, float)} and mechanical {@link #healMechanical(LivingEntity, float)}
 * kit heals, Med Bed / Repair Bay ticks, NPC medic kit handling and the shared tend effects.
 */
public final class FirstAid {

    /**
     * Cap per kit class, checked by wantsKit and by findOrTakeKit before taking from a peer.
     * countKits counts kit slots whether or not uses are left, so spent kits still count toward
     * it.
     */
    public static final int MAX_KITS_CARRIED = 3;

    private FirstAid() {}

    /** Sum of every limb's cut damage and wear, organic and mechanical alike. 0 when the
     *  entity has no limb data. */
    public static float woundTotal(LivingEntity entity) {
        LimbHealthData limbs = patientLimbs(entity);
        if (limbs == null) return 0f;
        float t = 0f;
        // Wear is added for every limb type, organic or not, so a body with only worn prosthetics
        // still gives a nonzero total.
        for (LimbType lt : LimbType.values()) t += limbs.getCutDamage(lt) + limbs.getWear(lt);
        return t;
    }

    /** The {@link LimbHealthData} of {@code entity}'s character, or {@code null} if it has none. */
    public static LimbHealthData limbsOf(LivingEntity entity) {
        com.alvidor.character.KenshiCharacter kc = com.alvidor.character.KenshiCharacter.of(entity);
        return kc != null ? kc.limbs() : null;
    }

    /** Limb data of a First Aid / Repair Kit patient — the animal's body component for an
     *  animal, otherwise the character's limbs. */
    private static LimbHealthData patientLimbs(LivingEntity entity) {
        // Animals keep their body on the body component, so the character lookup is never used for
        // them.
        if (entity instanceof com.alvidor.animal.KenshiAnimalEntity ak) return ak.body().get();
        return limbsOf(entity);
    }

    /** Store a changed body back on the animal's body component or on the character. */
    private static void saveLimbs(LivingEntity entity, LimbHealthData limbs, com.alvidor.combat.limb.LimbType focus) {
        if (entity instanceof com.alvidor.animal.KenshiAnimalEntity ak) {
            ak.body().set(limbs);
            return;
        }
        com.alvidor.character.KenshiCharacter kc = com.alvidor.character.KenshiCharacter.of(entity);
        kc.saveLimbs(limbs, focus);
    }

    /** True iff {@code entity} has any wound either kit could treat. */
    public static boolean hasWounds(LivingEntity entity) {
        return hasOrganicWounds(entity) || hasMechanicalWounds(entity);
    }

    /** True iff a living body has a wounded ORGANIC limb — a First Aid Kit would do something. */
    public static boolean hasOrganicWounds(LivingEntity entity) {
        LimbHealthData limbs = patientLimbs(entity);
        // A dead body reports no wounds, so neither kit is ever offered for it.
        return limbs != null && !limbs.isDead()
                && findWoundedLimb(entity, limbs, false) != null;
    }

    /** True iff a living body has a wounded MECHANICAL limb (a prosthetic, or any limb of a
     *  robot) — a Repair Kit would do something. */
    public static boolean hasMechanicalWounds(LivingEntity entity) {
        LimbHealthData limbs = patientLimbs(entity);
        return limbs != null && !limbs.isDead()
                && findWoundedLimb(entity, limbs, true) != null;
    }

    /**
     * Is {@code limb} treated as MECHANICAL on {@code entity}? Every limb of a robot is;
     * otherwise only a limb-type part flagged as prosthetic in its {@link LimbHealthData}.
     */
    public static boolean isMechanicalLimb(LivingEntity entity, com.alvidor.combat.limb.LimbType limb) {
        // For a robot this holds for every type, including those without isLimb. For anyone else a
        // part without isLimb is always organic.
        if (isRobot(entity)) return true; // a robot's whole body is mechanical
        LimbHealthData limbs = patientLimbs(entity);
        return limbs != null && limb.isLimb && limbs.isProsthetic(limb);
    }

    /** True iff {@code entity} is a robot or has at least one prosthetic limb. */
    public static boolean hasMechanicalParts(LivingEntity entity) {
        if (isRobot(entity)) return true;
        LimbHealthData limbs = patientLimbs(entity);
        if (limbs == null) return false;
        for (com.alvidor.combat.limb.LimbType lt : com.alvidor.combat.limb.LimbType.values())
            if (lt.isLimb && limbs.isProsthetic(lt)) return true;
        return false;
    }

    /** The wounded limb {@link MedicalKitItem#findWoundedLimb} picks among the limbs whose
     *  mechanical class equals {@code mechanicalNow}. */
    private static com.alvidor.combat.limb.LimbType findWoundedLimb(
            LivingEntity entity, LimbHealthData limbs, boolean mechanicalNow) {
        // Both searches use the same predicate with opposite flags, so an organic and a mechanical
        // search can never pick the same limb.
        return MedicalKitItem.findWoundedLimb(limbs,
                lt -> isMechanicalLimb(entity, lt) == mechanicalNow);
    }

    public static boolean isRobot(LivingEntity entity) {
        return com.alvidor.character.KenshiCharacter.raceOf(entity).isRobot();
    }

    public static boolean isHive(LivingEntity entity) {
        return com.alvidor.character.KenshiCharacter.raceOf(entity).isHive();
    }

    public static float bleedMult(LivingEntity entity) {
        return com.alvidor.character.KenshiCharacter.raceOf(entity).bleedMult();
    }

    /** The race's heal-rate multiplier. */
    public static float healMult(LivingEntity entity) {
        return com.alvidor.character.KenshiCharacter.raceOf(entity).healMult();
    }

    /** Treat the worst wounded ORGANIC limb by up to {@code amount}. Returns false if there is
     *  nothing organic to treat (no limb data or no organic wound). */
    public static boolean heal(LivingEntity patient, float amount) {
        return heal(patient, amount, false);
    }

    /** Repair the worst wounded MECHANICAL limb by up to {@code amount} through
     *  LimbHealthData.applyWeld. Returns false if there is nothing mechanical to repair. */
    public static boolean healMechanical(LivingEntity patient, float amount) {
        return heal(patient, amount, true);
    }

    /**
     * The flag picks both the limb class searched and the treatment, weld or first aid. Limbs are
     * written back only when a limb was actually treated.
     */
    private static boolean heal(LivingEntity patient, float amount, boolean mechanical) {
        LimbHealthData limbs = patientLimbs(patient);
        if (limbs == null) return false;
        com.alvidor.combat.limb.LimbType worst = findWoundedLimb(patient, limbs, mechanical);
        if (worst == null) return false;
        if (mechanical) limbs.applyWeld(worst, amount);
        else limbs.applyFak(worst, amount);
        saveLimbs(patient, limbs, worst);
        return true;
    }

    /** Med Bed tick: bed rest on the organic limbs scaled by the field medic skill, blood
     *  regeneration, and cut treatment on the worst organic limb (mechanical limbs are left
     *  alone). Returns whether any limb value changed. */
    public static boolean medBedTick(LivingEntity entity, LimbHealthData limbs) {
        int medic = com.alvidor.skills.SidedSkills.level(entity, com.alvidor.skills.KenshiSkill.FIELD_MEDIC);
        // Field medic skill 0..100 scales the bed rate from 1x to 5x.
        float bedMult = 14f * (1f + 4f * Math.min(100, Math.max(0, medic)) / 100f);
        // Mechanical limbs get no bed rest here; repairBedTick gives theirs.
        boolean changed = limbs.bedRest(bedMult, lt -> !isMechanicalLimb(entity, lt));
        // Blood rises by 2 per tick, and only while below max.
        if (limbs.getBlood() < limbs.getMaxBlood()) {
            limbs.regenBlood(2f);
            changed = true;
        }
        // The search runs after bed rest, so it sees the rested values. The 1.5 treatment is fixed
        // and does not scale with the medic skill.
        com.alvidor.combat.limb.LimbType worst =
                MedicalKitItem.findWoundedLimb(limbs, lt -> !isMechanicalLimb(entity, lt));
        if (worst != null) {
            limbs.applyFak(worst, 1.5f);
            changed = true;
        }
        return changed;
    }

    /** Bed tick for a resting body: a Med Bed treats a non-robot, a Repair Bay treats a body
     *  with mechanical parts. Returns whether any limb value changed. */
    public static boolean bedRestTick(LivingEntity entity, LimbHealthData limbs) {
        // Order matters. A non-robot with prosthetics on a Med Bed gets only the Med Bed tick. A
        // robot never gets that tick, even when resting on a Med Bed.
        if (!isRobot(entity) && MedBedBlock.restingOn(entity)) return medBedTick(entity, limbs);
        if (hasMechanicalParts(entity) && RepairBedBlock.restingOn(entity)) return repairBedTick(entity, limbs);
        return false;
    }

    /** Which bed tier a body needs. */
    public enum BedKind { MED, REPAIR }

    /** What {@code limbs} still needs: a non-robot that is not {@link #organicHealed} → a MED
     *  bed; otherwise a body with mechanical parts that {@link #needsRepairBed} → the REPAIR
     *  BAY; otherwise {@code null}. Missing limb data and dead bodies need nothing. */
    @Nullable
    public static BedKind bedNeed(LivingEntity entity, LimbHealthData limbs) {
        if (limbs == null || limbs.isDead()) return null;
        // Organic needs come first, so a body with both needs is sent to a Med Bed. It gets REPAIR
        // only once organicHealed holds.
        if (!isRobot(entity) && !organicHealed(entity, limbs)) return BedKind.MED; // organic wounds → Med Bed
        if (hasMechanicalParts(entity) && needsRepairBed(entity, limbs)) return BedKind.REPAIR; // wear / cut → Repair Bay
        return null;
    }

    /** Does the body fit a {@code repairBed} (true) or med bed (false) seat? When
     *  {@link #bedNeed} is {@code null}, robots fit the Repair Bay and everyone else a Med Bed. */
    public static boolean bedFits(LivingEntity entity, LimbHealthData limbs, boolean repairBed) {
        BedKind need = bedNeed(entity, limbs);
        // A healthy non-robot with prosthetics fits only a Med Bed, and a healthy robot only the
        // Repair Bay.
        if (need == null) need = isRobot(entity) ? BedKind.REPAIR : BedKind.MED;
        return repairBed == (need == BedKind.REPAIR);
    }

    /** An ORGANIC body is 'healed' iff its blood is at least 95% full, it is not knocked out,
     *  and every remaining natural limb has at most 1 cut damage and at least 90% of its max
     *  HP. Mechanical limbs are excluded. */
    public static boolean organicHealed(LivingEntity entity, LimbHealthData limbs) {
        // With max blood 100, at least 95 is needed. With a limb max HP of 50, natural HP must be
        // at least 45.
        if (limbs.getBlood() < limbs.getMaxBlood() * 0.95f) return false;
        if (limbs.getKoTimerSec() > 0) return false;
        for (com.alvidor.combat.limb.LimbType lt : com.alvidor.combat.limb.LimbType.values()) {
            // Amputated and mechanical limbs are skipped, so a body with no organic limbs left
            // passes once blood and KO pass.
            if (limbs.isAmputated(lt) || isMechanicalLimb(entity, lt)) continue;
            if (limbs.getCutDamage(lt) > 1f) return false;
            // Natural HP is tested, not total HP.
            if (limbs.getNaturalHp(lt) < limbs.getMaxHp(lt) * 0.90f) return false;
        }
        return true;
    }

    /** The lowest HP fraction (of base max HP) among the mechanical limbs that are not
     *  severed; 1 when there are none. */
    public static float mechanicalCondition(LivingEntity entity, LimbHealthData limbs) {
        float worst = 1f;
        for (com.alvidor.combat.limb.LimbType lt : com.alvidor.combat.limb.LimbType.values()) {
            if (!isMechanicalLimb(entity, lt) || limbs.isSevered(lt)) continue;
            // Base max HP is floored at 1 so a zero base cannot divide by zero. HP is capped at
            // max HP. With base 40, max 30 and HP 35, the fraction is 30/40 = 0.75, so a reduced
            // max shows as damage.
            float base = Math.max(1f, limbs.getBaseMaxHp(lt));
            worst = Math.min(worst, Math.min(limbs.getHp(lt), limbs.getMaxHp(lt)) / base);
        }
        // Negative HP reports 0, never a negative condition.
        return Math.max(0f, worst);
    }

    /** True iff a living body is still worth sending to a repair bed: any limb with wear, or a
     *  wounded MECHANICAL limb. */
    public static boolean needsRepairBed(LivingEntity entity, LimbHealthData limbs) {
        if (limbs.isDead()) return false;
        for (com.alvidor.combat.limb.LimbType lt : com.alvidor.combat.limb.LimbType.values()) {
            // Wear on any limb counts, organic ones included. The 0.01 threshold ignores tiny
            // leftovers.
            if (limbs.getWear(lt) > 0.01f) return true;
        }
        return findWoundedLimb(entity, limbs, true) != null;
    }

    /** Repair Bay tick: wear repair on all limbs, a weld on the worst wounded MECHANICAL limb
     *  and bed rest for the mechanical limbs. No consumables; organic limbs are left to the
     *  Med Bed. Returns whether any limb value changed. */
    public static boolean repairBedTick(LivingEntity entity, LimbHealthData limbs) {
        if (limbs.isDead()) return false;
        // Wear is repaired on every limb, organic too, which matches the wear test in
        // needsRepairBed.
        boolean changed = limbs.repairWearAll(SkillConfig.SKELETON_WEAR_REPAIR_PER_SEC);
        com.alvidor.combat.limb.LimbType worst = findWoundedLimb(entity, limbs, true);
        if (worst != null) {
            limbs.applyWeld(worst, SkillConfig.REPAIR_BED_WELD_PER_SEC);
            changed = true;
        }
        // Flat rate of 14. Unlike the Med Bed, it has no skill scaling.
        changed |= limbs.bedRest(14f, lt -> isMechanicalLimb(entity, lt));
        return changed;
    }

    // ──────────────────────── NPC medic — shared search / pick / fetch logic ────────────────────────

    /** Repair Kits are the mechanical kit class, Medical Kits the organic one. */
    private static boolean isKitClassFor(Item item, boolean mechanical) {
        return mechanical ? item instanceof RepairKitItem : item instanceof MedicalKitItem;
    }

    /** The first kit of the given class with uses left, or {@link ItemStack#f_41583_}. */
    private static ItemStack kitIn(Container inv, boolean mechanical) {
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (isKitClassFor(s.m_41720_(), mechanical) && s.m_41773_() < s.m_41776_()) return s;
        }
        return ItemStack.f_41583_;
    }

    /** True iff {@code mob} could use kits of {@code kitItem}'s class and carries fewer than
     *  {@link #MAX_KITS_CARRIED} of them. Robots never want organic kits, bodies without
     *  mechanical parts never want Repair Kits. */
    public static boolean wantsKit(com.alvidor.entity.KenshiMobBase mob, Item kitItem) {
        // Any item that is neither a RepairKitItem nor a MedicalKitItem is rejected outright.
        boolean mechanical = kitItem instanceof RepairKitItem;
        if (!mechanical && !(kitItem instanceof MedicalKitItem)) return false;
        if (mechanical ? !hasMechanicalParts(mob) : isRobot(mob)) return false;
        return countKits(mob.getPersonalInventory(), mechanical) < MAX_KITS_CARRIED;
    }

    /** The kit {@code medic} should use on {@code patient}, chosen by the patient's wounds
     *  (organic first, then mechanical) and sourced through {@link #findOrTakeKit}, or
     *  {@link ItemStack#f_41583_} when none can be found. */
    public static ItemStack pickKit(com.alvidor.entity.KenshiMobBase medic, LivingEntity patient) {
        // Organic goes first. A patient with both kinds of wound gets a Repair Kit only when no
        // Medical Kit is found.
        if (hasOrganicWounds(patient)) {
            ItemStack st = findOrTakeKit(medic, patient, false);
            if (!st.m_41619_()) return st;
        }
        if (hasMechanicalWounds(patient)) {
            ItemStack st = findOrTakeKit(medic, patient, true);
            if (!st.m_41619_()) return st;
        }
        return ItemStack.f_41583_;
    }

    /** A kit of the class other than {@code current}'s, if {@code patient} has wounds of that
     *  class; otherwise {@link ItemStack#f_41583_}. */
    public static ItemStack otherKit(com.alvidor.entity.KenshiMobBase medic, LivingEntity patient, ItemStack current) {
        // Any current stack that is not a RepairKitItem, an empty one included, leads to a search
        // for a Repair Kit.
        boolean wantMechanical = !(current.m_41720_() instanceof RepairKitItem);
        boolean needsIt = wantMechanical ? hasMechanicalWounds(patient) : hasOrganicWounds(patient);
        return needsIt ? findOrTakeKit(medic, patient, wantMechanical) : ItemStack.f_41583_;
    }

    /** True iff {@code mob} wants kits of either class ({@link #wantsKit}). */
    public static boolean wantsAnyKit(com.alvidor.entity.KenshiMobBase mob) {
        return wantsKit(mob, KenshiItems.BASIC_FIRST_AID_KIT.get())
                || wantsKit(mob, KenshiItems.REPAIR_KIT.get());
    }

    /** Count kits of the given class in a container. */
    private static int countKits(Container inv, boolean mechanical) {
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (isKitClassFor(inv.m_8020_(i).m_41720_(), mechanical)) n++;
        }
        return n;
    }

    /**
     * Find a kit of the class matching the patient's race (the medic's own race without a
     * patient): see {@link #findOrTakeKit(KenshiMobBase, LivingEntity, boolean)}.
     */
    public static ItemStack findOrTakeKit(KenshiMobBase medic, @Nullable LivingEntity peer) {
        // With no patient, the medic's own race picks the class: robots look for Repair Kits,
        // everyone else for Medical Kits.
        return findOrTakeKit(medic, peer, isRobot(peer != null ? peer : medic));
    }

    /** Find a kit of an explicit class ({@code mechanical} true for a Repair Kit): first in the
     *  medic's own inventory (seeding its loot once if needed); failing that, a usable kit is
     *  moved over from another {@link KenshiMobBase} patient's inventory, unless the medic
     *  already carries {@link #MAX_KITS_CARRIED} of that class. Returns the kit or
     *  {@link ItemStack#f_41583_}. */
    public static ItemStack findOrTakeKit(KenshiMobBase medic, @Nullable LivingEntity peer, boolean mechanical) {
        // Loot is seeded before the search so a medic's starting kits count on the first call.
        medic.seedLootIfNeeded();
        SimpleContainer own = medic.getPersonalInventory();
        ItemStack mine = kitIn(own, mechanical);
        if (!mine.m_41619_()) return mine;
        // Only another KenshiMobBase's inventory is searched. Players and other entities are never
        // taken from.
        if (peer == null || peer == medic || !(peer instanceof KenshiMobBase peerMob)) return ItemStack.f_41583_;
        // The cap only limits taking from a peer. Kits already carried were returned above.
        if (countKits(own, mechanical) >= MAX_KITS_CARRIED) return ItemStack.f_41583_;
        SimpleContainer theirs = peerMob.getPersonalInventory();
        for (int i = 0; i < theirs.m_6643_(); i++) {
            ItemStack s = theirs.m_8020_(i);
            if (isKitClassFor(s.m_41720_(), mechanical) && s.m_41773_() < s.m_41776_()) {
                for (int j = 0; j < own.m_6643_(); j++) {
                    if (own.m_8020_(j).m_41619_()) {
                        // The patient's slot is cleared before the stack moves, so the same stack
                        // never sits in both inventories.
                        theirs.m_6836_(i, ItemStack.f_41583_);
                        own.m_6836_(j, s);
                        return s;
                    }
                }
                // No room in the medic's inventory: the kit stays with the patient.
                return s;
            }
        }
        return ItemStack.f_41583_;
    }

    // ──────────────────────── shared heal-anim FX ────────────────────────

    private static final java.util.Map<LivingEntity, Long> LAST_BANDAGE_SOUND = new java.util.WeakHashMap<>();
    /**
     * At 20 ticks per second this is 4.2 s. With a last play at 100, the sound is silent through
     * 183 and plays again at 184.
     */
    private static final long BANDAGE_SOUND_TICKS = 84L;

    /** Per-patient throttle for the bandage sound: at most once per
     *  {@link #BANDAGE_SOUND_TICKS}; a game time earlier than the last play resets it. */
    private static boolean soundFree(ServerLevel level, LivingEntity patient) {
        long now = level.m_46467_();
        Long last = LAST_BANDAGE_SOUND.get(patient);
        if (last != null && now - last < BANDAGE_SOUND_TICKS && now >= last) return false;
        LAST_BANDAGE_SOUND.put(patient, now);
        return true;
    }

    /** One tend FX: the healer swings its main hand, particles appear at ~60% of the patient's
     *  height, plus optionally the throttled bandage sound. Server-side only. */
    public static void fx(ServerLevel level, LivingEntity healer, LivingEntity patient, boolean sound) {
        healer.m_21011_(InteractionHand.MAIN_HAND, true);
        level.m_8767_(ParticleTypes.f_175829_,
                patient.m_20185_(), patient.m_20186_() + patient.m_20206_() * 0.6, patient.m_20189_(),
                4, 0.25, 0.2, 0.25, 0.0);
        if (sound && soundFree(level, patient)) {
            level.m_5594_(null, patient.m_20183_(), KenshiSounds.MEDIC_BANDAGE.get(),
                    SoundSource.NEUTRAL, 0.8f, 1f);
        }
    }
}
