package com.alvidor.combat;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.RepairKitItem;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PlayerLimbSyncPacket;
import com.alvidor.race.KenshiRace;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * The medicine shim. "Medics" are plain citizens carrying a medical kit; callers find the kit,
 * tend a wounded limb, and a visible heal effect plays. No special role.
 */
public final class FirstAid {

    /** A medic won't take kits from others once carrying this many. */
    public static final int MAX_KITS_CARRIED = 3;

    private FirstAid() {}

    /**
     * Sums cut damage plus wear over every limb type; blunt damage is not counted. Returns 0 when
     * the entity has no limb data.
     */
    @Nullable
    public static float woundTotal(LivingEntity e) {
        LimbHealthData l = limbsOf(e);
        if (l == null) return 0;
        float sum = 0;
        for (LimbType lt : LimbType.values()) sum += l.getCutDamage(lt) + l.getWear(lt);
        return sum;
    }

    /**
     * Returns null for any entity that is neither a KenshiMobBase nor a ServerPlayer, so callers
     * must null-check.
     */
    public static LimbHealthData limbsOf(LivingEntity e) {
        if (e instanceof KenshiMobBase mob) return mob.getLimbs();
        if (e instanceof ServerPlayer sp) return PlayerLimbState.get(sp);
        return null;
    }

    /** Whether the entity has any wounds worth tending. */
    public static boolean hasWounds(LivingEntity e) {
        return hasOrganicWounds(e) || hasMechanicalWounds(e);
    }

    /** Wounds on flesh. */
    public static boolean hasOrganicWounds(LivingEntity e) {
        LimbHealthData l = limbsOf(e);
        // A dead body never counts as wounded.
        return l != null && !l.isDead() && findWoundedLimb(e, l, false) != null;
    }

    /** Wounds on mechanical parts. */
    public static boolean hasMechanicalWounds(LivingEntity e) {
        LimbHealthData l = limbsOf(e);
        return l != null && !l.isDead() && findWoundedLimb(e, l, true) != null;
    }

    /**
     * Whether {@code lt} takes mechanical treatment: any limb on a robot race, plus individual
     * prosthetic limbs on a living body.
     */
    public static boolean isMechanicalLimb(LivingEntity e, LimbType lt) {
        // On a robot, every LimbType is mechanical, including types that are not limbs.
        if (isRobot(e)) return true;
        LimbHealthData l = limbsOf(e);
        // Only types with isLimb can be prosthetic on a living body.
        return l != null && lt.isLimb && l.isProsthetic(lt);
    }

    public static boolean hasMechanicalParts(LivingEntity e) {
        if (isRobot(e)) return true;
        LimbHealthData l = limbsOf(e);
        if (l == null) return false;
        for (LimbType lt : LimbType.values()) if (lt.isLimb && l.isProsthetic(lt)) return true;
        return false;
    }

    /**
     * Splits limbs into organic and mechanical with isMechanicalLimb; MedicalKitItem picks which
     * wounded limb of that side is returned.
     */
    private static LimbType findWoundedLimb(LivingEntity e, LimbHealthData l, boolean mechanical) {
        return MedicalKitItem.findWoundedLimb(l,
                lt -> isMechanicalLimb(e, lt) == mechanical);
    }

    /** Whether the entity is of a robot race. */
    public static boolean isRobot(LivingEntity e) {
        if (e instanceof KenshiMobBase mob) return mob.raceProfile().isRobot();
        // Players aren't KenshiMobBases — read their current race.
        if (e instanceof ServerPlayer sp) {
            KenshiRace r = PlayerRaceState.current(sp);
            // A player with no current race is not a robot.
            return r != null && r.profile().isRobot();
        }
        return false;
    }

    /** Whether the entity is of a hive race. */
    public static boolean isHive(LivingEntity e) {
        if (e instanceof KenshiMobBase mob) return mob.raceProfile().isHive();
        if (e instanceof ServerPlayer sp) {
            KenshiRace r = PlayerRaceState.current(sp);
            return r != null && r.profile().isHive();
        }
        return false;
    }

    /** The entity's wound-bleed multiplier. */
    public static float bleedMult(LivingEntity e) {
        if (e instanceof KenshiMobBase mob) return mob.raceProfile().bleedMult();
        if (e instanceof ServerPlayer sp) {
            KenshiRace r = PlayerRaceState.current(sp);
            // With no race, or for any other entity, the multiplier is a neutral 1.
            return r != null ? r.profile().bleedMult() : 1f;
        }
        return 1f;
    }

    /** Apply a first-aid amount to a wounded organic limb of the patient. Returns whether anything was treated. */
    public static boolean heal(LivingEntity patient, float amount) {
        return heal(patient, amount, false);
    }

    /** Apply a weld to a wounded mechanical limb of the patient. Returns whether anything was treated. */
    public static boolean healMechanical(LivingEntity patient, float amount) {
        return heal(patient, amount, true);
    }

    private static boolean heal(LivingEntity patient, float amount, boolean mechanical) {
        LimbHealthData l = limbsOf(patient);
        if (l == null) return false;
        LimbType t = findWoundedLimb(patient, l, mechanical);
        if (t == null) return false;
        // Treats exactly one limb per call; returns true whenever a wounded limb was found,
        // whatever the amount.
        if (mechanical) l.applyWeld(t, amount);
        else l.applyFak(t, amount);
        if (patient instanceof KenshiMobBase mob) {
            mob.setLimbs(l);
        } else if (patient instanceof ServerPlayer sp) {
            PlayerLimbState.set(sp, l);
            // Sends the treated limb's ordinal along with the limb state.
            KenshiPackets.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> sp),
                    new PlayerLimbSyncPacket(l.toNbt(), t.ordinal()));
        }
        return true;
    }

    // ---- bed repair ---------------------------------------------------------------------------

    /** Whether the sleeper has anything worth a tick of bed repair (limb wear or a wounded
     *  mechanical limb). */
    public static boolean needsRepairBed(LivingEntity e, LimbHealthData l) {
        if (l.isDead()) return false;
        // Wear on any limb type counts, organic or not. Residue of 0.01 or less is ignored.
        for (LimbType lt : LimbType.values()) if (l.getWear(lt) > 0.01f) return true;
        return findWoundedLimb(e, l, true) != null;
    }

    /** One tick of bed repair: wear is repaired, a wounded mechanical limb gets a small weld, and
     *  {@code bedRest} runs over the mechanical limbs. Returns whether anything changed. */
    public static boolean repairBedTick(LivingEntity e, LimbHealthData l) {
        if (l.isDead()) return false;
        // Order per tick: repair all wear by 0.5, weld one wounded mechanical limb by 2, then
        // bedRest 7 over the mechanical limbs.
        boolean dirty = l.repairWearAll(0.5f);
        LimbType mech = findWoundedLimb(e, l, true);
        if (mech != null) {
            l.applyWeld(mech, 2f);
            dirty = true;
        }
        // The non-short-circuit |= makes bedRest run every tick, and a false result can't clear an
        // earlier change.
        dirty |= l.bedRest(7f, lt -> isMechanicalLimb(e, lt));
        return dirty;
    }

    // ---- first-aid kits on the person -------------------------------------------------------

    /** Is {@code item} the kit class this patient needs — repair kits for robots, med kits otherwise? */
    private static boolean isKitClassFor(Item item, boolean robot) {
        return robot ? item instanceof RepairKitItem
                : item instanceof MedicalKitItem;
    }

    /**
     * Returns the first matching stack in slot order that still has uses, else ItemStack.f_41583_,
     * never null.
     */
    private static ItemStack kitIn(Container inv, boolean robot) {
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (isKitClassFor(s.m_41720_(), robot)) {
                if (s.m_41773_() < s.m_41776_()) return s;     // must have uses left to be worth counting
            }
        }
        return ItemStack.f_41583_;
    }

    /** Count how many kits of the class {@code inv} carries, spent or not. */
    private static int countKits(Container inv, boolean robot) {
        int n = 0;
        // Counts slots, not items, and spent kits count too. A medic holding three spent kits
        // takes none.
        for (int i = 0; i < inv.m_6643_(); i++) if (isKitClassFor(inv.m_8020_(i).m_41720_(), robot)) n++;
        return n;
    }

    /** Kit for {@code patient}, of the class its race needs (the medic's own race when there is no patient). */
    public static ItemStack findOrTakeKit(KenshiMobBase medic, @Nullable LivingEntity patient) {
        // The kit class follows the patient's race, or the medic's own race when there is no
        // patient.
        return findOrTakeKit(medic, patient, isRobot(patient != null ? patient : medic));
    }

    /**
     * The kit a {@code medic} applies: the medic's own usable kit first, else one taken from a
     * {@link KenshiMobBase} patient (other than the medic), moved into a free slot of the medic's own
     * inventory, or used where it lies when the medic has no free slot.
     * Nothing is taken once the medic already carries {@link #MAX_KITS_CARRIED} kits. Returns
     * {@link ItemStack#f_41583_} when no kit is found.
     */
    public static ItemStack findOrTakeKit(KenshiMobBase medic, @Nullable LivingEntity patient, boolean mechanical) {
        // Seeding runs before the inventory is read, so a fresh mob's loot kits are found.
        medic.seedLootIfNeeded();
        SimpleContainer ownInv = medic.getPersonalInventory();
        ItemStack own = kitIn(ownInv, mechanical);
        if (!own.m_41619_()) return own;
        // Kits are only taken from other KenshiMobBase patients, never from players or from the
        // medic itself.
        if (patient == null || patient == medic || !(patient instanceof KenshiMobBase pk)) return ItemStack.f_41583_;
        if (countKits(ownInv, mechanical) >= MAX_KITS_CARRIED) return ItemStack.f_41583_;
        SimpleContainer theirInv = pk.getPersonalInventory();
        for (int i = 0; i < theirInv.m_6643_(); i++) {
            ItemStack s = theirInv.m_8020_(i);
            if (isKitClassFor(s.m_41720_(), mechanical) && s.m_41773_() < s.m_41776_()) {
                for (int j = 0; j < ownInv.m_6643_(); j++) {
                    if (ownInv.m_8020_(j).m_41619_()) {
                        // The patient's slot is emptied before the stack goes to the medic.
                        theirInv.m_6836_(i, ItemStack.f_41583_);
                        ownInv.m_6836_(j, s);
                        return s;
                    }
                }
                return s;
            }
        }
        return ItemStack.f_41583_;
    }

    /** Heal visual: swing the main hand, a particle burst at the patient, and (optionally) a sound. */
    public static void fx(ServerLevel level, LivingEntity healer, LivingEntity patient, boolean sound) {
        healer.m_21011_(InteractionHand.MAIN_HAND, true);
        // Four particles at 0.6 of the patient's height.
        level.m_8767_(ParticleTypes.f_175829_, patient.m_20185_(), patient.m_20186_() + patient.m_20206_() * 0.6,
                patient.m_20189_(), 4, 0.25, 0.2, 0.25, 0.0);
        if (sound) level.m_5594_(null, patient.m_20183_(), SoundEvents.f_12642_, SoundSource.NEUTRAL, 0.7f, 1.3f);
    }
}
