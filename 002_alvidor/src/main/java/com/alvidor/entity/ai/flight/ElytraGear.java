package com.alvidor.entity.ai.flight;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.armor.Jetpack;
import com.alvidor.pet.PetEntity;
import com.alvidor.skills.KenshiSkill;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * the gear side of Kenshi aerial flight: what counts as an elytra, what is safe to burn as a
 * personal rocket, and the two halves of the offhand rocket hand-off. All pure statics so the goals
 * can share one definition of each.
 */
public final class ElytraGear {

    /** Rocket-boost window, in ticks. */
    static final int ROCKET_PUSH_TICKS = 22;
    /** Jetpack fuel issued to a plate wearer, scaled by skill. */
    static final int FUEL_MIN = 12;
    /**
     * Issued supply scales linearly between these bounds with average skill 0-100; see
     * issueRockets.
     */
    static final int FUEL_MAX = 40;
    /** Rockets issued to any other flier, scaled by skill. */
    static final int ROCKETS_MIN = 32;
    static final int ROCKETS_MAX = 128;

    /** NBT flag on the rocket held in the ready slot, so it is never mistaken for issued fuel. */
    private static final String FLIGHT_ROCKET_TAG = "KenshiFlightRocket";
    /** NBT flag marking a real offhand item as cast off while holding the rocket, so it can be recalled. */
    private static final String STASH_TAG = "KenshiOffhandStash";

    private ElytraGear() {}

    /** True for an elytra or anything that behaves like one (the mod's jetpack wings). */
    public static boolean isElytra(ItemStack s) {
        // Emptiness is checked first, so an empty chest slot never counts as wings.
        return !s.m_41619_() && (s.m_41720_() instanceof ElytraItem || Jetpack.isWings(s));
    }

    /** True if this mob carries an elytra or jetpack-wings in the chest slot. */
    public static boolean wearsElytra(KenshiMobBase mob) {
        return isElytra(mob.m_6844_(EquipmentSlot.CHEST));
    }

    /** True if the worn glide item can actually turn on gliding for this mob right now. */
    public static boolean canGlide(KenshiMobBase mob) {
        ItemStack chest = mob.m_6844_(EquipmentSlot.CHEST);
        // Being an elytra is not enough: the item itself may refuse flight for this mob, so a worn
        // pair can pass wearsElytra and still fail here.
        return isElytra(chest) && chest.canElytraFly(mob);
    }

    /**
     * Issue trigger: issued wings start at least half worn - an unowned mob's chest elytra has its
     * damage raised to half its max durability if it is below that.
     */
    public static void wearOnIssue(KenshiMobBase mob) {
        // Owned mobs keep their wings' wear untouched.
        if (owned(mob)) return;
        ItemStack chest = mob.m_6844_(EquipmentSlot.CHEST);
        if (!isElytra(chest)) return;
        // Worked example: max durability 432 gives half = 216. Damage is only ever raised, never
        // lowered.
        int half = chest.m_41776_() / 2;
        if (chest.m_41773_() < half) chest.m_41721_(half);
    }

    /** True when this mob has an owner. */
    public static boolean owned(KenshiMobBase mob) {
        return mob.getOwnerUUID().isPresent();
    }

    /** A real rocket that is safe to burn as fuel: a firework with no explosions, and not the dedicated flight one. */
    static boolean isSafeRocket(ItemStack s) {
        // The tagged flight rocket is excluded, so fuel counts and boost consumption never touch
        // the staged one.
        if (s.m_41619_() || s.m_41720_() != Items.f_42688_ || isFlightRocket(s)) return false;
        CompoundTag fw = s.m_41737_("Fireworks");
        // A rocket with no Fireworks tag at all counts as safe. 10 is the NBT compound type, so
        // only a list of compounds is read.
        return fw == null || fw.m_128437_("Explosions", 10).isEmpty();
    }

    /** The rocket this mob would fire right now: the one already held in the offhand, else one from
     *  its pouch. Null when it has none. */
    @Nullable
    static ItemStack nextRocket(KenshiMobBase mob) {
        // boost shrinks the returned stack in place, so this returns the stored stack itself,
        // offhand before pouch.
        if (isSafeRocket(mob.m_21206_())) return mob.m_21206_();
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (isSafeRocket(inv.m_8020_(i))) return inv.m_8020_(i);
        }
        return null;
    }

    /** True when this body can afford a climb: jetpack charge, a pet (unlimited rockets), or a rocket. */
    public static boolean hasFuel(KenshiMobBase mob) {
        // Checked before the jetpack, so a pet counts as fuelled even when it wears one.
        if (mob instanceof PetEntity) return true;
        if (Jetpack.wears(mob)) return Jetpack.hasFuel(mob);
        return nextRocket(mob) != null;
    }

    /**
     * Issue trigger: fill the personal pouch with rockets (32-128) or, for a jetpack wearer, with
     * jetpack fuel (12-40), scaled by the mob's average skill level. An owned mob gets nothing but is
     * marked either way so the roll never repeats.
     */
    public static void issueRockets(KenshiMobBase mob) {
        // Set before the owner check so owned mobs are marked too and the roll happens once.
        mob.rocketsIssued = true;
        if (owned(mob)) return; // owned mobs get no issued supply

        int sum = 0;
        int n = 0;
        for (KenshiSkill sk : KenshiSkill.values()) {
            sum += mob.getSkillLevel(sk);
            n++;
        }
        // Guards the division when there are no skills.
        int avg = n == 0 ? 0 : sum / n;
        boolean plates = Jetpack.wears(mob);
        int lo = plates ? FUEL_MIN : ROCKETS_MIN;
        int hi = plates ? FUEL_MAX : ROCKETS_MAX;
        // The product is integer maths, then divided as float. Worked example: rockets at avg 50
        // give 32 + round(96*50/100f) = 80; plates at avg 50 give 12 + round(28*50/100f) = 26.
        int count = lo + Math.round((hi - lo) * Math.min(100, Math.max(0, avg)) / 100.0f);

        SimpleContainer inv = mob.getPersonalInventory();
        Item fuelItem = plates
                ? ForgeRegistries.ITEMS.getValue(new ResourceLocation("alvidor", "fuel"))
                : Items.f_42688_;
        // Issued in stacks of at most 64; 80 rockets become 64 then 16. When a stack does not fit,
        // the loop stops and the remainder is dropped.
        while (count > 0) {
            ItemStack st = new ItemStack(fuelItem, Math.min(64, count));
            if (!inv.m_19183_(st)) break; // pack full - the rest is not issued
            inv.m_19173_(st);          // raiseRocket lifts it into the ready slot on first need
            count -= st.m_41613_();
        }
    }

    /** Total safe rockets carried (offhand + pouch), excluding dedicated flight rockets. */
    public static int rockets(KenshiMobBase mob) {
        int n = isSafeRocket(mob.m_21206_()) ? mob.m_21206_().m_41613_() : 0;
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (isSafeRocket(inv.m_8020_(i))) n += inv.m_8020_(i).m_41613_();
        }
        return n;
    }

    /** True for the dedicated, NBT-tagged flight rocket. Untagged fireworks return false. */
    static boolean isFlightRocket(ItemStack s) {
        return !s.m_41619_()
                && s.m_41720_() == Items.f_42688_
                && s.m_41783_() != null
                && s.m_41783_().m_128471_(FLIGHT_ROCKET_TAG);
    }

    /**
     * Fire the rocket-boost. A jetpack wearer opens its engine, a pet just bursts, anyone else
     * consumes one rocket (offhand first, then pouch) and spawns a {@link FireworkRocketEntity}
     * attached to itself. Returns true if a boost actually fired.
     */
    public static boolean boost(KenshiMobBase mob) {
        // rocketUntil is in game ticks; a boost inside an open window is refused.
        long now = mob.m_9236_().m_46467_();
        FlightState st = mob.flight;
        if (now < st.rocketUntil) return false;

        // Jetpack wearer: the boost opens the engine instead of spawning a firework; it fails
        // when the engine cannot be turned on.
        if (Jetpack.wears(mob)) {
            if (!Jetpack.setEngine(mob, true)) return false;
            st.rocketUntil = now + ROCKET_PUSH_TICKS;
            // rocketsSpent also counts engine openings and pet bursts, not only fireworks.
            st.rocketsSpent++;
            return true;
        }

        // Pet: needs no rocket - just the burst.
        if (mob instanceof PetEntity) {
            st.rocketUntil = now + ROCKET_PUSH_TICKS;
            st.rocketsSpent++;
            return true;
        }

        ItemStack fuel = nextRocket(mob);
        if (fuel == null) return false; // no rockets left

        // In-place shrink; the pouch is marked changed even when the offhand stack paid.
        fuel.m_41774_(1); // consume one rocket, offhand or pouch alike
        mob.getPersonalInventory().m_6596_();
        // The spawned rocket is built from a fresh plain firework stack, not from the consumed
        // one.
        FireworkRocketEntity rocket = new FireworkRocketEntity(mob.m_9236_(), new ItemStack(Items.f_42688_), mob);
        mob.m_9236_().m_7967_(rocket);
        st.rocketUntil = now + ROCKET_PUSH_TICKS;
        st.rocketsSpent++;
        return true;
    }

    /**
     * Per-tick jetpack engine gate. {@link #boost} opens the engine for a window; this closes it once
     * the mob stops gliding or the window lapses.
     */
    public static void tickEngine(KenshiMobBase mob) {
        // Every tick while gliding; otherwise only at the throttled pace.
        if (mob.m_21255_() || mob.flight.enginePace.due(mob, 10)) {
            // The engine closes when the mob is not gliding or the boost window has passed.
            if (Jetpack.engineOn(mob) && (!mob.m_21255_() || mob.m_9236_().m_46467_() >= mob.flight.rocketUntil)) {
                Jetpack.setEngine(mob, false); // keep the engine live only while gliding inside the boost window
            }
        }
    }

    /** True while the current rocket-boost window is open. */
    public static boolean boosting(KenshiMobBase mob) {
        return mob.m_9236_().m_46467_() < mob.flight.rocketUntil;
    }

    /**
     * Raise the rocket ahead of a launch: swap a safe rocket from the pouch into the ready
     * (offhand) slot. No-op when one is already held. The actual burst stays with {@link #boost}.
     */
    public static void raiseRocket(KenshiMobBase mob) {
        // A jetpack wearer burns engine fuel, not fireworks - nothing to stage.
        if (Jetpack.wears(mob)) return;
        ItemStack off = mob.m_21206_();
        if (isFlightRocket(off)) return; // a flight rocket already staged - leave it set
        raiseOwnRocket(mob);
    }

    private static void raiseOwnRocket(KenshiMobBase mob) {
        ItemStack off = mob.m_21206_();
        if (isSafeRocket(off)) return; // already holds its own rocket
        SimpleContainer inv = mob.getPersonalInventory();
        int slot = -1;
        // Takes the first safe rocket stack in pouch order.
        for (int i = 0; i < inv.m_6643_() && slot < 0; i++) {
            if (isSafeRocket(inv.m_8020_(i))) slot = i; // take the pouch rocket
        }
        if (slot < 0) return; // no rocket - nothing to stage
        ItemStack pack = inv.m_8020_(slot);
        // The slot is emptied before stashing so the stashed offhand can use the freed space. If
        // the stash does not fit, the pack goes back and nothing changes.
        inv.m_6836_(slot, ItemStack.f_41583_);
        if (!off.m_41619_()) {
            // Cast a live offhand back to the pouch for the run, tagged so it is recalled exactly.
            ItemStack stash = off.m_41777_();
            stash.m_41784_().m_128379_(STASH_TAG, true);
            if (!inv.m_19183_(stash)) { inv.m_6836_(slot, pack); return; }
            inv.m_19173_(stash);
        }
        // The whole rocket stack moves to the offhand, not a single rocket.
        mob.m_8061_(EquipmentSlot.OFFHAND, pack);
        // Tells lowerRocket the offhand rocket came from the pouch and must go back there.
        mob.flight.raisedOwnRockets = true;
    }

    /** Retract the ready-slot rocket after a run: pocket the raised rocket and restore a cast-off
     *  offhand saved by {@link #raiseRocket}. A rocket already fired is already gone. */
    public static void lowerRocket(KenshiMobBase mob) {
        ItemStack held = mob.m_21206_();
        // Own rockets: raised by raiseOwnRocket, or a safe rocket held without wings to use it.
        boolean own = mob.flight.raisedOwnRockets || (isSafeRocket(held) && !wearsElytra(mob));
        // Offhand contents that are neither a flight rocket nor own rockets are left alone.
        if (!isFlightRocket(held) && !own) return;
        SimpleContainer inv = mob.getPersonalInventory();
        if (own) {
            if (isSafeRocket(held)) {
                if (!inv.m_19183_(held)) return;      // pouch full - leave the rocket in hand
                inv.m_19173_(held.m_41777_());
                mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            } else if (!held.m_41619_()) {
                return; // re-occupied mid-run - never overwrite the new offhand item
            }
            // else: the rockets were spent during the flight - nothing left to return.
        }
        // Cleared only after the early returns above, so a full pouch keeps the rocket in hand
        // still marked as raised and a later call puts it back.
        mob.flight.raisedOwnRockets = false;
        // With no stash found the offhand ends empty; a held flight rocket is replaced here as
        // well.
        ItemStack back = ItemStack.f_41583_;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            // Only the first stash-tagged stack is recalled.
            if (s.m_41619_() || s.m_41783_() == null || !s.m_41783_().m_128471_(STASH_TAG)) continue;
            back = s.m_41777_();
            inv.m_6836_(i, ItemStack.f_41583_);
            inv.m_6596_();
            back.m_41783_().m_128473_(STASH_TAG);
            // Dropping the now-empty tag lets the restored item match untagged copies of itself
            // again.
            if (back.m_41783_().m_128456_()) back.m_41751_(null);
            break;
        }
        mob.m_8061_(EquipmentSlot.OFFHAND, back);
    }
}
